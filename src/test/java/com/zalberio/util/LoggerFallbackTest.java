/*
 * Checks Logger before any output has been configured. A warning is dropped, an error is printed
 * to System.out with an "ERROR: " prefix, and FATAL is not reported as enabled. Logger is used
 * through static calls, so these expectations hold only if nothing in the same JVM has configured
 * it earlier.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerFallbackTest {

    @Test
    public void printsOnlyErrorsBeforeAnyOutputIsConfigured() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for an auto-flushing stream into bytes. It is restored in finally
        // so later code writes to the console again.
        System.setOut(new PrintStream(bytes, true));
        try {
            Logger.log("kept out", Logger.LOG_LEVEL_WARN);
            Logger.log("shown", Logger.LOG_LEVEL_ERROR);
        } finally {
            System.setOut(out);
        }
        assertEquals("ERROR: shown" + System.lineSeparator(), bytes.toString());
        assertFalse(Logger.isAtLeastLevel(Logger.LOG_LEVEL_FATAL));
    }
}
