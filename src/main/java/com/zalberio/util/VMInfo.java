package com.zalberio.util;

import java.awt.GraphicsEnvironment;

/**
 * Contains information about the current JVM version.
 *
 */
public final class VMInfo {

    private VMInfo() {
    }

    /**
     * Catches Throwable, so linkage errors during class loading also count as not available.
     */
    private static boolean isClassAvailable(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final Throwable anError) {
            return false;
        }
    }

    /**
     * Each check probes for a class that is present only from the matching JVM level onward. All
     * results are fixed once, when the class loads.
     */
    public static boolean is12Compatible() {
        return HAS_GRAPHICS2D;
    }

    public static boolean is13Compatible() {
        return HAS_TIMER;
    }

    public static boolean is14Compatible() {
        return HAS_VOLATILE_IMAGE;
    }

    public static boolean is16Compatible() {
        return HAS_ANNOTATION_VISITOR6;
    }


    /**
     * Returns a boolean flag indicating whether we are running inside an applet.
     *
     * @return true, if it appears that we are running inside an applet.
     */
    public static boolean isInsideApplet() {
        return INSIDE_APPLET;
    }

    private static final boolean HAS_GRAPHICS2D =
            isClassAvailable("java.awt.Graphics2D");

    private static final boolean HAS_TIMER =
            isClassAvailable("java.util.Timer");

    private static final boolean HAS_VOLATILE_IMAGE =
            isClassAvailable("java.awt.image.VolatileImage");

    private static final boolean HAS_ANNOTATION_VISITOR6 =
            isClassAvailable("javax.lang.model.util.AbstractAnnotationValueVisitor6");


    /**
     * A boolean flag indicating whether we are running inside an applet.
     */
    private static final boolean INSIDE_APPLET;

    /*
     * Initialize the INSIDE_APPLET flag by trying to invoke
     * an operation we would not be allowed to invoke from an applet.
     */
    static {
        boolean insideApplet;
        try {
            // Without a security manager there is nothing to check, so the code is treated as not
            // running inside an applet.
            final SecurityManager s = System.getSecurityManager();
            if (s != null) {
                s.checkRead("testfile");
            }
            insideApplet = false;
        } catch (final Throwable t) {
            insideApplet = true;
        }
        INSIDE_APPLET = insideApplet;
    }

    /**
     * The check is done without locking here. loadFonts checks again under the lock, so the load
     * runs only once.
     */
    public static void preloadFonts() {
        if (!fontsPreloaded)
            loadFonts();
    }

    private static boolean fontsPreloaded = false;

    private static synchronized void loadFonts() {
        if (!fontsPreloaded) {
            // Loads the available font families once, up front.
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            fontsPreloaded = true;
        }
    }
}
