/*
 * Checks SystemUtil's typed property reads, where the default's type selects the overload and the
 * default is returned for an unset property. It also pins the numbers reported by VersionInfo and
 * the checks VMInfo makes on the running JVM.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemUtilTest {

    @Test
    public void readsTypedPropertiesWithDefaults() {
        System.setProperty("systemutiltest.count", "42");
        // The same text "42" parses as an int, a long or a double, depending on the type of the
        // default.
        assertEquals(42, SystemUtil.getSystemProperty("systemutiltest.count", 7));
        assertEquals(42L, SystemUtil.getSystemProperty("systemutiltest.count", 7L));
        assertEquals(42.0, SystemUtil.getSystemProperty("systemutiltest.count", 7.5), 0);
        assertEquals(7, SystemUtil.getSystemProperty("systemutiltest.unset", 7));
        assertEquals("x", SystemUtil.getSystemProperty("systemutiltest.unset", "x"));
        assertTrue(SystemUtil.getSystemProperty("systemutiltest.unset", true));
    }

    @Test
    public void onlyTrueReadsAsTrue() {
        System.setProperty("systemutiltest.flag", "yes");
        // A set value that is not "true" in any letter case reads as false, even when the default
        // is true.
        assertFalse(SystemUtil.getSystemProperty("systemutiltest.flag", true));
        System.setProperty("systemutiltest.flag", "TRUE");
        assertTrue(SystemUtil.getSystemProperty("systemutiltest.flag", false));
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsANonNumericValue() {
        System.setProperty("systemutiltest.bad", "many");
        // A value that cannot be parsed raises NumberFormatException instead of falling back to
        // the default.
        SystemUtil.getSystemProperty("systemutiltest.bad", 1);
    }

    @Test
    public void tellsTheVersionAndTheJvm() {
        // These numbers are pinned here, so both must change together with VersionInfo.
        assertEquals("2.0.41", VersionInfo.getFullVersion());
        assertEquals(200, VersionInfo.getVersion());
        assertTrue(VMInfo.is12Compatible() && VMInfo.is13Compatible() && VMInfo.is14Compatible());
        assertTrue(VMInfo.is16Compatible());
        // Under JUnit the code does not run inside an applet.
        assertFalse(VMInfo.isInsideApplet());
    }
}
