// Stand-in for the platform's Query: a query on the objects of the in-memory Store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {

	private String type = "*";
	private String name = "*";
	private String revision = "*";
	private String where;

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public void setBusinessObjectName(String name) {
		this.name = name;
	}

	public void setBusinessObjectRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * The vault pattern is ignored, so objects of any vault match, while the platform's Query
	 * searches only the given vaults.
	 */
	public void setVaultPattern(String vault) {
	}

	public void setWhereExpression(String where) {
		this.where = where;
	}

	public void open(Context context) throws MatrixException {
	}

	public void close(Context context) throws MatrixException {
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList order, boolean unique)
			throws MatrixException {
		List<BusinessObjectWithSelect> found = new ArrayList<>();
		for (JSONObject o : Store.get().query(type, name, revision, where, context)) {
			found.add(new BusinessObjectWithSelect(o, Store.get().selectAll("bus", o, selects, context)));
		}
		return new QueryIterator(found);
	}
}
