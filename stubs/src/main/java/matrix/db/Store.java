// Stand-in for the platform's database: one in-memory store per JVM, filled from a JSON data file
// (system property or environment variable STUB_DATA) or from a test's own JSON text through load().
// Every answer is computed from what it holds: selects, where clauses and the MQL commands the code runs.
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import matrix.util.MatrixException;

public final class Store {

	/** Admin kinds as the MQL commands name them, to the key of the data file. */
	static final Map<String, String> ADMIN_KINDS = new LinkedHashMap<>();
	static {
		ADMIN_KINDS.put("type", "types");
		ADMIN_KINDS.put("rel", "relationships");
		ADMIN_KINDS.put("relationship", "relationships");
		ADMIN_KINDS.put("interface", "interfaces");
		ADMIN_KINDS.put("attribute", "attributes");
		ADMIN_KINDS.put("package", "packages");
		ADMIN_KINDS.put("expr", "expressions");
		ADMIN_KINDS.put("expression", "expressions");
		ADMIN_KINDS.put("page", "pages");
		ADMIN_KINDS.put("role", "roles");
		ADMIN_KINDS.put("person", "persons");
		ADMIN_KINDS.put("user", "persons");
		ADMIN_KINDS.put("vault", "vaults");
		ADMIN_KINDS.put("policy", "policies");
	}

	private static Store instance;

	final Map<String, Map<String, JSONObject>> admin = new LinkedHashMap<>();
	final Map<String, JSONObject> objects = new LinkedHashMap<>();
	final Map<String, JSONObject> connections = new LinkedHashMap<>();
	JSONObject root = new JSONObject();
	private int nextId = 1;

