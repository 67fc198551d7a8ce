/*
 * Each DefaultGsonUtil getter returns the default when the key is missing, holds JSON null, or
 * holds a value of the wrong kind, such as "x" read as an int or an object read as a long or an
 * array. The default array comes back as the same instance.
 */
package com.evrovan.shifang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class DefaultGsonUtilTest {

	@Test
	public void readersFallBackToDefault() {
		JsonObject obj = JsonParser.parseString("{\"s\":\"a\",\"n\":null,\"i\":\"x\",\"o\":{},\"b\":true}").getAsJsonObject();
		assertEquals("a", DefaultGsonUtil.getAsString(obj, "s", "d"));
		assertEquals("d", DefaultGsonUtil.getAsString(obj, "missing", "d"));
		assertEquals("d", DefaultGsonUtil.getAsString(obj, "n", "d"));
		assertEquals(5, DefaultGsonUtil.getAsInt(obj, "i", 5));
		assertEquals(7L, DefaultGsonUtil.getAsLong(obj, "o", 7L));
		assertEquals(true, DefaultGsonUtil.getAsBoolean(obj, "b", false));
		JsonArray none = new JsonArray();
		assertSame(none, DefaultGsonUtil.getAsJsonArray(obj, "o", none));
	}
}
