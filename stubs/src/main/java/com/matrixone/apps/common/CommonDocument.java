// Stand-in for the platform's CommonDocument: the select of the file names of a document's active version.
package com.matrixone.apps.common;

public class CommonDocument {

	public static final String SELECT_FILE_NAMES_OF_ACTIVE_VERSION = "format.file.name";
}
