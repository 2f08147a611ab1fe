package com.fr.stable;

/**
 * Stand-in of the report platform's API: string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
