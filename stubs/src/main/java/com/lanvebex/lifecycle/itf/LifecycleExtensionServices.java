// Stand-in for the platform's lifecycle completion services: for scope "Share", an id is valid when its
// object (or connection) exists and passes the user's access check; the result is "success" (all valid),
// "failure" (none) or "partial".
package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;


import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.db.Store;

public class LifecycleExtensionServices {

	private static final String INITIAL = "initial";
	private static final String VALID = "valid";
	private static final String NOT_VALID = "notValid";

	public static LifecycleExtensionServices getInstance() {
		return new LifecycleExtensionServices();
	}

	public Hashtable packInitialCompletionTable(ArrayList ids, Object options, boolean unique, CompletionObject completion) {
		Hashtable<String, String> table = new Hashtable<>();
		for (Object id : ids) {
			table.put(String.valueOf(id), INITIAL);
		}
		return table;
	}

	public JSONObject callPreprocessing(Context context, String scope, boolean withCommit, CompletionObject completion)
			throws Exception {
		if (!"Share".equals(scope)) {
			throw new IllegalArgumentException("Unknown completion scope " + scope);
		}
		int valid = 0;
		for (Map.Entry<String, String> e : completion.completionTable.entrySet()) {
			org.json.JSONObject element = Store.get().object(e.getKey());
			element = element != null ? element : Store.get().connection(e.getKey());
			boolean ok = element != null && Store.get().hasAccess(element, context.getUser());
			e.setValue(ok ? VALID : NOT_VALID);
			valid += ok ? 1 : 0;
		}
		JSONObject result = new JSONObject();
		result.put("result", valid == completion.completionTable.size() ? "success" : valid == 0 ? "failure" : "partial");
		return result;
	}

	public ArrayList unpackValidCompletionTable(Hashtable table, CompletionObject completion) {
		return unpack(table, VALID);
	}

	public ArrayList unpackNotValidCompletionTable(Hashtable table, CompletionObject completion) {
		return unpack(table, NOT_VALID);
	}

	private static ArrayList unpack(Hashtable<String, String> table, String state) {
		ArrayList<String> out = new ArrayList<>();
		for (Map.Entry<String, String> e : table.entrySet()) {
			if (state.equals(e.getValue())) {
				out.add(e.getKey());
			}
		}
		return out;
	}
}
