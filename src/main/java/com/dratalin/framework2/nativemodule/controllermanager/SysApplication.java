package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities so exit() can finish them all.
 */
public class SysApplication {
    private static SysApplication instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized SysApplication getInstance() {
        if (instance == null) {
            instance = new SysApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every added activity, then ends the app's process.
     */
    public void exit() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
        Process.killProcess(Process.myPid());
    }
}
