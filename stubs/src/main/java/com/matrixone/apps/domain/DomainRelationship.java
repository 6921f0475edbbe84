// Stand-in for the platform's DomainRelationship: connection reads on the in-memory Store.
package com.matrixone.apps.domain;

import java.util.Hashtable;

import com.matrixone.apps.domain.util.DecoratedOid;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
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
			RelationshipWithSelect data = select(context, selects, false);
			for (String s : selects) {
				out.put(s, data.getSelectDataList(s));
			}
			return out;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
