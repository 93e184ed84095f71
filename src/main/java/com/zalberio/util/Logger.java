package com.zalberio.util;

import com.zalberio.xmlprot.XMLUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Logs messages to a servlet context and to configured writers and streams,
 * filtered by level.
 *
 */
public final class Logger {

    /**
     * This class represents the logging levels.
     */
    public static class Level {
        /**
         * Constructs a Level class
         */
        private Level(int level) {
            value = level;
        }

        /**
         * Returns the integer value associated with the level
         */
        public int getLevel() {
            return value;
        }

        /**
         * Compares this level to another level.
         * Return value is 0 if the levels are the same
         * Return value is -1 if this level is lower
         * Return value is 1 if this level is greater
         */
        private int compareTo(Level level) {
            // Compares the numeric values; a higher value means a more detailed level.
            int cmp = level.getLevel();
            if (value == cmp) {
                return 0;
            }
            else if (value < cmp) {
                return -1;
            }
            else {
                return 1;
            }
        }

        private int value = 0;
    }


    private Logger() {}


    /**
	 * Initializes the servlet context logger with the given level.
	 *
	 */
	public static void createLogger(ServletContext context, int initialLevel)
	{
		createLogger(context, new Level(initialLevel));
	}


    /**
	 * Initializes the servlet context logger with the given level, or raises
	 * its level if it is already initialized.
	 *
	 */
	public static void createLogger(ServletContext context, Level initialLevel)
	{
		if (servletContext == null)
		{
			// Only the first context is kept; later calls can only raise the level.
			servletContext = context;
			currentLevel = initialLevel;
			loggerActive = true;
		}
		else if (initialLevel.getLevel() > currentLevel.getLevel())
		{
			currentLevel = initialLevel;
		}
	}


    public static void initializeLoggers(InputStream stream) throws IOException, JDOMException {
        if (stream != null) {
            // The SAX builder is created with false passed in.
            loadConfig(XMLUtils.createSAXBuilder(false).build(stream).getRootElement());
        }
    }


    private static void loadConfig(Element root) throws IOException {
        List loggers = root.getChildren(loggerElement);
        Iterator loggerIter = loggers.iterator();
        Element loggerElem;
        while (loggerIter.hasNext()) {
            loggerElem = (Element)loggerIter.next();

            // A missing or non-numeric level attribute throws, stopping the loading of the
            // remaining loggers.
            Level level = new Level(Integer.parseInt(loggerElem.getAttributeValue(levelAttribute)));
            List files;
            Iterator fileIter;
            Element file;

            if (loggerElem.getChild(stdoutElement) != null) {
                createLogger(System.out, level);
            }
            if (loggerElem.getChild(stderrElement) != null) {
                createLogger(System.err, level);
            }

            files = loggerElem.getChildren(fileElement);
            fileIter = files.iterator();
            while (fileIter.hasNext()) {
                file = (Element)fileIter.next();
                String fileName = file.getText();
                // A file that cannot be opened throws, and the loggers configured before it stay
                // registered.
                createLogger(new FileOutputStream(fileName), level);
            }
        }
    }


    public static synchronized void createLogger(Writer writer, Level level) {
        // levels and writers are parallel lists; index i of each belongs to the same output.
        levels.add(level);
        writers.add(new PrintWriter(writer));
        loggerActive = true;
    }


    public static synchronized void createLogger(OutputStream stream, Level level) {
        levels.add(level);
        writers.add(new PrintWriter(stream));
        loggerActive = true;
    }


    private static boolean meetsLevel(Level loggerLevel, Level messageLevel) {
        // A message is written when its level value is at most the logger's; a DEBUG (5) message
        // needs a logger at 5.
        return (loggerLevel.compareTo(messageLevel) >= 0);
    }


    /**
     * Determine whether the Logger has been set up to log messages of the
     * given level.
     */
	public static synchronized boolean isAtLeastLevel(Level level) {
        boolean output = false;

        if (servletContext != null) {
            output = meetsLevel(currentLevel, level);
        }

        int i = 0;
        // Stops at the first output that accepts the level.
        while (!output && (i < levels.size())) {
            output = meetsLevel((Level)levels.get(i), level);
            i++;
        }

        return output;
    }


	private static String levelPrefix(Level level) {
		if (level != null) {
			switch (level.getLevel()) {
				case fatalValue:
					return fatalPrefix;
				case errorValue:
					return errorPrefix;
				case warnValue:
					return warnPrefix;
				case infoValue:
					return infoPrefix;
				case debugValue:
					return debugPrefix;
				default:
					// Values without a named level, such as 0, get no prefix.
					return "";
			}
		}
		else {
			return "";
		}
	}


