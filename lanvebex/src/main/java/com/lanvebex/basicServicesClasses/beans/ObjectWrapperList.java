/*
 * Serves attribute values from a map of select results keyed by attribute name.
 */
package com.lanvebex.basicServicesClasses.beans;

import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class ObjectWrapperList extends ObjectWrapperAbstract {

	Map<String, StringList> attrs;	
	public ObjectWrapperList(String type, Map<String, StringList> attrs) {
		super(type);
		this.attrs = attrs;
	}

	/**
	 * Looks up the name as given, then as "attribute[name].value"; for "Weight" it tries "Weight"
	 * then "attribute[Weight].value", and returns null when neither is present.
	 */
	@Override
	public List<String> getAttribute(String name) {
		List<String> ret = attrs.get(name);
		if(ret == null) {
			ret = attrs.get("attribute["+name+"].value");
		}
		return ret;
	}
}
