// Stand-in for the platform's FrameworkUtil: the symbolic name (alias) of an admin object.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

public class FrameworkUtil {

	/** The symbolic name "kind_X" that names the admin object, or "" when it has none. */
	public static String getAliasForAdmin(Context context, String kind, String name, boolean cache) throws FrameworkException {
		org.json.JSONObject names = Store.get().section("symbolicNames");
		for (String alias : names.keySet()) {
			if (alias.startsWith(kind + "_") && names.getString(alias).equals(name)) {
				return alias;
			}
		}
		return "";
	}
}
