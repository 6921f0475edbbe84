/*
 * Base for wrappers that carry a type string and return the values of any named attribute as a
 * string list.
 */
package com.lanvebex.basicServicesClasses.itf;

import java.util.List;

public abstract class ObjectWrapperAbstract {
	private String type;
	
	public ObjectWrapperAbstract( String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	public abstract List<String> getAttribute( String AttrName);
	

}
