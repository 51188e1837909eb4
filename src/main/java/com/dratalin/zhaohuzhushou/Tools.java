/*
 * Bridges JPush and the script layer: static functions taking a JSContext and a JSValue let script
 * code register a notification callback and set a push alias, and a broadcast receiver delivers
 * notification events to that callback. The handler lives in a static field shared by
 * registerNotificationHandler and the receiver. Script callbacks for notifications run on
 * NavigationActivity.shareActivity's UI thread, and opening a notification starts MainActivity.
 */
package com.dratalin.zhaohuzhushou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.Set;

public class Tools {

    public static class LocalMessagePushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = null;
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                // Registration IDs are not handled here.
            }
            else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                // Custom messages are not handled here.
            }
            else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

                // Notifications that arrive before registerNotificationHandler has run are
                // dropped.
                if (notificationHandler != null) {
                    bundle = intent.getExtras();
                    // The alert text is only logged; the script callback receives just an object
                    // whose notificationType is "JPushRemoteNotification".
                    String content = bundle.getString(JPushInterface.EXTRA_ALERT);
                    Log.d("", "content: " + content );
                    final JSObject handle =  notificationHandler.toObject();

                    // The argument is created in the handler's own context so both belong to the
                    // same script context.
                    final JSObject notificationInfo = new JSObject(handle.getContext());
                    notificationInfo.property("notificationType", "JPushRemoteNotification");
                    // Requires NavigationActivity.shareActivity to be set; the handler is called
                    // on its UI thread with a null this and one argument.
                    NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSValue[] argv = {notificationInfo};
                            handle.callAsFunction(null, argv);
                        }
                    });
                }
            }
            else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Intent i = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
                // non-activity context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }

    }

    /**
     * Each registration overwrites the previous handler.
     */
    static JSValue notificationHandler;

    @MainThread
    public static JSValue registerNotificationHandler(JSContext javaContext, JSValue options) {
        // The options value itself is stored as the callback, so the script must pass a function.
        notificationHandler = options;
        return null;
    }

    public static JSValue setJPushRemoteAlias(JSContext javaContext, JSValue options) {
        // Expects options to carry token and an onResponse function.
        final String token = options.toObject().property("token").toString();
        final JSObject handle = options.toObject().property("onResponse").toObject();

        final JSObject paramsObj = new JSObject(handle.getContext());

        JPushInterface.setAlias(NavigationActivity.shareActivity, token, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String s, Set<String> set) {
                // A response code of 0 counts as success; the callback gets an error object and a
                // result whose status is "success" or "fail", and on failure the error holds the
                // code.
                if (responseCode == 0) {
                    // The toast appears only when the app is built debuggable.
                    if (isDebuggable(NavigationActivity.shareActivity)) {
                        Toast.makeText(NavigationActivity.shareActivity, "极光设置别名成功\n" + token, Toast.LENGTH_LONG).show();
                    }
                    paramsObj.property("status", "success");
                    JSObject errObj = new JSObject(handle.getContext());
                    if (handle != null) {
                        handle.callAsFunction(null, new JSValue[]{errObj, paramsObj});
                    }


                } else {
                    JSObject errObj = new JSObject(handle.getContext());
                    errObj.property("code", responseCode);
                    paramsObj.property("status", "fail");
                    handle.callAsFunction(null, new JSValue[]{errObj, paramsObj});
                }
            }
        });

        return null;
    }

    public static JSValue updateAppIconBadge(JSContext javaContext, JSValue options) {
        return null;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit in the application flags, so a nonzero flags & FLAG_DEBUGGABLE
     * gives true; any exception leaves false.
     */
    private static boolean isDebuggable(Context context){
        boolean debuggable = false;

        try{
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (0 != (appinfo.flags&ApplicationInfo.FLAG_DEBUGGABLE));
        }catch(Exception e){
            e.printStackTrace();
        }
        return debuggable;
    }
}
