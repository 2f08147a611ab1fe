package com.fr.stable.fun;

/**
 * Stand-in of the report platform's API: function ids.
 */
public class FunctionHelper {

    public static int generateFunctionID(String pluginId) {
        return pluginId.hashCode();
    }
}
