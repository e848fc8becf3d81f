package com.adventnet.servicedesk.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values cached by name for the life of the program, with the tables they are read from. The
 * workflow rule lists and rules (cache name and key) are not kept: rules are rows written straight
 * into the WF* tables, which no table-change hook sees, so they are read afresh for each operation.
 */
public class CacheUtil {

    private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    public static Object getFromCache(String key) {
        return cache.get(key);
    }

    public static void addToCache(String key, Object value, List tables) {
        cache.put(key, value);
    }

    public static Object getFromCache(String cacheName, String key) {
        return null;
    }

    public static void addToCache(String cacheName, String key, Object value, List tables) {
    }

    public static Object getFromLRUCache(String cacheName, Object key) {
        return null;
    }

    public static void addToLRUCache(String cacheName, Object key, Object value, List tables) {
    }
}
