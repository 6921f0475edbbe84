// Stand-in for the platform's MQLCommand: runs the MQL commands this project builds on the in-memory
// Store and prints their output in the layouts the callers parse. A failure sets getError() to
// "Error: #<code>: <message>"; getError() is "" on success.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class MQLCommand {

	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, String command, List<String> args) throws MatrixException {
		result = "";
		error = "";
		try {
			result = run(context, words(command, args));
			return true;
		} catch (MatrixException e) {
			error = e.getMessage();
			return false;
		} catch (RuntimeException e) {
			error = "Error: #1900068: " + command + " failed: " + e.getMessage();
			return false;
		}
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	/** Runs "print type|rel|package $1" for one name and returns each select with its value. */
	public static Map<String, String> execWithBind(Context context, String command, StringList names, StringList selects)
			throws MatrixException {
		List<String> w = words(command, names);
		JSONObject e = Store.get().admin(w.get(1), w.get(2));
		if (e == null) {
			throw Store.error(1900068, w.get(1) + " '" + w.get(2) + "' does not exist");
		}
		Map<String, String> out = new LinkedHashMap<>();
		for (String s : selects) {
			List<String> v = Store.get().select(w.get(1), e, s, context);
			out.put(s, v.isEmpty() ? null : String.join(",", v));
		}
		return out;
	}

	/** Splits a command into words (quotes and brackets kept together) and puts each $n argument in. */
	static List<String> words(String command, List<String> args) {
		List<String> out = new ArrayList<>();
		for (String t : Store.lex(command.trim().replaceAll(";\\s*$", ""))) {
			if (t.matches("\\$\\d+")) {
				out.add(args.get(Integer.parseInt(t.substring(1)) - 1));
			} else {
				out.add(Store.unquote(t));
			}
		}
		return out;
	}

	private static String run(Context ctx, List<String> w) throws MatrixException {
		Store store = Store.get();
		String verb = w.get(0).toLowerCase();
		if (verb.equals("temp") || verb.equals("query")) {
			return query(ctx, w);
		}
		if (w.size() < 3) {
			throw Store.error(1500029, "syntax error: " + String.join(" ", w));
		}
		String kind = w.get(1).toLowerCase();
		String name = w.get(2);
		// Only list, print, mod/modify, add and del/delete are handled here, besides the temp
		// query and query connection forms above; any other MQL verb, such as expand, gives a
		// syntax error in this stub, while MQL runs it.
		switch (verb) {
		case "list":
			return list(ctx, kind, name, w.subList(3, w.size()));
		case "print":
			if (kind.equals("system") && w.get(2).equals("inivar")) {
				return store.section("inivars").optString(w.get(3), "");
			}
			if (kind.equals("bus")) {
				JSONObject o = store.object(name);
				if (o == null) {
					throw Store.error(1500061, "business object '" + name + "' does not exist");
				}
				return print(ctx, "bus", o, "business object  " + o.optString("type") + " " + o.optString("name") + " "
						+ o.optString("revision"), w.subList(3, w.size()));
			}
			JSONObject e = store.admin(kind, name);
			if (e == null) {
				throw Store.error(1900068, kind + " '" + name + "' does not exist");
			}
			return print(ctx, kind, e, kind + " " + name, w.subList(3, w.size()));
		case "mod":
		case "modify":
		case "add":
			return modify(verb, kind, name, w.subList(3, w.size()));
		case "del":
		case "delete":
			if (store.admins(kind).remove(name) == null) {
				throw Store.error(1900068, kind + " '" + name + "' does not exist");
			}
			return "";
		default:
			throw Store.error(1500029, "syntax error: " + String.join(" ", w));
		}
	}

	/** Selects, output kind ("json", "dump" with its separator, or text) of the words after the name. */
	private static String output(Context ctx, String kind, JSONObject e, String header, List<String> selects, String mode,
			String sep) {
		Store store = Store.get();
		if (mode.equals("json")) {
			JSONObject data = new JSONObject();
			for (String s : selects) {
				List<String> v = store.select(kind, e, s, ctx);
				if (!v.isEmpty()) {
					data.put(s, v.size() == 1 ? v.get(0) : new JSONArray(v));
				}
			}
			return new JSONObject().put("selectdata", data).toString();
		}
		StringBuilder b = new StringBuilder();
		if (mode.equals("dump")) {
			List<String> all = new ArrayList<>();
			for (String s : selects) {
				all.addAll(store.select(kind, e, s, ctx));
			}
			return String.join(sep, all);
		}
		b.append(header);
		for (String s : selects) {
			for (String v : store.select(kind, e, s, ctx)) {
				b.append("\n    ").append(s).append(" = ").append(v);
			}
		}
		return b.toString();
	}

	private static String print(Context ctx, String kind, JSONObject e, String header, List<String> rest) {
		String[] mode = mode(rest);
		return output(ctx, kind, e, header, selects(rest), mode[0], mode[1]);
	}

	/** The words after "select", up to "dump", "json" or "where". */
	private static List<String> selects(List<String> rest) {
		List<String> out = new ArrayList<>();
		int i = rest.indexOf("select");
		for (i = i < 0 ? rest.size() : i + 1; i < rest.size(); i++) {
			String s = rest.get(i);
			if (s.equals("dump") || s.equals("json") || s.equals("where")) {
				break;
			}
			if (!s.isEmpty()) {
				out.add(s);
			}
		}
		return out;
	}

	private static String[] mode(List<String> rest) {
		int d = rest.indexOf("dump");
		if (rest.contains("json")) {
			return new String[] { "json", "" };
		}
		if (d >= 0) {
			return new String[] { "dump", d + 1 < rest.size() ? rest.get(d + 1) : "," };
		}
		return new String[] { "text", "" };
	}

	private static String list(Context ctx, String kind, String patterns, List<String> rest) {
		List<String> lines = new ArrayList<>();
		List<String> selects = selects(rest);
		String[] mode = mode(rest);
		for (JSONObject e : Store.get().admins(kind).values()) {
			if (Store.matches(patterns, e.getString("name"))) {
				lines.add(selects.isEmpty() ? e.getString("name")
						: output(ctx, kind, e, kind + " " + e.getString("name"), selects, mode[0], mode[1]));
			}
		}
		return String.join("\n", lines);
	}

	private static String query(Context ctx, List<String> w) throws MatrixException {
		Store store = Store.get();
		boolean bus = w.get(0).equalsIgnoreCase("temp");
		List<String> rest = w.subList(bus ? 3 : 2, w.size());
		String where = null;
		int i = rest.indexOf("where");
		if (i >= 0) {
			where = rest.get(i + 1);
		}
		List<String> selects = selects(rest);
		String[] mode = mode(rest);
		List<JSONObject> found = new ArrayList<>();
		if (bus) {
			// Words other than where, select, dump and json, such as limit or vault, are ignored
			// here, so every match is returned, while MQL applies them.
			found = store.query(rest.get(0), rest.size() > 1 ? rest.get(1) : "*", rest.size() > 2 ? rest.get(2) : "*", where, ctx);
		} else {
			String types = rest.get(rest.indexOf("type") + 1);
			for (JSONObject c : store.connections.values()) {
				if (store.typeMatches(types, c.optString("type")) && store.where("rel-instance", c, where, ctx)) {
					found.add(c);
				}
			}
		}
		String kind = bus ? "bus" : "rel-instance";
		if (mode[0].equals("json")) {
			JSONArray array = new JSONArray();
			for (JSONObject e : found) {
				array.put(new JSONObject(output(ctx, kind, e, "", selects, "json", "")));
			}
			return array.toString();
		}
		List<String> lines = new ArrayList<>();
		for (JSONObject e : found) {
			String header = bus ? "business object  " + e.optString("type") + " " + e.optString("name") + " " + e.optString("revision")
					: "connection " + e.optString("type") + " " + e.optString("id");
			lines.add(mode[0].equals("dump") ? String.join(mode[1], Arrays.asList(e.optString("type"), e.optString("name"),
					e.optString("revision"), output(ctx, kind, e, "", selects, "dump", mode[1])))
					: output(ctx, kind, e, header, selects, "text", ""));
		}
		return String.join("\n", lines);
	}

	private static String modify(String verb, String kind, String name, List<String> rest) throws MatrixException {
		Store store = Store.get();
		JSONObject e = store.admin(kind, name);
		if (verb.equals("add")) {
			if (e != null) {
				throw Store.error(1900069, kind + " '" + name + "' already exists");
			}
			e = new JSONObject().put("name", name);
			store.admins(kind).put(name, e);
		} else if (e == null) {
			throw Store.error(1900068, kind + " '" + name + "' does not exist");
		}
		// The words after the name are stored on the element as keyword/value pairs without any
		// check of the keyword, while MQL rejects a clause it does not know.
		for (int i = 0; i + 1 < rest.size(); i += 2) {
			String key = rest.get(i);
			if (key.equals("property")) {
				JSONObject props = e.optJSONObject("properties");
				if (props == null) {
					props = new JSONObject();
					e.put("properties", props);
				}
				String value = i + 3 < rest.size() && rest.get(i + 2).equals("value") ? rest.get(i + 3) : "";
				props.put(rest.get(i + 1), value);
				i += 2;
			} else {
				e.put(key, rest.get(i + 1));
			}
		}
		e.put("modified", System.currentTimeMillis());
		return "";
	}
}
