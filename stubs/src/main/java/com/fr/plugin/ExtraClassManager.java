package com.fr.plugin;

import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.stable.fun.FunctionProcessor;

/**
 * Stand-in of the report platform's API: the platform's extra classes, here only its recorder of
 * function use, which logs each use with the function's id and localized name.
 */
public class ExtraClassManager {

    private static final ExtraClassManager INSTANCE = new ExtraClassManager();

    private final FunctionProcessor recorder = new FunctionProcessor() {
        @Override
        public int getId() {
            return 0;
        }

        @Override
        public String getLocaleKey() {
            return null;
        }

        @Override
        public void recordFunction(FunctionProcessor processor) {
            FRLogger.getLogger().info("function used: " + processor.getId() + " " + Inter.getLocText(processor.getLocaleKey()));
        }
    };

    public static ExtraClassManager getInstance() {
        return INSTANCE;
    }

    public FunctionProcessor getFunctionProcessor() {
        return recorder;
    }
}
