/*
 * Reads JVM system properties with a fallback default. The String version looks up the key, logs a
 * found value at info level or the default at debug level, and returns the default if the lookup
 * throws, logging the error. Each typed overload turns its default into a string, calls the String
 * version and converts the result; the numeric ones parse it, so a value that does not parse
 * throws NumberFormatException to the caller.
 */
package com.zalberio.util;

/**
 * A set of helper methods for accessing system properties.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    public static final String getSystemProperty(final String theKey, final String defaultValue) {
        String theValue = defaultValue;
        try {
            // System.getProperty throws SecurityException when a security manager denies access
            // and NullPointerException for a null key; the catch below turns both into the
            // default.
            final String testValue = System.getProperty(theKey);
            if (testValue != null) {
                theValue = testValue;
                UtilLog.getLog().info(new StringBuffer().append(USING_PREFIX).append(
                        theKey).append("=").append(theValue).toString());
            } else {
                UtilLog.getLog().debug(new StringBuffer().append(PROPERTY_PREFIX).
                        append(theKey).append("=").append(theValue).
                        toString());
            }
        } catch (Exception anError) {
            UtilLog.getLog().error(new StringBuffer().append(ERROR_PREFIX).append(
                    theKey).toString(), anError);
        }
        return theValue;
    }

    public static final boolean getSystemProperty(final String theKey, final boolean defaultValue) {
        // Any value other than true, in any case, gives false: TRUE gives true, while yes gives
        // false.
        return "true".equalsIgnoreCase(getSystemProperty(theKey, String.valueOf(
                defaultValue)));
    }

    public static final int getSystemProperty(final String theKey, final int defaultValue) {
        // A property of 12 gives 12, but 12.0 throws here, outside the catch of the String
        // version.
        return Integer.parseInt(getSystemProperty(theKey, String.valueOf(defaultValue)));
    }

    public static final double getSystemProperty(final String theKey,
                                           final double defaultValue) {
        // String.valueOf writes the double default in a form that parses back to the same value,
        // e.g. 1.5.
        return Double.parseDouble(getSystemProperty(theKey, String.valueOf(
                defaultValue)));
    }

    public static final long getSystemProperty(final String theKey, final long defaultValue) {
        return Long.parseLong(getSystemProperty(theKey, String.valueOf(defaultValue)));
    }

    public static final short getSystemProperty(final String theKey, final short defaultValue) {
        return Short.parseShort(getSystemProperty(theKey, String.valueOf(defaultValue)));
    }

    public static final byte getSystemProperty(final String theKey, final byte defaultValue) {
        // Parsing keeps the type's range, so a property of 200 throws because a byte holds -128 to
        // 127.
        return Byte.parseByte(getSystemProperty(theKey, String.valueOf(defaultValue)));
    }

    public static final float getSystemProperty(final String theKey, final float defaultValue) {
        return Float.parseFloat(getSystemProperty(theKey, String.valueOf(defaultValue)));
    }

    private static final String ERROR_PREFIX = "Error loading system property: ";
    private static final String USING_PREFIX = "Using system property: ";
    private static final String PROPERTY_PREFIX = "System property: ";

}
