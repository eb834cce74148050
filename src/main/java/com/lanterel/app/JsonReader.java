/*
 * Reads typed fields from a Gson JsonObject without throwing. Every getter goes through
 * getJsonElement, which treats a null object, a missing key and JSON null alike as absent. Absent
 * values and failed conversions return the caller's default, or null for the object and array
 * getters.
 */
package com.lanterel.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** JSON 字段安全读取。 */
final class JsonReader {
    /**
     * Uses Gson's getAsString, so a number such as 5 comes back as "5"; an object value throws
     * inside and yields defaultValue.
     */
    static String getString(JsonObject o, String key, String defaultValue) {
        try {
            JsonElement e = getJsonElement(o, key);
            if (e != null) return e.getAsString();
        } catch (Throwable ignored) {}
        return defaultValue;
    }

    static String getStringOrNull(JsonObject o, String key) {
        return getString(o, key, null);
    }

    /**
     * A string value is parsed, so "true" gives true and any other text gives false rather than
     * defaultValue.
     */
    static boolean getBoolean(JsonObject o, String key, boolean defaultValue) {
        try {
            JsonElement e = getJsonElement(o, key);
            if (e != null) return e.getAsBoolean();
        } catch (Throwable ignored) {}
        return defaultValue;
    }

    /**
     * Unlike the scalar getters, a value of the wrong type returns null through the type check
     * instead of an exception.
     */
    static JsonObject getJsonObject(JsonObject o, String key) {
        try {
            JsonElement e = getJsonElement(o, key);
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        } catch (Throwable ignored) {}
        return null;
    }

    static JsonArray getJsonArray(JsonObject o, String key) {
        try {
            JsonElement e = getJsonElement(o, key);
            if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * A string such as "12" converts to 12, while "abc" throws inside and returns defaultValue.
     */
    static int getInt(JsonObject o, String key, int defaultValue) {
        try {
            JsonElement e = getJsonElement(o, key);
            if (e != null) return e.getAsInt();
        } catch (Throwable ignored) {}
        return defaultValue;
    }

    /**
     * Returns the element only when present and not JsonNull, so callers need to test for null
     * alone.
     */
    private static JsonElement getJsonElement(JsonObject o, String key) {
        try {
            JsonElement e = o == null ? null : o.get(key);
            if (e != null && !e.isJsonNull()) return e;
        } catch (Throwable ignored) {}
        return null;
    }
}