	public static synchronized void log(String message, Throwable throwable, Level msgLevel) {
		String pfx = levelPrefix(msgLevel);

		// Until some output is configured, only ERROR and FATAL messages are printed, and they go
		// to System.out.
		if (loggerActive) {
			if (servletContext != null) {
				if (meetsLevel(currentLevel, msgLevel)) {
					if (throwable != null) {
						servletContext.log(pfx + message, throwable);
					}
					else {
						servletContext.log(pfx + message);
					}
				}
			}

			// Walks the lists under the class lock, which createLogger holds while it appends.
			for (int i=0; i < levels.size(); i++) {
				if (meetsLevel((Level)levels.get(i), msgLevel)) {
					PrintWriter out = (PrintWriter)writers.get(i);
                    // Locking the writer keeps one message and its stack trace together when
                    // several threads log.
                    synchronized (out) {
						out.println(pfx + message);
						if (throwable != null) {
							throwable.printStackTrace(out);
						}
						out.flush();
					}
				}
			}
		}
		else if (meetsLevel(LOG_LEVEL_ERROR, msgLevel)) {
			System.out.println(pfx + message);
			if (throwable != null) {
				throwable.printStackTrace();
			}
		}
	}


	public static void log(String message, Level msgLevel) {
		log(message, null, msgLevel);
	}


	public static void log(Throwable throwable, Level msgLevel) {
		log(throwable.getMessage(), throwable, msgLevel);
	}


    public static void log(String message, Throwable throwable) {
		// Level 0 is below FATAL, so every active output accepts these messages.
		log(message, throwable, new Level(0));
	}


	public static void log(String message) {
		log(message, new Level(0));
	}


	public static void log(Throwable throwable) {
		// getMessage() may be null, in which case the text logged is "null" after any prefix.
		log(throwable.getMessage(), throwable);
	}


    // Names of the elements and attributes of the XML configuration.
	//
	private static final String loggerElement = "Logger";
	private static final String fileElement = "File";
	private static final String stdoutElement = "System.out";
	private static final String stderrElement = "System.err";
	private static final String levelAttribute = "level";

	// System property naming the configuration file, and integer values
	// corresponding to log levels.
	//
	private static final String inputFileProperty = "com.zalberio.logger.inputfile";
	private static final int fatalValue = 1;
	private static final int errorValue = 2;
	private static final int warnValue = 3;
	private static final int infoValue = 4;
	private static final int debugValue = 5;

	// Factory-produced Level objects, which provide conveniencing in
	// setting or determining output levels.
	//
	public static final Level LOG_LEVEL_FATAL = new Level(fatalValue);
	public static final Level LOG_LEVEL_ERROR = new Level(errorValue);
	public static final Level LOG_LEVEL_WARN = new Level(warnValue);
	public static final Level LOG_LEVEL_INFO = new Level(infoValue);
	public static final Level LOG_LEVEL_DEBUG = new Level(debugValue);

	// The system default output level is error.
	//
	public static final Level DEFAULT_LOG_LEVEL = LOG_LEVEL_ERROR;

	// Prefixes for different logging levels.
	//
	private static final String fatalPrefix = "FATAL: ";
	private static final String errorPrefix = "ERROR: ";
	private static final String warnPrefix = "WARNING: ";
	private static final String infoPrefix = "INFO: ";
	private static final String debugPrefix = "DEBUG: ";

	// Information used to produce entries in the servlet context log.
	//
	private static ServletContext servletContext = null;
	/**
	 * Used only once a servlet context has been set.
	 */
	private static Level currentLevel = DEFAULT_LOG_LEVEL;

	// Information used to produce output in the form of Writer objects or
	// PrintStream objects.
	//
	private static ArrayList writers = null;
	private static ArrayList levels = null;
	private static boolean loggerActive = false;


    // Runs after the fields above are initialized; reads the configuration
    // file named by the system property, if any.
    static {
        // Static initializers run in text order, so the constants and level objects above exist
        // before configuration is read.
        writers = new ArrayList();
        levels = new ArrayList();

        String inputFileName = null;
        try {
            if ((inputFileName = System.getProperty(inputFileProperty)) != null) {
                InputStream stream = new FileInputStream(inputFileName);
                try {
                    initializeLoggers(stream);
                } finally {
                    stream.close();
                }
                log("Created from input file " + inputFileName, LOG_LEVEL_INFO);
            }
        }
        catch (Exception e) {
            // configuration errors are ignored
        }
    }
}
