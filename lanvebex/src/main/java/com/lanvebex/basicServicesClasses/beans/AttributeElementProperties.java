/*
 * Holds a string map created on the first addProperty, so getProperties returns null until then; a
 * repeated key replaces its value.
 */
package com.lanvebex.basicServicesClasses.beans;

import java.util.HashMap;
import java.util.Map;

public class AttributeElementProperties {

	private Map<String, String> properties;

	public Map<String, String> getProperties() {
		return properties;
	}

	public void addProperty(String key, String value) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(key, value);
	}
}
