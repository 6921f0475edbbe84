/*
 * Classifies a CAD model representation by its file-type attribute, returning the value
 * lower-cased, or null when the list or its value is missing or empty.
 */
package com.lanvebex.basicServicesClasses.modelersClasses;

import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Arrays;
import java.util.List;

public class XCADModelRepReference implements ImageModelerItf {

	private static final String ATTR_V_CADFILETYPE = "XCADModelRepReference.V_CADFileType";
	private final List<String> attributes = Arrays.asList(ATTR_V_CADFILETYPE);
	
	@Override
	public List<String> getRequiredAttributes() {
		return attributes;
	}

	@Override
	public String getSubType(ObjectWrapperAbstract obj) {
		String type = null;
		List<String> cadtype = obj.getAttribute(ATTR_V_CADFILETYPE);
		if(cadtype != null) {
			String value = getValue(cadtype);
			// For example a value of "SLDPRT" gives "sldprt"; an empty string gives null.
			if(value != null && !value.isEmpty()) {
				type = value.toLowerCase();
			}
		}
		return type;
	}

}
