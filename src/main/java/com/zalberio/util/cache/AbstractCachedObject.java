/*
 * Holds a cached value with its creation time, its last touch time and an optional destroyer, and
 * leaves isStale to subclasses. When the cache drops the entry it calls destroy, which passes the
 * value to the destroyer if one is set.
 */
package com.zalberio.util.cache;

public abstract class AbstractCachedObject implements CachedObject {

    private Object object = null;
    private long created = 0;
    /**
     * Stays 0 until touch first runs, so readers compare it with created to tell an untouched
     * entry apart.
     */
    private long lastTouched = 0;
    private ObjectDestroyer destroyer = null;

    public AbstractCachedObject(Object obj) {
        this(obj, null);
    }

    public AbstractCachedObject(Object obj, ObjectDestroyer destroyer) {
        this.created = System.currentTimeMillis();
        this.object = obj;
        this.destroyer = destroyer;
    }

    public Object getObject() {
        return this.object;
    }

    public long getCreated() {
        return this.created;
    }

    public void touch() {
        this.lastTouched = System.currentTimeMillis();
    }

    public long lastTouch() {
        return this.lastTouched;
    }

    public void setObjectDestroyer(ObjectDestroyer destroyer) {
        this.destroyer = destroyer;
    }

    public void destroy() {
        if (this.destroyer != null) {
            this.destroyer.destroy(this.object);
        }
    }
}
