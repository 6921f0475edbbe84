// Stand-in for the platform's PersonUtil: role assignments of the context user.
package com.matrixone.apps.domain.util;

import org.json.JSONObject;

import matrix.db.Context;
import matrix.db.Store;

public class PersonUtil {

	/** True when the user holds the role (symbolic or real name), directly or in a security context. */
	public static boolean hasAnyAssignment(Context context, String role) throws FrameworkException {
		String name = role.startsWith("role_") ? PropertyUtil.getSchemaProperty(context, role) : role;
		JSONObject person = Store.get().admin("person", context.getUser());
		if (person == null || name.isEmpty()) {
			return false;
		}
		for (Object r : person.optJSONArray("roles") == null ? new org.json.JSONArray() : person.getJSONArray("roles")) {
			String held = r.toString().replaceFirst("^ctx::", "");
			if (held.equals(name) || held.startsWith(name + ".")) {
				return true;
			}
		}
		return false;
	}
}
