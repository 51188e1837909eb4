/*
 * Acts as the launch screen: it goes full screen, fades in a splash icon, then either forwards to
 * NavigationActivity when NavigationActivity.shareActivity is already set, or runs first-time
 * startup. Startup initializes JPush, unzips admin.zip into the app data directory and, two
 * seconds later, hands JSLooper.Async a task that points ExternalAPI at the admin folder and
 * starts admin/app.js. The same branch installs a NavigationActivity.navigation callback set whose
 * hooks are all empty. Small helpers read and remove strings in the private "config" preferences.
 */
package com.dratalin.zhaohuzhushou;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.dratalin.framework2.ExternalAPI;
import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.nativemodule.controllermanager.SysApplication;
import com.dratalin.utils.UnzipFromAssets;

public class MainActivity extends Activity {

    /**
     * Set to this in onCreate before start() runs; the delayed launch task reads the data
     * directory through it.
     */
    private MainActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so these calls have to stay
        // ahead of initView, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity上面的标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏


        initView();
        mainActivity = this;

        SysApplication.getInstance().addActivity(this);

        // Tools' notification-opened branch restarts this activity; with shareActivity set,
        // startup is skipped and a NavigationActivity is started instead.
        if (NavigationActivity.shareActivity != null) {
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {


            // onCreate already runs on the UI thread, so runOnUiThread executes start()
            // immediately rather than queuing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    start();

                }
            });

            NavigationActivity.navigation = new NavigationActivity.Navigation() {
                @Override
                public void onCreate(Context context) {

                }

                @Override
                public void onResume(Context context) {

                }


                @Override
                public void onPause(Context context) {

                }

                @Override
                public void onActivityResult(Context context) {

                }

                @Override
                public void onStop(Context context) {

                }

                @Override
                public void onDestroy(Context context) {

                }
            };
        }

    }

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

    private void initView() {
        setContentView(R.layout.activity_main);

        ImageView splashIcon = findViewById(R.id.activity_splash_icon);
        // Alpha goes from 0 to 1 over 1500 ms, so the icon is fully visible before the 2000 ms
        // launch delay below ends.
        ObjectAnimator ani = ObjectAnimator.ofFloat(splashIcon, "alpha", 0, 1);
        ani.setDuration(1500);
        ani.start();

    }

    private void start() {
        JPushInterface.setDebugMode(false);     // 设置开启日志,发布时请关闭日志
        // JPush is initialized only on the startup branch; the forwarding branch never calls
        // start().
        JPushInterface.init(this);              // 初始化 JPush

        loadUnionSource();

    }



    private void loadUnionSource() {
        // The engine paths below, dataDir + "/admin" and dataDir + "/admin/app.js", are built from
        // this same root.
        String sandboxPath = getApplicationInfo().dataDir;

        try {
            // 解压ZIP
            UnzipFromAssets.unZip(this, "admin.zip", sandboxPath, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Created on the main thread, this Handler runs the delayed task there after 2000 ms; that
        // task only passes launchRun on to JSLooper.Async.
        Handler h = new Handler();
        final Runnable launchRun = new Runnable() {

            @Override
            public void run() {

                try {
                    // ExternalAPI is first initialized with the admin directory, then its shared
                    // instance starts app.js from it; any exception is only printed.
                    ExternalAPI.initExternalAPI(getApplication(), getApplicationInfo().dataDir + "/admin");
                    ExternalAPI.shareInstance().start(mainActivity.getApplicationInfo().dataDir + "/admin/app.js");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                JSLooper.Async(launchRun);
            }
        }, 2000);

    }

    public String getPreversionSharedPreferences(String key) {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
        // Returns null when the key is absent.
        String value = sharedPreferences.getString(key, null);
        return value;
    }

    public void removePreversionSharePreferences(String key) {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
