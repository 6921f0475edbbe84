// Stand-in for the platform's unit dictionary: the Store's "magnitudes", each a map of unit name to its
// factor to the base unit (with an optional offset: base = value * factor + offset). The base unit is the one
// of factor 1 without offset; a unit that the served units library (JSR 385, indriya) knows, as the base
// unit too, is converted by the library, the other units by their factor.
package com.lanvebex.knowledge_itfs;

import javax.measure.IncommensurableException;
import javax.measure.UnitConverter;

import org.json.JSONObject;

import tech.units.indriya.format.SimpleUnitFormat;

import matrix.db.Context;
import matrix.db.Store;

public class KweInterfacesServices {

	public static KweInterfacesServices getKweDictionary() {
		return new KweInterfacesServices();
	}

	/** The magnitude of that name, or null when the dictionary has none. */
	public IKweMagnitude findMagnitude(Context context, String name) {
		JSONObject units = Store.get().section("magnitudes").optJSONObject(name);
		if (units == null) {
			return null;
		}
		String base = units.keySet().stream().filter(u -> units.get(u) instanceof Number && units.getDouble(u) == 1).findFirst().orElse(null);
		return () -> units.keySet().stream().map(u -> unit(u, units.get(u), served(u, base))).toArray(IKweUnit[]::new);
	}

	/** The library's converter from the unit to the base unit, or null when it knows either not or they do not match. */
	private static UnitConverter served(String name, String base) {
		try {
			return base == null ? null : SimpleUnitFormat.getInstance().parse(name).getConverterToAny(SimpleUnitFormat.getInstance().parse(base));
		} catch (RuntimeException | IncommensurableException e) {
			return null;
		}
	}

	private static IKweUnit unit(String name, Object definition, UnitConverter served) {
		double factor = definition instanceof JSONObject ? ((JSONObject) definition).getDouble("factor") : ((Number) definition).doubleValue();
		double offset = definition instanceof JSONObject ? ((JSONObject) definition).optDouble("offset", 0) : 0;
		return new IKweUnit() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public double convert(double value) {
				return served != null ? served.convert(value) : value * factor + offset;
			}

			@Override
			public double value(double baseValue) {
				return served != null ? served.inverse().convert(baseValue) : (baseValue - offset) / factor;
			}
		};
	}
}
