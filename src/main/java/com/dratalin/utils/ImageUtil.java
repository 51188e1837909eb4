package com.dratalin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dratalin.framework2.ExternalAPI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from an http(s) URL (off the main thread) or a file path, absolute or relative to
 * the app's root folder (ExternalAPI's, <dataDir>/admin). The callback always runs on the main thread, with a null
 * drawable when the image can't be read.
 */
public class ImageUtil {
    public interface OnImageLoaded {
        void action(String image, Drawable drawable);
    }

    public static void LoadImage(final Context context, final String image, final OnImageLoaded callback) {
        if (image.startsWith("http://") || image.startsWith("https://")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(image).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        Log.e("ImageUtil", "can't load " + image, e);
                    }
                    post(context, image, bitmap, callback);
                }
            }).start();
        } else {
            File file = image.startsWith("/") ? new File(image)
                    : new File(ExternalAPI.shareInstance().getRootPath(), image);
            post(context, image, BitmapFactory.decodeFile(file.getPath()), callback);
        }
    }

    private static void post(Context context, final String image, Bitmap bitmap, final OnImageLoaded callback) {
        final Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.action(image, drawable);
            }
        });
    }
}
