// Stand-in for the platform's DecoratedOid: an id given with its metatype and type.
package com.matrixone.apps.domain.util;

public class DecoratedOid {

	private final String oid;

	public DecoratedOid(String metaType, String type, String oid) {
		this.oid = oid;
	}

	public String getOid() {
		return oid;
	}
}
