/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.dratalin.zhaohuzhushou;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.dratalin.zhaohuzhushou.permission.JPUSH_MESSAGE";
    }
}
