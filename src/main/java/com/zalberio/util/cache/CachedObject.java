/*
 * Contract for an entry that the cache can age, test for staleness and destroy.
 */
package com.zalberio.util.cache;

public interface CachedObject {
    Object getObject();
    long getCreated();
    boolean isStale();
    void touch();
    long lastTouch();
    void destroy();
    void setObjectDestroyer(ObjectDestroyer destroyer);
}
