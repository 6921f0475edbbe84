// Stand-in for the platform's BusinessObjectWithSelect: an object with the values of the selects asked.
package matrix.db;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {

	private final Map<String, List<String>> data;

	BusinessObjectWithSelect(JSONObject object, Map<String, List<String>> data) {
		super(object.getString("id"));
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

	/** The attributes of the object, with their values. */
	public BusinessObjectAttributes getAttributes(Context context) throws matrix.util.MatrixException {
		return new BusinessObjectAttributes(data().optJSONObject("attributes"));
	}
}
