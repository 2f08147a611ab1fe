package com.fr.stable.fun;

/**
 * Stand-in of the report platform's API: a function whose use is recorded, and the recorder.
 */
public interface FunctionProcessor {

    int getId();

    String getLocaleKey();

    void recordFunction(FunctionProcessor processor);
}
