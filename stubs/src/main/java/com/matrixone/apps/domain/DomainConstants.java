// Stand-in for the platform's DomainConstants: the names this project reads.
package com.matrixone.apps.domain;

public class DomainConstants {

	public static final String SELECT_TYPE = "type";
	public static final String ATTRIBUTE_TITLE = "Title";
}
