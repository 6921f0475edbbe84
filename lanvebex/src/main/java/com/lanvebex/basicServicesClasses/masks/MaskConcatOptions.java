/*
 * Carries the switches for one mask concatenation: whether replacement is allowed, which compile
 * state applies, and whether null values are included. A new instance allows replacement, uses
 * CONCATENATION and leaves nulls out.
 */
package com.lanvebex.basicServicesClasses.masks;

public class MaskConcatOptions {
	
	boolean authorizeReplace = true;
	MaskJsonConverter.CompileState compileState = MaskJsonConverter.CompileState.CONCATENATION;
	boolean includeNull = false;

	public boolean isAuthorizeReplace() {
		return authorizeReplace;
	}

	public void setAuthorizeReplace(boolean authorizeReplace) {
		this.authorizeReplace = authorizeReplace;
	}

	public MaskJsonConverter.CompileState getCompileState() {
		return compileState;
	}

	public void setCompileState(MaskJsonConverter.CompileState state) {
		this.compileState = state;
	}

	public boolean isIncludeNull() {
		return includeNull;
	}

	public void setIncludeNull(boolean includeNull) {
		this.includeNull = includeNull;
	}



}
