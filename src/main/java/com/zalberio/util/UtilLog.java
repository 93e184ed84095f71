package com.zalberio.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UtilLog -
 * Provides the shared logger of the utility package.
 *
 */
public final class UtilLog {

    public static final Log getLog() {
        return LOG;
    }

    private static final String LOGGER_NAME = "com.zalberio.util";
    /**
     * Created once when the class loads and shared by every caller in this package.
     */
    private static final Log LOG = LogFactory.getLog(LOGGER_NAME);

}
