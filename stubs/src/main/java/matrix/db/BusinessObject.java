// Stand-in for the platform's BusinessObject: a handle on an object of the in-memory Store by id.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

	protected String objectId;
	private JSONObject opened;

	public BusinessObject(String objectId) {
		this.objectId = objectId;
	}

	public BusinessObject(BusinessObject other) {
		this.objectId = other.objectId;
	}

	/** The stored object, or an error naming the id. */
	protected JSONObject data() throws MatrixException {
		JSONObject o = Store.get().object(objectId);
		if (o == null) {
			throw Store.error(1500061, "business object '" + objectId + "' does not exist");
		}
		return o;
	}

	public boolean exists(Context context) throws MatrixException {
		return Store.get().object(objectId) != null;
	}

	public boolean checkAccess(Context context, short access) throws MatrixException {
		// The requested access is ignored, and the store's single access check decides, while the
		// platform checks the specific access asked for.
		return Store.get().hasAccess(data(), context.getUser());
	}

	public void open(Context context) throws MatrixException {
		opened = data();
	}

	public String getObjectId(Context context) throws MatrixException {
		return data().getString("id");
	}

	public String getTypeName() {
		return opened().optString("type");
	}

	public String getName() {
		return opened().optString("name");
	}

	public String getRevision() {
		return opened().optString("revision");
	}

	private JSONObject opened() {
		return opened != null ? opened : Store.get().object(objectId) == null ? new JSONObject() : Store.get().object(objectId);
	}

	public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
		return new BusinessObjectWithSelect(data(), Store.get().selectAll("bus", data(), selects, context));
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects)
			throws MatrixException {
		BusinessObjectWithSelectList out = new BusinessObjectWithSelectList();
		for (String id : ids) {
			out.add(new BusinessObject(id).select(context, selects));
		}
		return out;
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects)
			throws MatrixException {
		return getSelectBusinessObjectData(context, ids.toArray(new String[0]), selects);
	}

	public ExpansionIterator getExpansionIterator(Context context, ExpandParams params) throws MatrixException {
		List<RelationshipWithSelect> out = new ArrayList<>();
		for (JSONObject[] found : Store.get().expand(data(), params, context)) {
			RelationshipWithSelect r = new RelationshipWithSelect(found[0],
					Store.get().selectAll("rel-instance", found[0], params.relSelects, context));
			r.target = new BusinessObjectWithSelect(found[1], Store.get().selectAll("bus", found[1], params.busSelects, context));
			out.add(r);
		}
		return new ExpansionIterator(out);
	}

	/** History entries of the object, filtered by user and time, each with the selected fields. */
	public HistoryList getFilteredHistory(Context context, StringList selects, boolean checkTime, String user, long start,
			long end, boolean adminEvents, String pattern, boolean backward, int max) throws MatrixException {
		// The adminEvents flag and the event pattern are not passed on, so entries of every event
		// kind are returned, while the platform filters by them.
		return HistoryList.filter(data(), selects, checkTime, user, start, end, backward, max);
	}
}
