// Stand-in for the platform's SecurityContext: a security context "Role.Organization.Project" held by
// the context user.
package com.matrixone.vplm.posbusinessmodel;

import org.json.JSONObject;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.db.Store;

public class SecurityContext extends DomainObject {

	private final String[] parts;

	private SecurityContext(String name) {
		super(name);
		String[] p = name.split("\\.");
		parts = new String[] { p[0], String.join(".", java.util.Arrays.copyOfRange(p, 1, Math.max(1, p.length - 1))), p[p.length - 1] };
	}

	public static DomainObject getSecurityContext(Context context, String scopedRole) throws FrameworkException {
		String name = scopedRole.replaceFirst("^ctx::", "");
		JSONObject person = Store.get().admin("person", context.getUser());
		if (person == null || person.optJSONArray("roles") == null || !person.getJSONArray("roles").toList().contains("ctx::" + name)) {
			throw new FrameworkException(Store.error(1500071, "security context '" + name + "' is not assigned to " + context.getUser()));
		}
		return new SecurityContext(name);
	}

	public String getRoleName(Context context) throws FrameworkException {
		return parts[0];
	}

	public String getOrganizationName(Context context) throws FrameworkException {
		return parts[1];
	}

	public String getProjectName(Context context) throws FrameworkException {
		return parts[2];
	}
}
