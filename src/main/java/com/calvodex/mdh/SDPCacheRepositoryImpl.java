package com.calvodex.mdh;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache repository. Every entry is registered with the tables its value was read from;
 * {@link #invalidate(String)} (called by the persistence layer on each write) drops the entries of a table.
 * There are two name spaces: the regular cache and the common cache.
 */
public final class SDPCacheRepositoryImpl {
    private static final SDPCacheRepositoryImpl INSTANCE = new SDPCacheRepositoryImpl();

    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    private final Map<String, Object> commonCache = new ConcurrentHashMap<>();
    /** upper-case table name → keys ("C:" regular, "G:" common) registered with it */
    private final Map<String, Set<String>> keysByTable = new ConcurrentHashMap<>();

    private SDPCacheRepositoryImpl() { }

    public static SDPCacheRepositoryImpl getInstance() { return INSTANCE; }

    /** The cached value or null; the flag is accepted for interface compatibility. */
    public Object getFromCache(String key, List<String> tables, boolean flag) { return cache.get(key); }

    public void addToCache(String key, Object value, List<String> tables) { put(cache, "C:", key, value, tables); }

    public Object getFromCommonCache(String key, List<String> tables, boolean flag) { return commonCache.get(key); }

    public void addToCommonCache(String key, Object value, List<String> tables) { put(commonCache, "G:", key, value, tables); }

    private void put(Map<String, Object> target, String space, String key, Object value, List<String> tables) {
        if (key == null) return;
        if (value == null) { target.remove(key); return; }
        target.put(key, value);
        for (String t : tables == null ? Collections.<String>emptyList() : tables)
            if (t != null) keysByTable.computeIfAbsent(t.toUpperCase(), k -> ConcurrentHashMap.newKeySet()).add(space + key);
    }

    /** Drops every entry registered with the table (case-insensitive). */
    public void invalidate(String table) {
        if (table == null) return;
        Set<String> keys = keysByTable.remove(table.toUpperCase());
        if (keys == null) return;
        for (String k : keys) (k.startsWith("C:") ? cache : commonCache).remove(k.substring(2));
    }
}
