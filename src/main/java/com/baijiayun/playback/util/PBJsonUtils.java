/*
 * Parses JSON text whose top level must be an object; otherwise Gson throws.
 */
package com.baijiayun.playback.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PBJsonUtils {

    public static JsonObject toJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
