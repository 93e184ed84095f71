package com.zalberio.util.cache;

import java.util.Iterator;

/**
 * Cache allows access to a collection of objects adding it into the cache and ensuring that it is
 * applied to the caching scheme automatically.
 */
public interface Cache {
    /**
     * Contract for a keyed store of CachedObject entries; clearCache removes the stale ones.
     */
    void addObject(Object key, CachedObject obj);
    void removeObject(Object key);
    CachedObject getObject(Object key);
    int getCacheSize();
    void clearCache();
    Iterator getKeys();
}
