package com.fr.general;

/**
 * Stand-in of the report platform's API: null-safe comparison.
 */
public class ComparatorUtils {

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
