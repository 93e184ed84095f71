/*
 * Gives the cache package one shared commons-logging Log under the package's category name.
 */
package com.zalberio.util.cache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class CacheLog {

    private static final String categoryName = "com.zalberio.util.cache";
    private static final Log log = LogFactory.getLog(CacheLog.categoryName);

    public static final Log getLog() {
        return CacheLog.log;
    }
}
