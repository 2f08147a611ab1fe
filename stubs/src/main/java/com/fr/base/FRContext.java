package com.fr.base;

import com.fr.general.FRLogger;

/**
 * Stand-in of the report platform's API: the platform context, here only its logger.
 */
public class FRContext {

    public static FRLogger getLogger() {
        return FRLogger.getLogger();
    }
}
