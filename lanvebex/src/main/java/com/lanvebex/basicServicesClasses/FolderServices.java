package com.lanvebex.basicServicesClasses;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class FolderServices {

	private static final Logger _log = Logger.getLogger(FolderServices.class.getName());

	private static String RELATIONSHIP_DATA_VAULTS = "Data Vaults";
	private static String RELATIONSHIP_SUB_VAULTS = "Sub Vaults";
	private static String SELECT_PHYSICALID = "physicalid";
	private static String EMPTY_STRING = "";

	protected static String RELATIONSHIP_VAULTED_OBJECTS = "Vaulted Objects";
	protected static final String TYPE_FOLDER = "workspace vault";
	protected static final String TYPE_ROOT_FOLDER = "workspace";
	protected static String TYPE_WORKSPACE_VAULT = "Workspace Vault";
	protected static String SELECT_ATTRIBUTE_TITLE = "attribute[" + DomainConstants.ATTRIBUTE_TITLE + "]";
	protected static String SELECT_ATTRIBUTE_VNAME = "attribute[" + "PLMEntity.V_Name" + "]";
	protected static String SELECT_ATTRIBUTE_PLMEXTERNALID = "attribute[" + "PLMEntity.PLM_ExternalID" + "]";
	protected static String SELECT_ATTRIBUTE_VDESCRIPTION = "attribute[" + "PLMEntity.V_description" + "]";

	/**
	 * Return if an object is a folder
	 * 
	 * @param type the type of the object
	 * @return true if the type is a folder or a root folder
	 */
	public static boolean isFolder(String type) {
		// Lowercasing makes the match case-insensitive, so "Workspace Vault" and "workspace vault"
		// both count as folders. A null type throws here.
		type = type.toLowerCase();
		return type.equals(TYPE_FOLDER) || type.equals(TYPE_ROOT_FOLDER);
	}

	/**
	 * List the content of a folder
	 * 
	 * @param context              the matrix context
	 * @param objectId             the id of the folder for which we want to list
	 *                             the children
	 * @param relationshipPatterns "All" to also follow the data and sub vault
	 *                             relationships
	 * @param selectables          the selectables to retrieve on the children
	 * @return The map that contains list of folder and list of content.
	 * @throws MatrixException
	 */
	public static Map<String, MapList> ListContent(Context context, String objectId, String relationshipPatterns,
			StringList selectables) throws MatrixException {
		// Both keys are always present in the result, even when listing fails, so callers get
		// empty lists instead of null.
		Map<String, MapList> result = new HashMap<String, MapList>();
		MapList folders = new MapList();
		MapList contents = new MapList();

		result.put("folders", folders);
		result.put("content", contents);

		try {

			JSONArray list = new JSONArray();

			boolean all = false;
			// Any value other than the exact, case-sensitive "All", including null, follows only
			// the vaulted objects relationship.
			if (relationshipPatterns != null && (relationshipPatterns.equals("All"))) {
				all = true;
			}
			String relationshipPattern = RELATIONSHIP_VAULTED_OBJECTS;
			// The where clause repeats the relationship names, so the pattern and the clause must
			// be changed together.
			String relationshipWhere = "(name == \"" + RELATIONSHIP_VAULTED_OBJECTS + '"' + ")";
			if (all) {
				relationshipPattern += ',' + RELATIONSHIP_DATA_VAULTS + ',' + RELATIONSHIP_SUB_VAULTS;
				relationshipWhere += "|| name == \"" + RELATIONSHIP_DATA_VAULTS + "\"|| name == \""
						+ RELATIONSHIP_SUB_VAULTS + "\"";
			}

			_log.log(Level.INFO, "### ListContent with relationshipWhere=" + relationshipWhere);
			DomainObject domainObject = DomainObject.newInstance(context, objectId);
			// Only children on the "to" side are returned, with recurse level 0 and no object or
			// result limit.
			MapList children = domainObject.getRelatedObjects(context, relationshipPattern, "*", selectables, null,
					false, true, (short) 0, EMPTY_STRING, relationshipWhere, 0);

			_log.log(Level.INFO, "### FolderNGServices::ListContent : nb items = " + children.size());

			for (int i = 0, size = children.size(); i < size; i++) {
				Map child = (Map) children.get(i);
				// Folder children go into folders, the others into contents.
				if (!isFolder(child.get(DomainConstants.SELECT_TYPE).toString())) {
					contents.add(child);
				} else {
					folders.add(child);
				}
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during listing of content", e);
		}
		return result;
	}
}
