/*
 * A static front for one commons-logging Log named after this class. All XML classes that call it
 * share that single log category. The private constructor prevents instances, and each method
 * forwards directly to the matching log level.
 */
package com.ixlevik.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of the XML classes.
 */
public final class XMLLogger {
    private static final Log log = LogFactory.getLog(XMLLogger.class);

    private XMLLogger() {
    }

    public static void error(String message, Throwable t) {
        log.error(message, t);
    }

    public static void warn(String message, Throwable t) {
        log.warn(message, t);
    }

    public static void debug(String message, Throwable t) {
        log.debug(message, t);
    }

    public static void info(String message) {
        log.info(message);
    }
}
