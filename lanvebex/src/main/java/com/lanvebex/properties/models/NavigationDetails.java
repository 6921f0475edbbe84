package com.lanvebex.properties.models;

import java.util.List;
import java.util.Map;

/**
 * How a mask attribute navigates: its name, the direction, the relationship and type to follow,
 * whether it is multivaluated, and the rules per key.
 */
public class NavigationDetails {

	private final String name;
	/**
	 * Selects the direction in which the relationship is followed.
	 */
	private final boolean from;
	private final String relation;
	private final String type;
	private final boolean multivaluated;
	/**
	 * The map is kept by reference, so later changes by the caller show through.
	 */
	private final Map<String, List<String>> rules;

	public NavigationDetails(String name, boolean from, String relation, String type, boolean multivaluated,
			Map<String, List<String>> rules) {
		this.name = name;
		this.from = from;
		this.relation = relation;
		this.type = type;
		this.multivaluated = multivaluated;
		this.rules = rules;
	}
}
