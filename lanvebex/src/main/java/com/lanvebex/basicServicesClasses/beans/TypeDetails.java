/*
 * Groups a type name with its modeler constant and element-type constant. Each starts null and is
 * filled only through its setter; no field is derived from another.
 */
package com.lanvebex.basicServicesClasses.beans;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.masks.MaskConstant;

public class TypeDetails {
	String type;
	MaskConstant.ObjectTypeModeler typeModeler;
	ENONavUtils.ElementType elementType;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public MaskConstant.ObjectTypeModeler getTypeModeler() {
		return typeModeler;
	}
	public void setTypeModeler(MaskConstant.ObjectTypeModeler typeModeler) {
		this.typeModeler = typeModeler;
	}
	public ENONavUtils.ElementType getElementType() {
		return elementType;
	}
	public void setElementType(ENONavUtils.ElementType elementType) {
		this.elementType = elementType;
	}
}
