/*
 * Holds one flag that lets the JSON comparisons in JsonServices ignore array element order.
 */
package com.lanvebex.basicServicesClasses;

public class JsonServicesOptions {


	/**
	 * False by default, so arrays are compared position by position.
	 */
	private boolean ignoreArrayOrder;
	
	public boolean isIgnoreArrayOrder() {
		return ignoreArrayOrder;
	}
	public void setIgnoreArrayOrder(boolean ignoreArrayOrder) {
		this.ignoreArrayOrder = ignoreArrayOrder;
	}

}
