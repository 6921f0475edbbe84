// Stand-in for the platform's DomainRelationship: connection reads on the in-memory Store.
package com.matrixone.apps.domain;

import java.util.Hashtable;

import com.matrixone.apps.domain.util.DecoratedOid;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainRelationship extends Relationship {

	public DomainRelationship(String relationshipId) throws MatrixException {
		super(relationshipId);
	}

	public static DomainRelationship newInstance(Context context, String relationshipId) throws FrameworkException {
		try {
			return new DomainRelationship(relationshipId);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public static DomainRelationship newInstance(Context context, DecoratedOid oid) throws FrameworkException {
		return newInstance(context, oid.getOid());
	}

	public Hashtable<String, StringList> getRelationshipData(Context context, StringList selects) throws FrameworkException {
		try {
			Hashtable<String, StringList> out = new Hashtable<>();
			for (String s : selects) {
				StringList v = select(context, selects, false).getSelectDataList(s);
				out.put(s, v);
			}
			return out;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
