package com.lanvebex.basicServicesClasses;

import java.util.List;

import matrix.db.Context;

public class ENOSettingsUtils {
	
	/**
	 * Get the derived parents of a type
	 * 
	 * @param context
	 * @param type type name
	 * @param elementType kind of element
	 * @return list of derived parents
	 */
	public static List<String> getDerivedParents(Context context, String type, ENONavUtils.ElementType elementType) {
		return ENONavUtils.getDerivedParents(context, type, elementType);
	}

}
