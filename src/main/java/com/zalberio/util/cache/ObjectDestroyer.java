/*
 * Callback that releases a cached value when its entry is removed or swept.
 */
package com.zalberio.util.cache;

public interface ObjectDestroyer {
    void destroy(Object object);
}
