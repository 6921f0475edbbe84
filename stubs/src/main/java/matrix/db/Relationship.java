// Stand-in for the platform's Relationship: a handle on a connection of the in-memory Store by id.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {

	protected String relationshipId;
	private JSONObject opened;

	public Relationship(String relationshipId) throws MatrixException {
		this.relationshipId = relationshipId;
	}

	public Relationship(Relationship other) {
		this.relationshipId = other.relationshipId;
	}

	Relationship(JSONObject connection) {
		this.relationshipId = connection.getString("id");
	}

	protected JSONObject data() throws MatrixException {
		JSONObject c = Store.get().connection(relationshipId);
		if (c == null) {
			throw Store.error(1500062, "connection '" + relationshipId + "' does not exist");
		}
		return c;
	}

	/**
	 * In this stub the access argument is ignored: the answer is only whether the context's user
	 * is missing from the connection's "denied" list, while the platform checks the access that
	 * was asked for.
	 */
	public boolean checkAccess(Context context, short access) throws MatrixException {
		return Store.get().hasAccess(data(), context.getUser());
	}

	public void open(Context context) throws MatrixException {
		opened = data();
	}

	public String getName() {
		return opened == null ? relationshipId : opened.optString("name", relationshipId);
	}

	public String getTypeName() {
		return opened == null ? "" : opened.optString("type");
	}

	public RelationshipWithSelect select(Context context, StringList selects, boolean checkHidden) throws MatrixException {
		return new RelationshipWithSelect(data(), Store.get().selectAll("rel-instance", data(), selects, context));
	}

	public static List<RelationshipWithSelect> getSelectRelationshipData(Context context, String[] ids, StringList selects)
			throws MatrixException {
		List<RelationshipWithSelect> out = new ArrayList<>();
		for (String id : ids) {
			out.add(new Relationship(id).select(context, selects, false));
		}
		return out;
	}

	public HistoryList getFilteredHistory(Context context, StringList selects, boolean checkTime, String user, long start,
			long end, boolean adminEvents, boolean backward, int max) throws MatrixException {
		return HistoryList.filter(data(), selects, checkTime, user, start, end, backward, max);
	}
}
