package com.galrelor.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Gson helpers that answer null instead of throwing on missing or malformed JSON.
 */
public class SafeGson {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
