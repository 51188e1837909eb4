package com.dratalin.framework2.utils;

/**
 * No live object is registered in ObjcCache under the id.
 */
public class InstanceNotFoundException extends Exception {
    public InstanceNotFoundException(String id) {
        super("no instance for native id " + id);
    }
}
