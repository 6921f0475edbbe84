// Stand-in for the platform's RelationshipWithSelect: a connection with the values of the selects asked.
package matrix.db;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {

	private final Map<String, List<String>> data;
	BusinessObjectWithSelect target;

	RelationshipWithSelect(JSONObject connection, Map<String, List<String>> data) {
		super(connection);
		this.data = data;
	}

	public String getSelectData(String select) {
		List<String> v = data.get(select);
		return v == null ? null : v.isEmpty() ? "" : v.get(0);
	}

	public StringList getSelectDataList(String select) {
		List<String> v = data.get(select);
		return v == null ? null : new StringList(v);
	}

	public Vector<String> getSelectKeys() {
		return new Vector<>(data.keySet());
	}

	/** The object at the other end of the expansion that gave this connection. */
	public BusinessObjectWithSelect getTarget() {
		return target;
	}
}
