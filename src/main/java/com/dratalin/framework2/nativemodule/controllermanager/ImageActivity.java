/*
 * An activity whose whole content is one black-backed ImageView that scales the image to fit. The
 * image comes from ImageUtil.LoadImage using the "url" intent extra.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.dratalin.utils.ImageUtil;

/**
 * Shows the image at the intent extra "url" (a web page's tapped image) full screen.
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);
        // Until the callback delivers the drawable, the screen shows only the black background.
        ImageUtil.LoadImage(this, getIntent().getStringExtra("url"),
                (image, drawable) -> imageView.setImageDrawable(drawable));
    }
}
