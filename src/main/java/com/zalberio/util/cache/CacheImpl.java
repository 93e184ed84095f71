package com.zalberio.util.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheImpl implements Cache {

    /**
     * Initial capacity 27; access is synchronized per call, but iteration needs an outer lock.
     */
    protected Map map = Collections.synchronizedMap(new HashMap(27));
    /**
     * Sum and count of lifetimes of entries removed by clearCache, used for getAverageLife.
     */
    private long totalLife = 0;
    private int lifeCount = 0;

    /**
     * add an object to the cache.
     * @param key the key to use for the object
     * @param obj the object to cache with
     */
    public void addObject(Object key, CachedObject obj) {
        this.map.put(key, obj);
        CacheLog.getLog().debug(key + " added to cache.");
    }

    /**
     * remove an object from the cache and destroy it.
     */
    public void removeObject(Object key) {
        // Missing keys are ignored apart from the log line; removeObject does not count toward the
        // average life.
        // Taken out in one step, so a concurrent removal or sweep cannot destroy it twice.
        CachedObject cobj = (CachedObject) this.map.remove(key);
        if (cobj != null) {
            cobj.destroy();
        }
        CacheLog.getLog().debug(key + " removed from cache.");
    }

    /**
     * get an object from the cache.
     */
    public CachedObject getObject(Object key) {
        return (CachedObject) this.map.get(key);
    }

    public int getCacheSize() {
        return this.map.size();
    }

    /**
     * Gets the average time in milliseconds that objects removed from the cache have lived.
     */
    public synchronized long getAverageLife() {
        // Returns 0 until an entry has been swept, since the divisor is 1 then.
        return this.totalLife / (this.lifeCount > 0 ? this.lifeCount : 1);	/* Avoid divide by zero */
    }

    /**
     * Gets all the keys used for the cache.
     */
    public Iterator getKeys() {
        // The map's own key view; iterating it while the map changes can throw
        // ConcurrentModificationException.
        return this.map.keySet().iterator();
    }

    /**
     * Remove and destroy all stale objects in the cache.
     */
    public void clearCache() {
        // Stale entries are gathered under the map's lock, which also guards its put and remove,
        // and destroyed afterwards, so a slow destroyer does not hold the lock.
        ArrayList list = new ArrayList(13);
        Object key = null;

        synchronized (this.map) {
            Iterator iter = this.map.keySet().iterator();

            while (iter.hasNext()) {
                key = iter.next();
                // Every value must be a CachedObject and non-null, or the sweep throws.
                CachedObject cachedObject = (CachedObject) this.map.get(key);
                if (cachedObject.isStale()) {
                    iter.remove();
                    list.add(cachedObject);
                }
            }
        }//End Sync

        key = null;

        /* Safe to use this since it's no longer in the cache */
        for (int i = 0; i < list.size(); i++) {
            CachedObject cachedObject = (CachedObject) list.get(i);
            // Untouched entries count as alive until now. Example: created at 1000, never touched,
            // swept at 6000 gives 5000 ms.
            long lifetime = cachedObject.lastTouch() > cachedObject.getCreated() ? cachedObject.lastTouch() : System.currentTimeMillis();
            synchronized (this) {
                this.totalLife += lifetime - cachedObject.getCreated();
                this.lifeCount++;
            }
            cachedObject.destroy();
        }
    }
}
