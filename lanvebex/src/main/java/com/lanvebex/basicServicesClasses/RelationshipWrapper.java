/*
 * Subclass of Relationship that only forwards its two constructors, one copying a relationship and
 * one taking a name.
 */
package com.lanvebex.basicServicesClasses;

import matrix.db.Relationship;
import matrix.util.MatrixException;

public class RelationshipWrapper extends Relationship {

	public RelationshipWrapper(Relationship relationship) {
		super(relationship);
	}

	public RelationshipWrapper(String name) throws MatrixException {
		super(name);
	}

}