	/** The store of this JVM, loaded at first use from the data file named by STUB_DATA, if any. */
	public static synchronized Store get() {
		if (instance == null) {
			instance = new Store();
			String file = System.getProperty("STUB_DATA", System.getenv("STUB_DATA"));
			if (file != null && !file.isEmpty()) {
				try {
					instance.fill(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read data file " + file, e);
				}
			}
		}
		return instance;
	}

	/** Replaces the whole store with the data of a JSON text. */
	public static synchronized Store load(String json) {
		instance = new Store();
		instance.fill(json);
		return instance;
	}

	private void fill(String json) {
		root = new JSONObject(json);
		for (String kind : new LinkedHashSet<>(ADMIN_KINDS.values())) {
			Map<String, JSONObject> byName = admin.computeIfAbsent(kind, k -> new LinkedHashMap<>());
			JSONArray list = root.optJSONArray(kind);
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				byName.put(o.getString("name"), o);
			}
		}
		JSONArray list = root.optJSONArray("objects");
		for (int i = 0; list != null && i < list.length(); i++) {
			addObject(list.getJSONObject(i));
		}
		list = root.optJSONArray("connections");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			if (!c.has("id")) {
				c.put("id", "rel" + (nextId++));
			}
			if (!c.has("physicalid")) {
				c.put("physicalid", c.getString("id"));
			}
			connections.put(c.getString("id"), c);
		}
	}

	private void addObject(JSONObject o) {
		if (!o.has("id")) {
			o.put("id", "obj" + (nextId++));
		}
		if (!o.has("physicalid")) {
			o.put("physicalid", o.getString("id"));
		}
		objects.put(o.getString("id"), o);
	}

	// ----------------------------------------------------------------- lookups

	public Map<String, JSONObject> admins(String kind) {
		return admin.computeIfAbsent(ADMIN_KINDS.getOrDefault(kind, kind), k -> new LinkedHashMap<>());
	}

	public JSONObject admin(String kind, String name) {
		return name == null ? null : admins(kind).get(name);
	}

	/** An object by id or physical id. */
	public JSONObject object(String id) {
		return byId(objects, id);
	}

	/** A connection by id or physical id. */
	public JSONObject connection(String id) {
		return byId(connections, id);
	}

	private static JSONObject byId(Map<String, JSONObject> elements, String id) {
		if (id == null) {
			return null;
		}
		JSONObject o = elements.get(id);
		if (o == null) {
			for (JSONObject c : elements.values()) {
				if (id.equals(c.optString("physicalid"))) {
					return c;
				}
			}
		}
		return o;
	}

	public String serverVersion() {
		return root.optString("serverVersion", "");
	}

	public JSONObject section(String key) {
		JSONObject s = root.optJSONObject(key);
		if (s == null) {
			s = new JSONObject();
			root.put(key, s);
		}
		return s;
	}

	/** Chain of an admin type from itself up to its root, following "derived". */
	public List<String> ancestors(String kind, String name) {
		List<String> chain = new ArrayList<>();
		JSONObject t = admin(kind, name);
		while (t != null && !chain.contains(t.getString("name"))) {
			chain.add(t.getString("name"));
			t = admin(kind, t.optString("derived", null));
		}
		return chain;
	}

	/** True when type derives from (or is) parent, among types, relationships or interfaces. */
	public boolean isKindOf(String type, String parent) {
		for (String kind : new String[] { "type", "rel", "interface" }) {
			if (ancestors(kind, type).contains(parent)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAccess(JSONObject element, String user) {
		JSONArray denied = element.optJSONArray("denied");
		return denied == null || !denied.toList().contains(user);
	}

	/** Pattern of MQL names: comma list, '*' wildcard. */
	public static boolean matches(String patterns, String value) {
		if (patterns == null || patterns.isEmpty()) {
			return true;
		}
		for (String p : patterns.split(",")) {
			p = p.trim();
			if (p.equals("*") || p.equals(value) || (p.contains("*")
					&& Pattern.matches(Arrays.stream(p.split("\\*", -1)).map(Pattern::quote)
							.reduce((a, b) -> a + ".*" + b).orElse(""), value))) {
				return true;
			}
		}
		return false;
	}

	/** True when the type of an object or connection is one of the type patterns or derives from one. */
	public boolean typeMatches(String patterns, String type) {
		if (matches(patterns, type)) {
			return true;
		}
		for (String p : patterns.split(",")) {
			if (isKindOf(type, p.trim())) {
				return true;
			}
		}
		return false;
	}

	// ----------------------------------------------------------------- selects

	/** Values of a select on an object ("bus"), a connection ("rel") or an admin object of a kind. */
	public List<String> select(String kind, JSONObject e, String select, Context ctx) {
		List<String> out = new ArrayList<>();
		if (e == null) {
			return out;
		}
		select = select.trim();
		boolean isBus = "bus".equals(kind);
		boolean isRel = "rel-instance".equals(kind);
		if (isBus || isRel) {
			if (select.startsWith("branch.") || select.equals("branch")) {
				JSONObject target = isBus ? object(e.optString("branch", null)) : null;
				if (select.equals("branch")) {
					return target == null ? out : one(target.getString("id"));
				}
				return select("bus", target, select.substring("branch.".length()), ctx);
			}
			if (select.startsWith("from.") || select.startsWith("to.")) {
				if (isRel) {
					int dot = select.indexOf('.');
					return select("bus", object(e.optString(select.substring(0, dot))), select.substring(dot + 1), ctx);
				}
				String end = select.startsWith("from.") ? "to" : "from";
				int dot = select.indexOf('.');
				for (JSONObject c : connections.values()) {
					if (e.getString("id").equals(c.optString(end))) {
						out.addAll(select("rel-instance", c, select.substring(dot + 1), ctx));
					}
				}
				return out;
			}
			if (select.startsWith("attribute[")) {
				String name = inside(select);
				JSONObject attrs = e.optJSONObject("attributes");
				if (attrs != null && attrs.has(name)) {
					return values(attrs.get(name));
				}
				return out;
			}
			if (select.startsWith("type.kindof[")) {
				return one(bool(typeMatches(inside(select), e.optString("type"))));
			}
			if (select.startsWith("type.")) {
				return select("type", admin(isBus ? "type" : "rel", e.optString("type")), select.substring(5), ctx);
			}
			// The access named in the brackets is ignored here: the result is TRUE unless the user
			// is in the element's "denied" list, while the platform answers for the named access.
			if (select.startsWith("current.access[")) {
				return one(bool(hasAccess(e, ctx == null ? null : ctx.getUser())));
			}
			if ((select.startsWith("organization.") || select.startsWith("project.")) && select.contains("property[")) {
				String owner = select.substring(0, select.indexOf('.'));
				JSONObject holder = section(owner.equals("project") ? "projects" : "organizations")
						.optJSONObject(e.optString(owner));
				return holder == null ? out : values(holder.opt(inside(select.substring(owner.length() + 1))));
			}
			if (select.equals("format.file.name")) {
				return values(e.opt("files"));
			}
			if (select.equals("locked") || select.equals("reserved") || select.equals("contentreserved")) {
				return one(bool(e.optBoolean(select.equals("contentreserved") ? "reserved" : select)));
			}
			if (select.equals("reservedby") || select.equals("contentreservedby")) {
				return values(e.opt("reservedby"));
			}
			if (select.equals("exists")) {
				return one("TRUE");
			}
			if (isRel && select.equals("name")) { // a connection's name is its relationship type
				return one(e.optString("type"));
			}
			return values(e.opt(select));
		}
		// admin objects and pages
		if (select.equals("derived") || select.startsWith("derived.")) {
			JSONObject parent = admin(kind, e.optString("derived", null));
			if (select.equals("derived")) {
				return parent == null ? out : one(parent.getString("name"));
			}
			return select(kind, parent, select.substring("derived.".length()), ctx);
		}
		if (select.startsWith("derivative[")) {
			return one(bool(ancestors(kind, inside(select)).contains(e.getString("name"))
					&& !inside(select).equals(e.getString("name"))));
		}
		if (select.equals("derivative")) {
			for (JSONObject t : admins(kind).values()) {
				String n = t.getString("name");
				if (!n.equals(e.getString("name")) && ancestors(kind, n).contains(e.getString("name"))) {
					out.add(n);
				}
			}
			return out;
		}
		if (select.startsWith("property[")) {
			JSONObject props = e.optJSONObject("properties");
			return props == null ? out : values(props.opt(inside(select)));
		}
		if (select.equals("modified.generic") || select.equals("modified")) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z");
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return one(f.format(new Date(e.optLong("modified", 0))));
		}
		if (select.equals("custom") && e.has("custom")) {
			return one(e.getString("custom"));
		}
		if (select.equals("id") && !e.has("id")) {
			return one(kind + "." + e.getString("name"));
		}
		if (select.equals("parents")) {
			return values(e.opt("parents"));
		}
		return values(e.opt(select));
	}

	static String inside(String select) {
		int a = select.indexOf('[');
		int b = select.lastIndexOf(']');
		return select.substring(a + 1, b);
	}

	static List<String> one(String v) {
		List<String> l = new ArrayList<>();
		l.add(v);
		return l;
	}

	static String bool(boolean b) {
		return b ? "TRUE" : "FALSE";
	}

	static List<String> values(Object v) {
		List<String> out = new ArrayList<>();
		if (v == null || v == JSONObject.NULL) {
			return out;
		}
		if (v instanceof JSONArray) {
			for (Object o : (JSONArray) v) {
				out.add(String.valueOf(o));
			}
		} else if (v instanceof Boolean) {
			out.add(bool((Boolean) v));
		} else if (v instanceof JSONObject && ((JSONObject) v).has("value")) {
			out.add(String.valueOf(((JSONObject) v).get("value")));
		} else {
			out.add(String.valueOf(v));
		}
		return out;
	}

	// ----------------------------------------------------------------- where clauses

	/** Evaluates a where clause on an object or connection. */
	public boolean where(String kind, JSONObject e, String where, Context ctx) {
		if (where == null || where.trim().isEmpty()) {
			return true;
		}
		List<String> tokens = lex(where);
		int[] pos = { 0 };
		return or(kind, e, tokens, pos, ctx);
	}

	private boolean or(String kind, JSONObject e, List<String> t, int[] pos, Context ctx) {
		boolean v = and(kind, e, t, pos, ctx);
		while (pos[0] < t.size() && (t.get(pos[0]).equals("||") || t.get(pos[0]).equalsIgnoreCase("or"))) {
			pos[0]++;
			v = and(kind, e, t, pos, ctx) | v;
		}
		return v;
	}

	private boolean and(String kind, JSONObject e, List<String> t, int[] pos, Context ctx) {
		boolean v = term(kind, e, t, pos, ctx);
		while (pos[0] < t.size() && (t.get(pos[0]).equals("&&") || t.get(pos[0]).equalsIgnoreCase("and"))) {
			pos[0]++;
			v = term(kind, e, t, pos, ctx) & v;
		}
		return v;
	}

	private boolean term(String kind, JSONObject e, List<String> t, int[] pos, Context ctx) {
		String left = t.get(pos[0]++);
		if (left.equals("(")) {
			boolean v = or(kind, e, t, pos, ctx);
			pos[0]++; // ")"
			return v;
		}
		if (left.equals("!")) {
			return !term(kind, e, t, pos, ctx);
		}
		List<String> values = select(kind, e, unquote(left), ctx);
		if (pos[0] >= t.size() || t.get(pos[0]).equals(")") || t.get(pos[0]).equals("||") || t.get(pos[0]).equals("&&")) {
			return values.contains("TRUE");
		}
		String op = t.get(pos[0]++);
		String right = unquote(t.get(pos[0]++));
		switch (op.toLowerCase()) {
		case "==":
		case "eq":
			return values.contains(right) || (values.isEmpty() && right.isEmpty());
		case "!=":
		case "ne":
			return !values.contains(right) && !(values.isEmpty() && right.isEmpty());
		case "~~":
		case "match":
		case "~=":
			return values.stream().anyMatch(v -> matchesIgnoreCase(right, v));
		case "matchlist":
			String sep = unquote(t.get(pos[0]++));
			List<String> list = Arrays.asList(right.split(Pattern.quote(sep)));
			return values.stream().anyMatch(list::contains);
		default:
			throw new IllegalArgumentException("Unknown operator " + op);
		}
	}

	private static boolean matchesIgnoreCase(String pattern, String value) {
		return matches(pattern.toLowerCase().replace('?', '*'), value.toLowerCase());
	}

	static String unquote(String s) {
		if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/** Splits a where clause or command into tokens: quoted strings, operators, selects with brackets. */
	static List<String> lex(String s) {
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				int j = s.indexOf(c, i + 1);
				j = j < 0 ? s.length() - 1 : j;
				out.add(s.substring(i, j + 1));
				i = j + 1;
			} else if (s.startsWith("||", i) || s.startsWith("&&", i) || s.startsWith("==", i)
					|| s.startsWith("!=", i) || s.startsWith("~~", i) || s.startsWith("~=", i)) {
				out.add(s.substring(i, i + 2));
				i += 2;
			} else if (c == '(' || c == ')' || c == '!') {
				out.add(String.valueOf(c));
				i++;
			} else {
				int j = i;
				int depth = 0;
				while (j < s.length()) {
					char d = s.charAt(j);
					if (d == '[') {
						depth++;
					} else if (d == ']') {
						depth--;
					} else if (depth == 0 && (Character.isWhitespace(d) || d == '"' || d == '(' || d == ')'
							|| s.startsWith("||", j) || s.startsWith("&&", j) || s.startsWith("==", j)
							|| s.startsWith("!=", j) || s.startsWith("~~", j))) {
						break;
					}
					j++;
				}
				out.add(s.substring(i, j));
				i = j;
			}
		}
		return out;
	}

	// ----------------------------------------------------------------- objects and queries

	/** Objects of the type, name and revision patterns that pass the where clause, in store order. */
	public List<JSONObject> query(String types, String name, String revision, String where, Context ctx) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : objects.values()) {
			if (typeMatches(types, o.optString("type")) && matches(name, o.optString("name"))
					&& matches(revision, o.optString("revision")) && where("bus", o, where, ctx)) {
				out.add(o);
			}
		}
		return out;
	}

	/**
	 * Connections of an object down to the recurse level of the params (0: all levels), each followed by those of
	 * the object it reaches; each entry holds the connection, the object reached and {"level": n}. A limit above 0
	 * ends the walk at that many entries.
	 */
	public List<JSONObject[]> expand(JSONObject o, ExpandParams p, Context ctx) {
		List<JSONObject[]> out = new ArrayList<>();
		expand(o, 1, p, ctx, out, new ArrayList<>());
		return out;
	}

	/** One level from o (getTo follows connections pointing to it, getFrom those leaving it), then deeper. */
	private void expand(JSONObject o, int depth, ExpandParams p, Context ctx, List<JSONObject[]> out, List<String> seen) {
		String id = o.getString("id");
		seen.add(id);
		for (JSONObject c : connections.values()) {
			for (String side : new String[] { "from", "to" }) {
				if (p.limit > 0 && out.size() >= p.limit) {
					return;
				}
				boolean wanted = side.equals("from") ? p.getFrom : p.getTo;
				if (!wanted || !id.equals(c.optString(side))) {
					continue;
				}
				JSONObject other = object(c.optString(side.equals("from") ? "to" : "from"));
				if (other != null && typeMatches(p.relPattern == null ? "*" : p.relPattern, c.optString("type"))
						&& typeMatches(p.typePattern == null ? "*" : p.typePattern, other.optString("type"))
						&& where("bus", other, p.objWhere, ctx) && where("rel-instance", c, p.relWhere, ctx)) {
					out.add(new JSONObject[] { c, other, new JSONObject().put("level", depth) });
					if ((p.recurse == 0 || depth < p.recurse) && !seen.contains(other.getString("id"))) {
						expand(other, depth + 1, p, ctx, out, seen);
					}
				}
			}
		}
	}

	/** Selects of an element as the platform returns them: each select to its values. */
	public Map<String, List<String>> selectAll(String kind, JSONObject e, Collection<String> selects, Context ctx) {
		Map<String, List<String>> out = new LinkedHashMap<>();
		for (String s : selects) {
			out.put(s, select(kind, e, s, ctx));
		}
		return out;
	}

	public static MatrixException error(int code, String message) {
		return new MatrixException("Error: #" + code + ": " + message);
	}
}
