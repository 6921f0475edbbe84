// Stand-in for the platform's BusinessObjectAttributes: the attributes of one object.
package matrix.db;

import org.json.JSONObject;

public class BusinessObjectAttributes {

	private final AttributeList attributes = new AttributeList();

	BusinessObjectAttributes(JSONObject values) {
		if (values != null) {
			for (String name : values.keySet()) {
				attributes.add(new Attribute(name, String.join(",", Store.values(values.get(name)))));
			}
		}
	}

	public AttributeList getAttributes() {
		return attributes;
	}
}
