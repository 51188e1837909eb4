package com.dratalin.framework2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The JS app runs on one thread: Async queues work on it, in order. AsyncMain posts to the main
 * thread, where views live.
 */
public class JSLooper {
    private static final ExecutorService jsThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "JSLooper");
        thread.setDaemon(true);
        return thread;
    });

    public static void Async(Runnable runnable) {
        jsThread.execute(runnable);
    }

    public static void AsyncMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
