package com.fr.general;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in of the report platform's API: the platform's logger, handed on to java.util.logging.
 */
public class FRLogger {

    private static final FRLogger INSTANCE = new FRLogger();

    private final Logger logger = Logger.getLogger("com.fr");

    public static FRLogger getLogger() {
        return INSTANCE;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }
}
