/*
 * Static front for one process-wide AutomaticCache, built when the class loads with a fixed sweep
 * period read from a system property (five minutes by default). Every method forwards to that one
 * instance, so all callers share a single map and its sweeper thread.
 */
package com.zalberio.util.cache;

import com.zalberio.util.SystemUtil;

public class GlobalCache {

    private static long frequency =
            SystemUtil.getSystemProperty("com.zalberio.util.cache.frequency", 1000L * 60 * 5); //Default 5 minutes.
    private static AutomaticCache cache = new AutomaticCache(GlobalCache.frequency);

    public static void addObject(Object key, CachedObject obj) {
        GlobalCache.cache.addObject(key, obj);
    }

    public static CachedObject getObject(Object key) {
        return GlobalCache.cache.getObject(key);
    }

    public static void removeObject(Object key) {
        GlobalCache.cache.removeObject(key);
    }

    public static int getCacheSize() {
        return GlobalCache.cache.getCacheSize();
    }

    public static void clearCache() {
        GlobalCache.cache.clearCache();
    }
}
