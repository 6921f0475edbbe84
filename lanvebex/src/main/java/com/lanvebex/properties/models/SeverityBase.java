package com.lanvebex.properties.models;

/**
 * Severity of a notification, as Severity of the collaborative package.
 */
public enum SeverityBase {

	ERROR, WARNING, INFORMATION;

	/**
	 * Returns the constant name, e.g. "WARNING". CollabNotification maps Severity values through
	 * valueOf, so the names must match.
	 */
	public String value() {
		return name();
	}
}
