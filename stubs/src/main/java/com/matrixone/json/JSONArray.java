// Stand-in for the platform's JSONArray: org.json's, with reads that give this package's types.
package com.matrixone.json;

public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
	}

	JSONArray(org.json.JSONArray other) {
		super(other.toList());
	}

	@Override
	public JSONObject getJSONObject(int index) {
		org.json.JSONObject v = super.getJSONObject(index);
		return v instanceof JSONObject ? (JSONObject) v : new JSONObject(v);
	}
}
