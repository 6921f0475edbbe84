package com.lanvebex.properties.itf;

import java.util.Hashtable;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * One handle for an object or a connection, as the generic services read it.
 */
public interface ENOUObjectItf {

	String getType(Context context);

	/**
	 * True for a connection handle, false for an object.
	 */
	boolean isRelationship();

	String getName();

	String getPhysicalId(Context context);

	boolean isDECObject(Context context) throws FrameworkException;

	void open(Context context) throws MatrixException;

	/**
	 * One select gives a string; the list overload gives a raw Hashtable.
	 */
	String getSelectData(Context context, String strSelectable);

	Hashtable getSelectData(Context context, StringList slSelectables);
}
