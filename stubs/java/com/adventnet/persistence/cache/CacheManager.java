// Stand-in for the outside persistence library: access to the cache repository (the project's own
// SDPCacheRepositoryImpl) and the hook DataAccess calls when a table changes.
package com.adventnet.persistence.cache;

import com.calvodex.mdh.SDPCacheRepositoryImpl;

public final class CacheManager {
    private CacheManager() { }

    public static Object getCacheRepository() { return SDPCacheRepositoryImpl.getInstance(); }

    /** Drops every cache entry registered with the table. */
    public static void tableChanged(String table) { SDPCacheRepositoryImpl.getInstance().invalidate(table); }
}
