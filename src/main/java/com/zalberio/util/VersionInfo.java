package com.zalberio.util;

/**
 * Contains information about the version of the library being used.
 * The full version has the form major.minor.build.
 *
 */
public final class VersionInfo {

    // used for a static utility class, so make the constructor private.
    private VersionInfo() {
    }

    /** The major version number of this build. */
    public static final int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /** The minor version number of this build.*/
    public static final int getMinorVersion() {
        return MINOR_VERSION;
    }

    /** This is the overall version number of the build.  It is a combination of
      * the major and minor versions, and is intended to allow a simple comparison
      * of build versions.
      * This value is 100 * major version + minor version.
      */
    public static final int getVersion() {
        // For example, version 2.0 gives 200, and version 2.10 would give 210. This only holds
        // while the minor version stays below 100.
        return MAJOR_VERSION * 100 + MINOR_VERSION;
    }

    /**
     * The build number.
     */
    public static final String getBuildNumber() {
        return BUILD_NUMBER;
    }

    /** The full version number of the build. It is the major and minor
      * versions followed by the build number.
      */
    public static final String getFullVersion() {
        // With the current constants this returns "2.0.41".
        return getMajorVersion() + "." + getMinorVersion() + "." + BUILD_NUMBER;
    }

    /**
     * The major version.
     */
    private static final int MAJOR_VERSION = 2;

    /**
     * The minor version.
     */
    private static final int MINOR_VERSION = 0;

    /**
     * The build number.
     */
    private static final String BUILD_NUMBER = "41";
}
