package com.lanvebex.basicServicesClasses.itf;

import java.util.ArrayList;
import java.util.List;

public interface ImageModelerItf {
	
	List<String> getRequiredAttributes();
	String getSubType( ObjectWrapperAbstract propertiesWrapper);
	
	/**
	 * 
	 * @return the required select to compute the creation of the subType 
	 */
	default List<String> getRequiredSelect() {
		List<String> result = new ArrayList<String>();
		// Each attribute name becomes an "attribute[name].value" select, in the same order as
		// getRequiredAttributes; for example "Weight" gives "attribute[Weight].value".
		getRequiredAttributes().forEach( e -> result.add("attribute["+e+"].value") );
		return result; 
	}
	
	/**
	 * 
	 * @param attributeValues
	 *            the list value of an attribut
	 * @return the first value of the list
	 */
	default String getValue( List<String> attributeValues) {
		String result = null;
		// A null or empty list gives null rather than throwing; later values of a multi-valued
		// attribute are ignored.
		if ( attributeValues!=null && attributeValues.size()>0)
			result = attributeValues.get(0);
		return result;
	}

}
