/*
 * Starts the shipped app and lays its window out at a fixed 480x800. It then prints the title and
 * every shown view with its size, saves a PNG of the screen, and checks the title and the first
 * Label's text.
 */
package com.dratalin.zhaohuzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.nativemodule.viewmanager.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The app's start as its users see it; prints the page and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsTheRootPage() throws Exception {
        NavigationActivity activity = AppRunner.start(null);
        assertNotNull("app.js opened no page", activity);
        View screen = activity.getWindow().getDecorView();
        // Measure and layout are run by hand at 480x800, so the printed sizes and the drawing
        // below have a known frame.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        String title = activity.getNavigationBar().getTitleView().getText().toString();
        System.out.println("navigation bar title: " + title);
        for (View v : AppRunner.views(screen)) {
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(v.getClass().getSimpleName() + text + " " + v.getWidth() + "x" + v.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap needs the native graphics mode set on the class; the PNG is
        // written to target/, relative to the working directory.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The asserts come after the printing and the screenshot, so both are produced even when a
        // check fails.
        assertEquals("照护助手", title);
        // With null text, find returns the first Label in depth-first order.
        assertEquals("欢迎使用照护助手", AppRunner.find(screen, Label.class, null).getText().toString());
    }
}
