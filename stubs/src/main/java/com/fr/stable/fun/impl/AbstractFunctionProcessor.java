package com.fr.stable.fun.impl;

import com.fr.stable.fun.FunctionProcessor;

/**
 * Stand-in of the report platform's API: a function that records nothing itself.
 */
public abstract class AbstractFunctionProcessor implements FunctionProcessor {

    @Override
    public void recordFunction(FunctionProcessor processor) {
    }
}
