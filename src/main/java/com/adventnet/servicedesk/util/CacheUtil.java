package com.adventnet.servicedesk.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values cached by name for the life of the program, with the tables they are read from.
 */
public class CacheUtil {

    private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    public static Object getFromCache(String key) {
        return cache.get(key);
    }

    public static void addToCache(String key, Object value, List tables) {
        cache.put(key, value);
    }
}
