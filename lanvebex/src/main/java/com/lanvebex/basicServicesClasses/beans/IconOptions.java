/*
 * Holds icon lookup options. includeSubtype starts true and mandatoryModelers stays null until
 * set; the given collection is stored by reference, not copied.
 */
package com.lanvebex.basicServicesClasses.beans;

import java.util.Collection;

public class IconOptions {
	
	boolean includeSubtype = true;
	Collection<String> mandatoryModelers;
	
	public boolean isIncludeSubtype() {
		return includeSubtype;
	}
	public void setIncludeSubtype(boolean includeSubtype) {
		this.includeSubtype = includeSubtype;
	}
	public Collection<String> getMandatoryModelers() {
		return mandatoryModelers;
	}
	public void setMandatoryModelers(Collection<String> mandatoryModelers) {
		this.mandatoryModelers = mandatoryModelers;
	}
}
