package com.dratalin.framework2.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives each native object one id that JS keeps (as __native_id), and finds the object again by
 * it. Objects are held weakly: an id outlives only as long as its object does.
 */
public class ObjcCache {
    private static final Map<Object, String> ids = new WeakHashMap<>();
    private static final Map<String, WeakReference<Object>> objects = new HashMap<>();
    private static int lastId = 0;

    public static synchronized String nativeID(Object obj) {
        String id = ids.get(obj);
        if (id == null) {
            id = String.valueOf(++lastId);
            ids.put(obj, id);
            objects.put(id, new WeakReference<>(obj));
        }
        return id;
    }

    public static synchronized Object nativeOBJ(String id) throws InstanceNotFoundException {
        WeakReference<Object> ref = objects.get(id);
        Object obj = ref == null ? null : ref.get();
        if (obj == null) {
            throw new InstanceNotFoundException(id);
        }
        return obj;
    }
}
