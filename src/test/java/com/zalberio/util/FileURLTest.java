/*
 * Round-trips a Windows path through FileURLEncoder and FileURLDecoder. It checks that a path
 * needing no escapes comes back as the very same instance, and that malformed percent escapes
 * raise IllegalArgumentException.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FileURLTest {

    @Test
    public void escapesAndUnescapesFilePaths() {
        String path = "C:\\data\\<a>|b?*\".txt";
        String encoded = FileURLEncoder.encode(path);
        // The colon, angle brackets, pipe, question mark, asterisk and quote become %XX escapes.
        // Backslashes, letters and the dot stay as they are.
        assertEquals("C%3A\\data\\%3Ca%3E%7Cb%3F%2A%22.txt", encoded);
        assertEquals(path, FileURLDecoder.decode(encoded));
    }

    @Test
    public void returnsUntouchedPathsAsGiven() {
        String path = "/data/a b.txt";
        // A space is not escaped here, so both calls return their argument unchanged by identity.
        assertSame(path, FileURLEncoder.encode(path));
        assertSame(path, FileURLDecoder.decode(path));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsIllegalHexDigits() {
        FileURLDecoder.decode("a%zzb");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnIncompleteTrailingEscape() {
        FileURLDecoder.decode("a%3");
    }
}
