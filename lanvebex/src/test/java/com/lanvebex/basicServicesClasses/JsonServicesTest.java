/*
 * Exercises the JSON helpers on small literals: reading strings and lists, copying through a
 * builder, deep-merging two objects, and comparing values with or without array order. Escapes,
 * nulls and mixed array members are checked as written.
 */
package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

/** Parse, copy, read, merge and compare JSON. */
class JsonServicesTest {

	@Test
	void readMergeAndCompareJson() {
		JsonObject a = JsonServices.getJsonObject("{\"s\":\"x\",\"n\":42,\"l\":[\"a\",1.5],\"o\":{\"k\":[1,2]},\"z\":null}");
		assertEquals("x", JsonServices.getString(a, "s"));
		assertNull(JsonServices.getString(a, "z"));
		// A scalar read as a list becomes a one-element list of its text, so 42 gives ["42"].
		assertEquals(List.of("42"), JsonServices.getArrayToList(a, "n"));
		// Array members of any kind come back as strings, 1.5 as "1.5"; a missing key with the
		// flag true gives an empty list.
		assertEquals(List.of("a", "1.5"), JsonServices.getList(a, "l", false));
		assertEquals(List.of(), JsonServices.getList(a, "missing", true));
		// Backslash and quote escapes are undone, so the values read back as plain text.
		JsonObject b = JsonServices.getJsonObject("{\"l\":[true,\"x\",false],\"p\":\"C:\\\\trails\",\"q\":\"say \\\"hi\\\"\"}");
		assertEquals(List.of("true", "x", "false"), JsonServices.getArrayToList(b, "l"));
		assertEquals(List.of("C:\\trails"), JsonServices.getArrayToList(b, "p"));
		assertEquals(List.of("say \"hi\""), JsonServices.getArrayToList(b, "q"));
		// Asking for an object under a key that holds a string gives null rather than an error.
		assertNull(JsonServices.getJsonObject(a, "s"));
		assertEquals(a, JsonServices.getJsonBuilder(a).build());

		// The second object's scalars win ("s" becomes "y"), nested objects merge key by key, and
		// arrays combine to [1,2,3] with the shared 2 appearing once; keys found only in the first
		// object, the null one too, are kept.
		JsonObject merged = JsonServices.concatJsonObjects(a, JsonServices.getJsonObject("{\"s\":\"y\",\"o\":{\"k\":[2,3],\"m\":true}}"));
		assertEquals(JsonServices.getJsonObject("{\"s\":\"y\",\"n\":42,\"l\":[\"a\",1.5],\"o\":{\"k\":[1,2,3],\"m\":true},\"z\":null}"), merged);

		JsonServicesOptions anyOrder = new JsonServicesOptions();
		anyOrder.setIgnoreArrayOrder(true);
		JsonObject swapped = JsonServices.getJsonObject("{\"o\":{\"k\":[2,1]}}");
		// Arrays compare in order by default; ignoring order still requires the same keys, so the
		// extra "m" fails.
		assertFalse(JsonServices.valuesAreSame(swapped, JsonServices.getJsonObject("{\"o\":{\"k\":[1,2]}}")));
		assertTrue(JsonServices.valuesAreSame(swapped, JsonServices.getJsonObject("{\"o\":{\"k\":[1,2]}}"), anyOrder));
		assertFalse(JsonServices.valuesAreSame(swapped, JsonServices.getJsonObject("{\"o\":{\"k\":[1,2],\"m\":1}}"), anyOrder));
		// not a JSON object
		assertThrows(RuntimeException.class, () -> JsonServices.getJsonObject("[1]"));
	}
}
