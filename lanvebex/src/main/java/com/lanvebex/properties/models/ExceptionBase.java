package com.lanvebex.properties.models;

/**
 * Checked exception of the services, carrying the message to report.
 */
public class ExceptionBase extends Exception {

	/**
	 * Carries only a message; no cause is chained.
	 */
	public ExceptionBase(String message) {
		super(message);
	}
}
