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
        values.computeIfAbsent(object, o -> new HashMap<>()).put(key, value);
    }
}
