/*
 * Reads typed values out of a Gson JsonObject and falls back to the caller's default whenever the
 * read fails.
 */
package com.evrovan.shifang.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class DefaultGsonUtil {
	public static String getAsString(JsonObject joobj, String key,
			String defaultV) {
		try {
			// Each failure is swallowed and the default returned: a missing key gives null and a
			// NullPointerException, and a JSON null or a wrong type throws from the getter. A
			// number read as a string keeps its text, so {"errno":15} yields "15".
			defaultV = joobj.get(key).getAsString();
		} catch (Throwable e) {
		}
		return defaultV;
	}

	public static boolean getAsBoolean(JsonObject joobj, String key,
			boolean defaultV) {
		try {
			// A string primitive is parsed as text, so "true" gives true and any other string
			// gives false rather than the default.
			defaultV = joobj.get(key).getAsBoolean();
		} catch (Throwable e) {
		}
		return defaultV;
	}

	public static float getAsFloat(JsonObject joobj, String key, float defaultV) {
		try {
			defaultV = joobj.get(key).getAsFloat();
		} catch (Throwable e) {
		}
		return defaultV;
	}

	public static int getAsInt(JsonObject joobj, String key, int defaultV) {
		try {
			defaultV = joobj.get(key).getAsInt();
		} catch (Throwable e) {
		}
		return defaultV;
	}

	public static long getAsLong(JsonObject joobj, String key, long defaultV) {
		try {
			defaultV = joobj.get(key).getAsLong();
		} catch (Throwable e) {
		}
		return defaultV;
	}

	public static JsonObject getAsJsonObject(JsonObject joobj, String key,
			JsonObject defaultV) {
		try {
			defaultV = joobj.get(key).getAsJsonObject();
		} catch (Throwable e) {
		}
		return defaultV;
	}

	public static JsonArray getAsJsonArray(JsonObject joobj, String key,
			JsonArray defaultV) {
		try {
			defaultV = joobj.get(key).getAsJsonArray();
		} catch (Throwable e) {
		}
		return defaultV;
	}
}
