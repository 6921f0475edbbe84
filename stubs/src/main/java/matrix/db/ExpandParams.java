// Stand-in for the platform's ExpandParams: what one expansion follows and selects.
package matrix.db;

import matrix.util.StringList;

public class ExpandParams {

	String relPattern = "*";
	String typePattern = "*";
	StringList relSelects = new StringList();
	StringList busSelects = new StringList();
	boolean getFrom;
	boolean getTo;
	short limit;
	short recurse = 1;
	String objWhere;
	String relWhere;

	public static ExpandParams getParams() {
		return new ExpandParams();
	}

	public void setRelPattern(String relPattern) {
		this.relPattern = relPattern;
	}

	public void setTypePattern(String typePattern) {
		this.typePattern = typePattern;
	}

	public void setRelSelects(StringList relSelects) {
		this.relSelects = relSelects;
	}

	public void setBusSelects(StringList busSelects) {
		this.busSelects = busSelects;
	}

	public void setGetFrom(boolean getFrom) {
		this.getFrom = getFrom;
	}

	public void setGetTo(boolean getTo) {
		this.getTo = getTo;
	}

	public void setLimit(short limit) {
		this.limit = limit;
	}

	public void setRecurse(short recurse) {
		this.recurse = recurse;
	}

	public void setObjWhere(String objWhere) {
		this.objWhere = objWhere;
	}

	public void setRelWhere(String relWhere) {
		this.relWhere = relWhere;
	}
}
