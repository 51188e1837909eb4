package com.dratalin.utils;

import android.view.View;

public class GUID {
    /** A view id unique in this process, for containers that FragmentTransaction.add needs. */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
