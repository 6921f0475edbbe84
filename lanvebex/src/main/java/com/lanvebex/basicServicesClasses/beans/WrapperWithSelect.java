/*
 * Gives one select interface over either a business-object or a relationship select result. Each
 * getter forwards to whichever of the two is held.
 */
package com.lanvebex.basicServicesClasses.beans;

import java.util.Vector;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class WrapperWithSelect {
	private BusinessObjectWithSelect _bus;
	private RelationshipWithSelect _rel;

	/**
	 * Matches the exact class, so a subclass instance or any other type leaves both fields null,
	 * and every getter then returns null.
	 */
	public WrapperWithSelect(Object obj) {
		if (obj.getClass().equals(BusinessObjectWithSelect.class)) {
			_bus = (BusinessObjectWithSelect) obj;
		} else if (obj.getClass().equals(RelationshipWithSelect.class)) {
			_rel = (RelationshipWithSelect) obj;
		}
	}

	public StringList getSelectDataList(String cmd) {
		StringList ret = null;
		if (_bus != null) {
			ret = _bus.getSelectDataList(cmd);

		} else if (_rel != null) {
			ret = _rel.getSelectDataList(cmd);

		}
		return ret;
	}

	public String getSelectData(String cmd) {
		String ret = null;
		if (_bus != null) {
			ret = _bus.getSelectData(cmd);

		} else if (_rel != null) {			
			ret = _rel.getSelectData(cmd);
		}
		return ret;
	}

	public Vector<String> getSelectKeys() {
		Vector<String> ret = null;
		if (_bus != null) {
			ret = _bus.getSelectKeys();

		} else if (_rel != null) {
			ret = _rel.getSelectKeys();

		}
		return ret;
	}
}
