/*
 * Checks ObjectUtils' null-tolerant equality and value-based hashing of numbers, arrays and sets.
 * It also checks that PrioritizeDouble orders by value and then by priority, with equals and
 * hashCode agreeing.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import org.junit.Test;

public class ObjectUtilsTest {

    @Test
    public void comparesAndHashesNullSafely() {
        assertTrue(ObjectUtils.equals(null, null));
        assertFalse(ObjectUtils.equals(null, "a"));
        assertFalse(ObjectUtils.equals("a", null));
        assertTrue(ObjectUtils.equals("a", new String("a")));
        // Numbers hash by value: a boxed 2.5 hashes like the Double, and Integer 3 hashes like
        // Double 3.0.
        assertEquals(new Double(2.5).hashCode(), ObjectUtils.hashCode(2.5));
        assertEquals(ObjectUtils.hashCode(new Integer(3)), ObjectUtils.hashCode(new Double(3.0)));
        // Array hashes depend on element order.
        assertNotEquals(ObjectUtils.hashCode(new int[] {1, 2}), ObjectUtils.hashCode(new int[] {2, 1}));
        // Traced: a one-element float array hashes to 37 × 23 plus the hash of the element taken
        // as the double 1.5.
        assertEquals(ObjectUtils.hashCode(new float[] {1.5f}), 37 * 23 + ObjectUtils.hashCode(1.5));
        // Set hashes do not depend on iteration order.
        assertEquals(ObjectUtils.hashCode(new LinkedHashSet(Arrays.asList("a", "b"))),
                ObjectUtils.hashCode(new LinkedHashSet(Arrays.asList("b", "a"))));
    }

    @Test
    public void ordersByValueThenByPriority() {
        // TreeMap orders its keys through PrioritizeDouble's comparison. Value 0.5 comes first,
        // and the tie at 1.0 is broken so that priority 1 precedes priority 2.
        TreeMap map = new TreeMap();
        map.put(new PrioritizeDouble(2, 1.0), "second");
        map.put(new PrioritizeDouble(9, 0.5), "first");
        map.put(new PrioritizeDouble(1, 1.0), "between");
        assertEquals("[first, between, second]", new ArrayList(map.values()).toString());
        // Equal value and priority give equal objects with equal hashes. A different priority
        // alone makes them unequal.
        assertEquals(new PrioritizeDouble(1, 1.0), new PrioritizeDouble(1, 1.0));
        assertEquals(new PrioritizeDouble(1, 1.0).hashCode(), new PrioritizeDouble(1, 1.0).hashCode());
        assertNotEquals(new PrioritizeDouble(1, 1.0), new PrioritizeDouble(2, 1.0));
    }
}
