/*
 * Cache entry that turns stale once more than expires milliseconds pass without a touch, unless
 * expires is FOREVER. When no value is given it lives fifteen minutes.
 */
package com.zalberio.util.cache;

public class TimedCachedObject extends AbstractCachedObject {

    public static final int DEFAULT = 1000 * 60 * 15; //15 Minutes
    /**
     * Compared exactly in isStale; only this value turns expiry off.
     */
    public static final int FOREVER = -2112;
    private int expires = TimedCachedObject.DEFAULT;

    public TimedCachedObject(Object obj, int expires, ObjectDestroyer destroyer) {
        super(obj, destroyer);
        this.expires = expires;
    }

    public TimedCachedObject(Object obj, ObjectDestroyer destroyer) {
        super(obj, destroyer);
    }

    public TimedCachedObject(Object obj, int expires) {
        super(obj);
        this.expires = expires;
    }

    public TimedCachedObject(Object obj) {
        this(obj, TimedCachedObject.DEFAULT);
    }

    public long getExpires() {
        return this.expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /* (non-Javadoc)
     * @see com.zalberio.util.cache.CachedObject#isStale()
     */
    public boolean isStale() {
        // Staleness is measured from the last touch, or from creation while lastTouch is still 0.
        if ((this.expires != TimedCachedObject.FOREVER) &&
                (System.currentTimeMillis() - Math.max(this.lastTouch(), this.getCreated()) > this.expires)) {
            // Example: expires 60000, created at 1000 and never touched; a check at 61001 gives
            // 60001 > 60000, so the entry is stale.
            return true;
        }

        return false;
    }
}
