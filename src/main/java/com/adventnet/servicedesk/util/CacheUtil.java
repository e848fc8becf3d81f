package com.adventnet.servicedesk.util;

import java.util.List;

/**
 * The cache of workflow rule lists and rules. Rules are rows written straight into the WF*
 * tables (no API writes them), which no table-change hook sees, so nothing is kept: every lookup
 * misses and the rules are read afresh for each operation.
 */
public class CacheUtil {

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
