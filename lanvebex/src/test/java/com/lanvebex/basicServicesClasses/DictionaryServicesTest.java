package com.lanvebex.basicServicesClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.Store;

/** Values from one unit to another of a magnitude of the unit dictionary. */
class DictionaryServicesTest {

	@Test
	void convertValueBetweenUnitsOfAMagnitude() {
		// m, mm and K, ℃ are the units library's; in and the offset unit degF are converted by their factors
		Store.load("{magnitudes:{LENGTH:{m:1,mm:0.001,in:0.0254},TEMPERATURE:{K:1,'℃':{factor:1,offset:273.15},"
				+ "degF:{factor:0.5555555555555556,offset:255.37222222222223}}}}");
		Context ctx = new Context("u", "r");
		// The "DSDim_" prefix is accepted as well as the bare magnitude name, and an empty value
		// stays empty; 1.2345 m × 1000 = 1234.5 mm.
		assertEquals(List.of("1234.5", "", "-0.002"), DictionaryServices.convertValue(ctx, List.of("1.2345", "", "-0.000002"), "DSDim_LENGTH", "m", "mm"));
		assertEquals("25.4", DictionaryServices.convertValue(ctx, "1", "LENGTH", "in", "mm"));
		assertEquals("0.0254", DictionaryServices.convertValue(ctx, "1", "LENGTH", "in", null)); // to the base unit
		// A null source unit means the value is in the base unit: 300 K − 273.15 = 26.85 ℃.
		assertEquals("26.85", DictionaryServices.convertValue(ctx, "300", "TEMPERATURE", null, "℃")); // a value in the base unit
		// Through the base unit: 100 ℃ → 373.15 K, then (373.15 − 255.3722) / 0.5556 = 212.0 degF.
		assertEquals("212.0", DictionaryServices.convertValue(ctx, "100", "TEMPERATURE", "℃", "degF"));
		assertEquals("7.5", DictionaryServices.convertValue(ctx, "7.5", "LENGTH", "mm", "mm"));
		// an unknown magnitude or unit
		assertNull(DictionaryServices.convertValue(ctx, "1", "MASS", "kg", "g"));
		// One unknown unit makes the whole list result null, not a list with gaps.
		assertNull(DictionaryServices.convertValue(ctx, List.of("1", "2"), "LENGTH", "m", "ft"));
	}
}
