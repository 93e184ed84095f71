/*
 * Checks Logger configured from XML. Before any test runs, a config file naming a log file is
 * written, and its path is put in the com.zalberio.logger.inputfile property. One test adds a
 * System.out logger through initializeLoggers; the other adds a debug-level writer through
 * createLogger. The expected results are that a logger writes messages at or above its level,
 * prefixed with the level name, and that all configured outputs receive them.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoggerTest {

    private static File logFile;

    @BeforeClass
    public static void configureInputFile() throws Exception {
        logFile = File.createTempFile("logger", ".log");
        logFile.deleteOnExit();
        File config = File.createTempFile("logger", ".xml");
        config.deleteOnExit();
        // The DOCTYPE points at a host under the reserved .invalid domain, which never resolves,
        // so this config only loads if the external DTD is not fetched.
        write(config, "<?xml version=\"1.0\"?><!DOCTYPE Loggers SYSTEM \"http://example.invalid/loggers.dtd\">"
                + "<Loggers><Logger level=\"4\"><File>" + logFile.getPath() + "</File></Logger></Loggers>");
        // The property is set in @BeforeClass so it is in place before Logger first reads it. The
        // "Created from input file" line at the head of the log file shows the file was read.
        System.setProperty("com.zalberio.logger.inputfile", config.getPath());
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logsByLevelToConfiguredOutputs() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            // This adds a System.out logger at level 4 while System.out is redirected into bytes.
            // The log file also ending with "INFO: x" shows the logger from the input file keeps
            // receiving messages alongside it.
            Logger.initializeLoggers(new ByteArrayInputStream(
                    "<Loggers><Logger level=\"4\"><System.out/></Logger></Loggers>".getBytes("UTF-8")));
            Logger.log("x", Logger.LOG_LEVEL_INFO);
            Logger.log("hidden", Logger.LOG_LEVEL_DEBUG);
        } finally {
            System.setOut(out);
        }
        // Level 4 admits INFO but not DEBUG, so "hidden" appears in neither output.
        assertEquals("INFO: x" + System.lineSeparator(), bytes.toString());
        String logged = read(logFile);
        assertTrue(logged, logged.startsWith("INFO: Created from input file "));
        assertTrue(logged, logged.endsWith("INFO: x" + System.lineSeparator()));
    }

    @Test
    public void levelsAdmitOnlyMessagesAtOrAboveTheirDetail() {
        // Level 4 from the configuration admits INFO and not DEBUG, whichever of the two tests
        // runs first.
        assertTrue(Logger.isAtLeastLevel(Logger.LOG_LEVEL_INFO));
        assertFalse(Logger.isAtLeastLevel(Logger.LOG_LEVEL_DEBUG));

        StringWriter writer = new StringWriter();
        // Once a writer at debug level is added, DEBUG counts as enabled.
        Logger.createLogger(writer, Logger.LOG_LEVEL_DEBUG);
        assertTrue(Logger.isAtLeastLevel(Logger.LOG_LEVEL_DEBUG));
        Logger.log("detail", Logger.LOG_LEVEL_DEBUG);
        // The exception form writes the message and then a trace containing the exception's string
        // form. The form without a level writes the bare text with no prefix.
        Logger.log("failed", new IllegalStateException("cause"), Logger.LOG_LEVEL_FATAL);
        Logger.log("plain");
        String text = writer.toString();
        assertTrue(text, text.startsWith("DEBUG: detail" + System.lineSeparator() + "FATAL: failed"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: cause"));
        assertTrue(text, text.endsWith(System.lineSeparator() + "plain" + System.lineSeparator()));
    }
}
