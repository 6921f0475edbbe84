// Stand-in for the platform's PropertyUtil: symbolic names (type_X, attribute_X, ...) to real names.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

public class PropertyUtil {

	/** The real name of a symbolic name, or "" when the store does not know it. */
	public static String getSchemaProperty(Context context, String symbolicName) {
		return Store.get().section("symbolicNames").optString(symbolicName, "");
	}
}
