/*
 * Base for mask elements: shared mask options, plus a hook each element uses to snapshot initial
 * values.
 */
package com.lanvebex.basicServicesClasses.masks;

public abstract class MaskElementBase {
	private MaskOptions maskOptions;

	public MaskOptions getMaskOptions() {
		return maskOptions;
	}
	public void setMaskOptions(MaskOptions maskOptions) {
		this.maskOptions = maskOptions;
	}
	
	protected abstract void saveInitialsValues();
	
}
