/*
 * Checks that ReversedListIterator walks a list from its last element to its first, reporting
 * indices as the list's own positions, and that it refuses remove.
 */
package com.zalberio.iterators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReversedListIteratorTest {

    @Test
    public void walksAListBackwards() {
        List list = Arrays.asList(new String[] {"a", "b", "c"});
        ReversedListIterator it = new ReversedListIterator(list);
        assertFalse(it.hasPrevious());
        // nextIndex starts at 2, the list index of "c", and falls to -1 once "a" has been
        // returned. After that, previous steps back and returns "a".
        assertEquals(2, it.nextIndex());
        StringBuffer seen = new StringBuffer();
        while (it.hasNext()) {
            seen.append(it.next());
        }
        assertEquals("cba", seen.toString());
        assertEquals(-1, it.nextIndex());
        assertTrue(it.hasPrevious());
        assertEquals("a", it.previous());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void isReadOnly() {
        ReversedListIterator it = new ReversedListIterator(Arrays.asList(new String[] {"a"}));
        it.next();
        // remove must throw even right after a successful next.
        it.remove();
    }
}
