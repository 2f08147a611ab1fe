package com.fr.json;

/**
 * Stand-in of the report platform's API: a JSON object, handed on to org.json.
 */
public class JSONObject extends org.json.JSONObject {

    public static JSONObject create() {
        return new JSONObject();
    }
}
