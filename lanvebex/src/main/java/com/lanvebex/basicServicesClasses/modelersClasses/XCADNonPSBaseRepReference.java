/*
 * Classifies a non-product-structure CAD representation by its object-type attribute, returning
 * that value lower-cased, or null when the list is null or its value is missing or empty.
 */
package com.lanvebex.basicServicesClasses.modelersClasses;

import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Arrays;
import java.util.List;

public class XCADNonPSBaseRepReference implements ImageModelerItf {

	private static final String ATTR_V_CADOBJECTTYPE = "XCADNonPSBaseRepReference.V_CADObjectType";
	private final List<String> attributes = Arrays.asList(ATTR_V_CADOBJECTTYPE);
	
	@Override
	public List<String> getRequiredAttributes() {
		return attributes;
	}

	@Override
	public String getSubType(ObjectWrapperAbstract obj) {
		String type = null;
		List<String> nonPSCadtype = obj.getAttribute(ATTR_V_CADOBJECTTYPE);
		if(nonPSCadtype != null) {
			String value = getValue(nonPSCadtype);
			// Empty text counts as no subtype, so callers never receive an empty string from here.
			if(value != null && !value.isEmpty()) {
				type = value.toLowerCase();
			}
		}
		return type;
	}

}
