/*
 * Classifies a product reference by checking its usage attribute first and then an
 * embedded-component flag. Usage "3DPart" gives "3dpart"; failing that, a flag reading "true" in
 * any letter case gives "embeddedcomponent"; anything else gives null.
 */
package com.lanvebex.basicServicesClasses.modelersClasses;

import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Arrays;
import java.util.List;

public class VPMReference implements ImageModelerItf {

	private final String ATTR_V_USAGE = "PLMEntity.V_usage";
	private final String V_ISEC = "XCADEmbeddedCmp.V_IsEmbeddedComponent";
	private final List<String> attributes = 
			Arrays.asList(ATTR_V_USAGE,V_ISEC);
			
	@Override
	public List<String> getRequiredAttributes() {
		return attributes;
	}

	@Override
	public String getSubType(ObjectWrapperAbstract obj) {
		
		String type = null;
		List<String> usage = obj.getAttribute(ATTR_V_USAGE);
		if(usage != null && !usage.isEmpty()) {
			Object value = getValue(usage);
			// The comparison is case-sensitive, so only the exact text "3DPart" matches.
			if("3DPart".equals(value)) {
				type = "3dpart";
			}
		}
		
		// The flag is read only when usage gave no subtype, so usage takes precedence.
		if(type == null) {
			List<String> list = obj.getAttribute(V_ISEC);
			if(list != null) {
				Object value = getValue(list);
				// Starts false so that a null value leaves the subtype unset.
				Boolean ec = false;
				if(value != null) {
					ec = "true".equalsIgnoreCase(value.toString());
				}
				if(ec) {
					type = "embeddedcomponent";
				}
			}
		}
		return type;
	}
	
}
