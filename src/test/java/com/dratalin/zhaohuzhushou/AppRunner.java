/*
 * Starts the app under Robolectric and searches its views. start() launches MainActivity, can
 * replace app.js, lets the main looper and the JS thread settle, and then builds the
 * NavigationActivity that was asked for. drain() lets JS work finish, and views() and find() walk
 * the resulting tree.
 */
package com.dratalin.zhaohuzhushou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app from MainActivity as the launcher does, playing the system's part. */
public class AppRunner {
    /**
     * MainActivity from the last start(), for checks on whether it is finishing.
     */
    public static MainActivity main;

    /** With js, the unzipped app.js holds it instead of the shipped app. Answers the page stack's activity. */
    public static NavigationActivity start(String js) throws Exception {
        // Cleared so that a page activity from an earlier test is never returned; it stays null
        // when no page opens.
        NavigationActivity.shareActivity = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (js != null) {
            // The same <dataDir>/admin folder that ImageUtil uses as the app's root path.
            try (FileOutputStream out = new FileOutputStream(new File(main.getApplicationInfo().dataDir, "admin/app.js"))) {
                out.write(js.getBytes("UTF-8"));
            }
        }
        // Advances the main looper's clock by two seconds, running every task due by then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        drain();
        // Robolectric does not launch started activities itself, so the intent is taken here and
        // built by hand only when it targets NavigationActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(NavigationActivity.class.getName())) {
            Robolectric.buildActivity(NavigationActivity.class, next).setup();
            drain();
        }
        return NavigationActivity.shareActivity;
    }

    /** Lets the JS thread finish its queue while the main thread answers its calls. */
    public static void drain() throws InterruptedException {
        // The countdown is queued behind the work already on the JS thread, so the latch opens
        // once that work has run.
        CountDownLatch done = new CountDownLatch(1);
        JSLooper.Async(done::countDown);
        // Waits in 5 ms steps and idles the main looper each time, so JS calls that need the main
        // thread can finish; after about 2000 steps, roughly 10 seconds, it fails instead of
        // hanging.
        for (int i = 0; !done.await(5, TimeUnit.MILLISECONDS); i++) {
            if (i > 2000) {
                throw new AssertionError("the JS thread is stuck");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs whatever the final JS work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown views under root, depth first. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        // An invisible or gone view is skipped together with all of its children.
        if (root.getVisibility() == View.VISIBLE) {
            all.add(root);
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    all.addAll(views(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return all;
    }

    public static <T extends View> T find(View root, Class<T> type, String text) {
        for (View v : views(root)) {
            // When text is given, a match is cast to TextView, so type must be a TextView kind;
            // null text returns the first view of that type.
            if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) {
                return type.cast(v);
            }
        }
        return null;
    }
}
