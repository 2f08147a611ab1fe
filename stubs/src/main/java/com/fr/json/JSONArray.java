package com.fr.json;

/**
 * Stand-in of the report platform's API: a JSON array, handed on to org.json.
 */
public class JSONArray extends org.json.JSONArray {

    public static JSONArray create() {
        return new JSONArray();
    }
}
