/*
 * Converts dp to whole pixels, rounding to nearest: 10 dp at density 1.5 gives 15.
 */
package com.dratalin.utils;

import android.content.Context;

public class DensityUtil {
    private final float density;

    public DensityUtil(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public int dipTopx(float dip) {
        return (int) (dip * density + 0.5f);
    }
}
