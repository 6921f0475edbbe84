/*
 * Gathers shared names for mask handling: element keys, the mask name prefix, an MQL command
 * template, the property names stored on a mask and the select expressions built from them.
 */
package com.lanvebex.basicServicesClasses.masks;

public class MaskConstant {

	public enum ObjectTypeModeler {

		/**
		 * Each modeler maps to the name of its default mask type; toString gives that same name.
		 */
		IRPC("DefaultIRPC"), ER("Default");

		private final String typeModeler;

		ObjectTypeModeler(String typeModeler) {
			this.typeModeler = typeModeler;
		}

		@Override
		public String toString() {
			return this.typeModeler;
		}

		public String getDefaultMaskType() {
			return this.toString();
		}
	}

	public static final String DETAILS_ELEMENT = "details";
	public static final String GROUPS_ELEMENT = "groups";
	protected static final String PREFIX_MASK = "MASK_";

	// Generic mqls
	protected static final String REMOVE_PAGE_CMD = "del page $1";

	// Mask building properties
	protected static final String MASK_PROPERTY_ORIGINS =  "origin";
	protected static final String MASK_PROPERTY_CATEGORY = "category";
	protected static final String MASK_PROPERTY_ELEMENTTYPE = "elementtype";
	protected static final String MASK_PROPERTY_TYPE = "property[type].value";
	protected static final String MASK_CONTENT = "content";

	// Mask selects
	protected static final String MASK_PROPERTY_CATEGORY_SELECT = "property[" + MASK_PROPERTY_CATEGORY + "].value";
	/**
	 * Selects wrap the property names, so this one reads "property[elementtype].value".
	 */
	protected static final String MASK_PROPERTY_ELEMENTTYPE_SELECT = "property[" + MASK_PROPERTY_ELEMENTTYPE + "].value";
	protected static final String MASK_PROPERTY_ORIGINS_SELECT = "property["+MASK_PROPERTY_ORIGINS+"].value";
	protected static final String MASK_MODIFIED = "modified.generic";
}
