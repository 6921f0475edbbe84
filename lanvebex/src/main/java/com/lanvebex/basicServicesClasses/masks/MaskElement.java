/*
 * A named mask element holding an ordered list of attributes, which may contain repeats, each
 * built from JSON or added as given.
 */
package com.lanvebex.basicServicesClasses.masks;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MaskElement extends MaskElementBase{

	private String name;
	private List<MaskAttribute> attributes;
	
	public MaskElement(String name) {
		super();
		this.name = name;
		attributes = new ArrayList<MaskAttribute>();
	}

	public String getName() {
		return name;
	}

	public List<MaskAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<MaskAttribute> attributes) {
		this.attributes = attributes;
	}


	
	/**
	 * Builds the attribute with no base name, so it takes its name from the JSON "name" key.
	 */
	public void addAttributes(JsonObject attributeJSON) {
		addAttributes(new MaskAttribute(attributeJSON));
	}
	public void addAttributes(MaskAttribute attribute) {
		attributes.add(attribute);
	}
	
	@Override
	protected void saveInitialsValues() {
		for ( MaskAttribute attr: attributes) {
			attr.saveInitialsValues();
		}
	} 
	

}
