// Stand-in for the JPush push-service SDK (not served by any registry; its server can't be had).
// It connects to no server: no push arrives unless something on the device broadcasts the actions
// below, as the push service does. An alias is kept on the device only.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    /** The answer for an alias that can't be set. */
    public static final int INVALID_ALIAS = 6002;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Keeps the alias on the device and answers on the main thread: 0 for a usable alias. */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        final boolean usable = alias != null && !alias.trim().isEmpty();
        if (usable) {
            context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(usable ? 0 : INVALID_ALIAS, alias, null);
            }
        });
    }
}
