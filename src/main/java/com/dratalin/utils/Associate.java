package com.dratalin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Attaches values to an object, kept as long as the object lives.
 */
public class Associate {
    public enum Policy { Strong }

    private static final Map<Object, Map<String, Object>> values = new WeakHashMap<>();

    public static synchronized void set(Object object, String key, Object value, Policy policy) {
        Map<String, Object> map = values.get(object);
        if (map == null) {
            map = new HashMap<>();
            values.put(object, map);
        }
        map.put(key, value);
    }
}
