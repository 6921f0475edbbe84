// Stand-in for the platform's DomainObject: object reads and expansions on the in-memory Store.
package com.matrixone.apps.domain;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.matrixone.apps.domain.util.DecoratedOid;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.Store;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject extends BusinessObject {

	public DomainObject(String objectId) {
		super(objectId);
	}

	public DomainObject(BusinessObject object) {
		super(object);
	}

	public static DomainObject newInstance(Context context, String objectId) throws FrameworkException {
		return new DomainObject(objectId);
	}

	public static DomainObject newInstance(Context context, DecoratedOid oid) throws FrameworkException {
		return new DomainObject(oid.getOid());
	}

	public static String getAttributeSelect(String attribute) {
		return "attribute[" + attribute + "]";
	}

	/** One map per id: each select with its value (a StringList when it has several); selects without value are left out. */
	public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
		MapList out = new MapList();
		for (String id : ids) {
			JSONObject o = Store.get().object(id);
			if (o == null) {
				throw new FrameworkException(Store.error(1500061, "business object '" + id + "' does not exist"));
			}
			out.add(toMap(Store.get().selectAll("bus", o, selects, context)));
		}
		return out;
	}

	static Hashtable<String, Object> toMap(Map<String, List<String>> data) {
		Hashtable<String, Object> map = new Hashtable<>();
		for (Map.Entry<String, List<String>> e : data.entrySet()) {
			if (e.getValue().size() == 1) {
				map.put(e.getKey(), e.getValue().get(0));
			} else if (e.getValue().size() > 1) {
				map.put(e.getKey(), new StringList(e.getValue()));
			}
		}
		return map;
	}

	public boolean isKindOf(Context context, String type) throws FrameworkException {
		try {
			return Store.get().isKindOf(data().optString("type"), type);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public Hashtable<String, StringList> getBusinessObjectData(Context context, StringList selects) throws FrameworkException {
		try {
			Hashtable<String, StringList> out = new Hashtable<>();
			Store.get().selectAll("bus", data(), selects, context).forEach((k, v) -> out.put(k, new StringList(v)));
			return out;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/**
	 * Objects connected to this one by relationships of the pattern, whose type is of the type pattern,
	 * down to the level asked (0: all levels); each map holds the object and relationship selects and "level".
	 */
	public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList busSelects,
			StringList relSelects, boolean getTo, boolean getFrom, short level, String objWhere, String relWhere, int limit)
			throws FrameworkException {
		ExpandParams params = ExpandParams.getParams();
		params.setRelPattern(relPattern);
		params.setTypePattern(typePattern);
		params.setGetTo(getTo);
		params.setGetFrom(getFrom);
		params.setRecurse(level);
		params.setObjWhere(objWhere);
		params.setRelWhere(relWhere);
		params.setLimit((short) Math.min(limit, Short.MAX_VALUE));
		MapList out = new MapList();
		try {
			for (JSONObject[] found : Store.get().expand(data(), params, context)) {
				Hashtable<String, Object> map = toMap(Store.get().selectAll("bus", found[1], busSelects == null ? new StringList() : busSelects, context));
				if (relSelects != null) {
					map.putAll(toMap(Store.get().selectAll("rel-instance", found[0], relSelects, context)));
				}
				map.put("level", String.valueOf(found[2].getInt("level")));
				out.add(map);
			}
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		return out;
	}
}
