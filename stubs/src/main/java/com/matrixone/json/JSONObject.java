// Stand-in for the platform's JSONObject: org.json's, with contains() and reads that give this package's types.
package com.matrixone.json;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
	}

	public JSONObject(String json) {
		super(json);
	}

	JSONObject(org.json.JSONObject other) {
		super(other.toMap());
	}

	public boolean contains(String key) {
		return has(key);
	}

	@Override
	public JSONObject getJSONObject(String key) {
		org.json.JSONObject v = super.getJSONObject(key);
		return v instanceof JSONObject ? (JSONObject) v : new JSONObject(v);
	}

	@Override
	public JSONArray getJSONArray(String key) {
		org.json.JSONArray v = super.getJSONArray(key);
		return v instanceof JSONArray ? (JSONArray) v : new JSONArray(v);
	}
}
