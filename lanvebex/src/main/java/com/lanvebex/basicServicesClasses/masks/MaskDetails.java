/*
 * Holds a mask's attributes by name, merges another set of details into them, and snapshots
 * initial values on request.
 */
package com.lanvebex.basicServicesClasses.masks;

import java.util.HashMap;
import java.util.Map;

public class MaskDetails extends MaskElementBase{
	private Map<String, MaskAttribute> attributes;

	
	public Map<String, MaskAttribute> getAttributes() {
		return attributes;
	}
	public void addAttribute(String key, MaskAttribute attribute) {
		this.attributes = attributes!=null?attributes:new HashMap<String, MaskAttribute>();
		this.attributes.put(key, attribute);
		
	}

	public void setAttributes(Map<String, MaskAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Merges each incoming attribute into the existing one of the same name, with the incoming
	 * values winning where set, or adds it when absent; any attribute marked removed after merging
	 * is dropped. Example: existing "Title" is mandatory and incoming "Title" has remove true; the
	 * merged flag is true, so Title leaves the map.
	 */
	public void concatMaskDetail(MaskDetails masksDetailsToAdd) {
		if (masksDetailsToAdd != null) {
			// Either attribute map may still be null; the incoming mask options replace the
			// current ones, even when null.
			this.attributes = attributes!=null?attributes:new HashMap<String, MaskAttribute>();
			if (masksDetailsToAdd.attributes != null)
			for (Map.Entry<String, MaskAttribute> newAttrPair : masksDetailsToAdd.attributes.entrySet()) {
				String name = newAttrPair.getKey();
				MaskAttribute newMaskAttr = newAttrPair.getValue();
				MaskAttribute currentMaskAttr = attributes.get(name);
				if (currentMaskAttr != null)
					currentMaskAttr.concatenateAttribute(newMaskAttr, false, false);
				else
					attributes.put(name, newMaskAttr);

				if (attributes.get(name).isRemoved())
					attributes.remove(name);
			}
			setMaskOptions(masksDetailsToAdd.getMaskOptions());
		}
	}
	@Override
	protected void saveInitialsValues() {
		if (attributes != null)
		for (MaskAttribute attr : attributes.values())
			attr.saveInitialsValues();
	}
}
