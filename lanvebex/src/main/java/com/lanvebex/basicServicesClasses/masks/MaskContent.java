/*
 * Groups a mask's elements by key, together with the options for the mask as a whole; elements can
 * be added one at a time, and the map is created on first use.
 */
package com.lanvebex.basicServicesClasses.masks;

import java.util.HashMap;
import java.util.Map;

public class MaskContent {
	private Map<String, MaskElementBase> maskElements;
	private MaskOptions maskOptions;
	
	public MaskContent(Map<String, MaskElementBase> maskElements) {
		super();
		this.maskElements = maskElements;
	}

	public Map<String, MaskElementBase> getMaskElements() {
		return maskElements;
	}

	public void setMaskElements(Map<String, MaskElementBase> maskElements) {
		this.maskElements = maskElements;
	}

	public void addMaskElement(String key, MaskElementBase maskElement) {
		this.maskElements = maskElements!=null?maskElements:new HashMap<String, MaskElementBase>();
		this.maskElements.put(key, maskElement);
	}

	public MaskOptions getMaskOptions() {
		return maskOptions;
	}

	public void setMaskOptions(MaskOptions maskOptions) {
		this.maskOptions = maskOptions;
	}

	/**
	 * Snapshots the initial values of the element stored under the given type; a type with no
	 * element does nothing.
	 */
	protected void saveInitialsValues(String elementType) {
		MaskElementBase element = getMaskElements().get(elementType);
		if (element != null)
			element.saveInitialsValues();
	}

}
