/*
 * Classifies a system model object by its content-type attribute, returning that value lower-cased
 * or null when it is absent or empty. Its select list wraps each required attribute as an
 * attribute value expression and appends the content URL and branch keys, which getSubType itself
 * does not read.
 */
package com.lanvebex.basicServicesClasses.modelersClasses;

import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemModel implements ImageModelerItf {

	private final String ATTR_SYSTEMCONTENTTYPE = "SystemModel.SystemContentType";
	private final String CONTENTURL = "contenturl";
	private final String BRANCH_UUID = "branch.uuid";
	private final String BRANCH_NAME = "branch.name";
	
	private final List<String> attributes = 
	Arrays.asList(ATTR_SYSTEMCONTENTTYPE);
	
	@Override
	public List<String> getRequiredAttributes() {
		return attributes;
	}

	@Override
	public List<String> getRequiredSelect() {
		// A fresh list is built on every call, so the fixed-size shared attributes list is never
		// changed.
		List<String> select = new ArrayList<>();
		// For example SystemModel.SystemContentType becomes
		// attribute[SystemModel.SystemContentType].value.
		getRequiredAttributes().forEach(a -> select.add("attribute[" + a + "].value"));
		select.add(CONTENTURL);
		select.add(BRANCH_UUID);
		select.add(BRANCH_NAME);
		return select;	
	}

	@Override
	public String getSubType(ObjectWrapperAbstract obj) {
		String type = null;
		List<String> systemmodeltype= obj.getAttribute(ATTR_SYSTEMCONTENTTYPE);
		if(systemmodeltype != null) {
			String value = getValue(systemmodeltype);
			// An empty value is treated like a missing one and gives null.
			if(value != null && !value.isEmpty()) {
				type = value.toLowerCase();
			}
		}
		return type;
	}

}
