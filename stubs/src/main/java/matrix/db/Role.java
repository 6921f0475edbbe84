// Stand-in for the platform's Role: a role of the in-memory Store with its parents.
package matrix.db;

import org.json.JSONObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Role {

	private final String name;

	public Role(String name) {
		this.name = name;
	}

	/** The direct parents of the role, or all of them up the hierarchy. */
	public StringList getParents(Context context, boolean all) throws MatrixException {
		JSONObject role = Store.get().admin("role", name);
		if (role == null) {
			throw Store.error(1900068, "role '" + name + "' does not exist");
		}
		StringList out = new StringList(Store.values(role.opt("parents")));
		for (int i = 0; all && i < out.size(); i++) {
			JSONObject parent = Store.get().admin("role", out.get(i));
			for (String p : parent == null ? new StringList() : Store.values(parent.opt("parents"))) {
				if (!out.contains(p)) {
					out.add(p);
				}
			}
		}
		return out;
	}
}
