// Stand-in for the platform's unit dictionary: the Store's "magnitudes", each a map of unit name to its
// factor to the base unit (with an optional offset: base = value * factor + offset).
package com.lanvebex.knowledge_itfs;

import org.json.JSONObject;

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
		return () -> units.keySet().stream().map(u -> unit(u, units.get(u))).toArray(IKweUnit[]::new);
	}

	private static IKweUnit unit(String name, Object definition) {
		double factor = definition instanceof JSONObject ? ((JSONObject) definition).getDouble("factor") : ((Number) definition).doubleValue();
		double offset = definition instanceof JSONObject ? ((JSONObject) definition).optDouble("offset", 0) : 0;
		return new IKweUnit() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public double convert(double value) {
				return value * factor + offset;
			}

			@Override
			public double value(double baseValue) {
				return (baseValue - offset) / factor;
			}
		};
	}
}
