package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.TypeDetails;
import com.lanvebex.basicServicesClasses.beans.WrapperWithSelect;
import com.lanvebex.basicServicesClasses.masks.MaskConstant;
import com.lanvebex.properties.models.ExceptionBase;
import com.matrixone.apps.domain.util.VaultUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class MQLServices {

	/* Admin type to use in admin management (when using MQL list for example */ 
	public enum MQLAdminTypes {
		TYPE_ATTRIBUTE("attribute"),
		TYPE_DIMENSION("dimension"),
		TYPE_INTERFACE("interface"),
		TYPE_PAGE("page"),
		TYPE_TYPE("type"),
		TYPE_REL("rel"),
		TYPE_PRODUCT("product"),
		TYPE_RULE("rule"),
		TYPE_USER("user"),
		TYPE_FLATTABLE("flattabletype"),
		TYPE_POLICY("policy");
		
		private final String value;
	
		private MQLAdminTypes(String value){
			this.value = value;
		}
	
		public String getValue(){
			return value;
		}
	}
	
	private static final String errorCatalog = "PLMServer_CollabErrors";
	private static final Logger _log = Logger.getLogger("com.lanvebex.basicServicesClasses.MQLServices");
	private enum ListDisplayKind {
		ARRAY,
		JSON_ARRAY
	}
	/**
	 * Method to get a simple list of JSonObject (property list)
	 * 
	 * @param context		Current User context
	 * @param adminType		Any supported MQLAdminTypes for the list command
	 * @param collection	List of IDs to request the array
	 * @return				Array of Json Object
	 */
	public static JsonArray getSimpleListOfObject(Context context, MQLAdminTypes adminType, Collection<String> collection ) {
		return getListOfObject(context, adminType, collection, null, ListDisplayKind.ARRAY);
	}
	
	/**
	 * Retrieve list of properties for a set of object
	 * @param context	Current user context
	 * @param adminType	Admin type on which to execute the MQL command list ...
	 * @param collection	List of IDs to request on
	 * @param properties	List of properties to return
	 * @return		JsonArray of JsonObject (the first attribute of each JsonObject is a dump of all properties listed in the MQL "list command
	 */
	public static JsonArray getListOfObject(Context context, MQLAdminTypes adminType, Collection<String> collection, List<String> properties) {
		return getListOfObject(context, adminType, collection, properties, ListDisplayKind.JSON_ARRAY);
	}
	
	public static JsonArray getMultipleObjectSelect(Context context, Collection<String> listOfObjectids, List<String> properties, GenericServiceConstants.MetaType meta) {
		return getMultipleObjectSelect(context, listOfObjectids,  properties,  meta , null, null,null, false);
	}
	
	public static JsonArray getMultipleObjectSelect(Context context, Collection<String> listOfObjectids, List<String> properties, GenericServiceConstants.MetaType meta, boolean withId) {
		return getMultipleObjectSelect(context, listOfObjectids,  properties,  meta, null, null,null, withId);
	}
	
	public static JsonArray getMultipleObjectSelect(Context context, Collection<String> listOfObjectids, List<String> properties, GenericServiceConstants.MetaType meta, String typePattern, boolean withId) {
		return getMultipleObjectSelect(context, listOfObjectids,  properties,  meta, typePattern, null, null, withId);
	}
	
	
	
	/**
	 * Builds an OR of "attribute matchlist" clauses, one run per attribute, each over every id.
	 * With attributes physicalid and id and 3 ids, the result reads physicalid matchlist "a,b,c"
	 * ","||id matchlist "a,b,c" ",".
	 */
	public static StringBuilder createMatchListQuery(Collection<String> attributes, Collection<String> listOfObjectids) {
		final int MAX_SIZE=900;
		StringBuilder query= new StringBuilder();
		// Null before the first attribute so no leading "||" is written; set after the first pass.
		String separator=null; // will switch separator to ||
		for ( String attribut: attributes) {
			if ( separator!=null ) {
				query.append(separator);
			}
			query.append(attribut + " matchlist \"");
			boolean firstItemMQL = true;
			int cursor=0;
			for (String id: listOfObjectids) {
				cursor++;
				// Take care of limitation to max 900 items per matchlist
				if ( firstItemMQL==false )
					query.append(",");

				query.append(id);
				firstItemMQL=false;
				// After 900 ids the matchlist is closed and a new "|| attribute matchlist" clause
				// is opened, but only when ids remain, so no empty matchlist is ever written.
				// Example: 2000 ids give chunks of 900, 900 and 200.
				if ( cursor%MAX_SIZE==0 && cursor<listOfObjectids.size() ) {
					// The closing quote is followed by the separator argument "," that matchlist
					// expects, then the next clause for the same attribute.
					query.append("\" \",\"||" + attribut + " matchlist \"");
					firstItemMQL=true;
				}	
			}
			query.append("\" \",\"");
			if (separator==null)
				separator="||";
		}
		return query;
	}

	
	public static String getSearchVaultPattern(Context context) {
		String vault = null;
		try {
			vault = VaultUtil.getSearchVaultPattern(context);
		} catch(Exception e) {
			_log.log(Level.SEVERE, "catch getSearchVaultPattern", e); 	
		}
		return vault;
	}
	/**
	 * Common method to retrieve a list of properties from a list of object.
	 * This method is using the MQL temp query technology and return a JSonArray as a result.
	 * This array is directly usable by javascript part.
	 * @param context Current User Context
	 * @param listOfObjectIds	List of ids (physical ids) to query
	 * @param properties	List of properties to collect
	 * @param meta			Type of metatype (relationship or business)
	 * @param where			Add a complexe select.
	 * @param order			Order the result (could be accelerate the search
	 * @return
	 */
	public static JsonArray getMultipleObjectSelect(Context context, Collection<String> listOfObjectids, Collection<String> properties, GenericServiceConstants.MetaType meta, String types, String where, String order, boolean withId) {
		// Builds "temp query bus" or "query connection" with positional $n arguments; argRequest
		// must stay in the same order as the $n placeholders appended to the query. Returns null
		// when the command fails or prints nothing.
		PCSServices.startMeasure(context, "get multiple objects");
		JsonArray retour		= null;
		StringBuilder query 	= new StringBuilder();
		String vault= getSearchVaultPattern(context);

		// Index of the next free MQL argument. For bus, $1 to $3 are type, name and revision, so
		// the next one is $4, or $5 once the vault takes $4.
		int i = 4; // Starting with 4 because we have at least 3 default argument passing. 
		List <String> argRequest= new ArrayList<String>();

		if ( GenericServiceConstants.MetaType.bus==meta) {
			query.append("temp query bus $1 $2 $3");
			if ( null!=types )
				argRequest.add(types); 
			else
				argRequest.add("*");
			argRequest.add("*");
			argRequest.add("*");
			if (null!=vault) {
				query.append(" vault $4");
				i++;
				argRequest.add(vault);
			}
		} else {
			// Only one default argument for the connection query
			i=2;
			query.append("query connection type $1");
			argRequest.add("*");
			if (null!=vault) {
				query.append(" vault $2");
				i++;
				argRequest.add(vault);
			}
		}

		if ( order!=null ) {
			query.append(" orderby");
			query.append(" $" + i);
			argRequest.add(order);
			i++;
			
		}
		query.append(" where");
		query.append(" $" + i);
		// The where argument is appended to argRequest only after the id filter is built, which is
		// why the index is reserved here first.
		i++;
		StringBuilder whereClause=new StringBuilder();
		
		if ( null!=listOfObjectids ) {
			List<String> attributes=new ArrayList<String>();
			attributes.add("physicalid");
			// The query is different according the fact that we are using old id or new id. 
			if ( withId )
				attributes.add("id");
			whereClause.append(createMatchListQuery(attributes, listOfObjectids));
			// The OR of matchlists and the extra where clause are each put in parentheses and ANDed,
			// so the where applies to every matchlist clause.
			if ( null!=where ) {
				whereClause.insert(0, "(").append(")&&(" + where + ")");
			}
		} else {
			// With no ids and no where, an empty where argument is still passed.
			if ( null!=where )
				whereClause.append(where);
		}
		argRequest.add(whereClause.toString());
		query.append(" select");
		for (String prop: properties) {
			query.append(" $" + i);
			i++;
			argRequest.add(prop);			
		}
		// The last argument is "json" so the output can be read as one JSON array.
		query.append(" $" + i);
		argRequest.add("json");
		String result=execCreateCommandSoft(context, query.toString(), argRequest);
		if ( null!=result && !result.isEmpty()) {
			JsonReader jsonReader = Json.createReader(new StringReader(result));
			retour=jsonReader.readArray();
			jsonReader.close();
		}
		PCSServices.stopMeasure(context, "get multiple objects");
		return retour;
	}
	
	/**
	 * Unlike getMultipleObjectSelect, errors here are thrown as MatrixException instead of being
	 * logged, and listOfObjectids must not be null.
	 */
	public static Map<String, Map<String, StringList>> getMultipleObjectSelect2(Context context, Collection<String> listOfObjectids, Collection<String> properties, GenericServiceConstants.MetaType meta) throws MatrixException {
		PCSServices.startMeasure(context, "get multiple objects simple");
		StringList selects = new StringList();
		if (null != properties) {
			for (String p : properties) {
				selects.add(p);
			}
		}
		// physicalid is always selected because it is the fallback map key below.
		if (!selects.contains("physicalid")) {
			selects.add("physicalid");
		}
		
		List<?> objectsWithSelect;
		Map<String, Map<String, StringList>> result = new HashMap<String, Map<String, StringList>>();
		if (GenericServiceConstants.MetaType.bus==meta) {
			objectsWithSelect = BusinessObject.getSelectBusinessObjectData(context, listOfObjectids.toArray(new String[listOfObjectids.size()]), selects);
		} else {
			objectsWithSelect = Relationship.getSelectRelationshipData(context, listOfObjectids.toArray(new String[listOfObjectids.size()]), selects);
		}
		//now convert to MAP using the CONTENT URL as key
		if (objectsWithSelect.size() > 0) {
			for (Object o : objectsWithSelect) {
				//convert to WrapperWithSelect even when it is already one because it might have been JUST created
				WrapperWithSelect w = new WrapperWithSelect(o);
				Map<String, StringList> objectSelect = new HashMap<String, StringList>();
				for (String key : w.getSelectKeys()) {
					
					StringList sd = w.getSelectDataList(key);
					//check if this is a list containing "" -> 1 entry in list and FIRST = ""
					//then convert to EMPTY list
					if (sd != null && sd.size() == 1 && "".equals(sd.get(0))) {
						sd = new StringList();
					}
					objectSelect.put(key, sd);
				}
				String cid = w.getSelectData("contenturl");
				// Documents are keyed by cid plus branch, because several versions share one cid;
				// a key would otherwise overwrite an earlier one.
				if (cid != null && cid.contains("cid:")) {
					//document can be several version/branch so build a custom key/url
					//key will be cid:cidnumber/branchname OR cid:cidnumber/branch.uuid if decorated cid
					String key = "";
					if (UObjectWithSelect.isDecoratedCID(context)) {
						key = cid + "/" + w.getSelectData("branch.uuid");
					} else {
						key = cid + "/" + w.getSelectData("branch.name");
					}
					result.put(key, objectSelect);
				} else {
					//by default if it is not a CID -> it is not a document or we do not want decorated mode
					String id = w.getSelectData("physicalid");
					result.put(id, objectSelect);
				}
			}
		}
		PCSServices.stopMeasure(context, "get multiple objects simple");
		return result;
	}


	/**
	 * Method to get a set of property of a list of object.
	 * @param context			Current Set Context
	 * @param MQLAdminType		Admin type to query on
	 * @param names				List of names to query
	 * @param listProperties	List of properties to collect
	 * @return	Map of properties for each value on the List (the map's key is the Name of the element).
	 * 
	 */
	public static Map<String, JsonObject> getPropertiesOfAdminType(Context context, MQLAdminTypes MQLAdminType, Collection<String> names, Collection<String> listProperties) {
		// Copied so that adding "name" or "owner" never changes the caller's collection.
		List <String> properties= new ArrayList<String>(listProperties);
		if (!properties.contains("name")) {
			properties.add("name");
		}
		// Attributes can be owned by a type, so their key becomes "owner.name" to keep same-named
		// attributes apart.
		if ( MQLAdminTypes.TYPE_ATTRIBUTE==MQLAdminType && !properties.contains("owner")) {
			properties.add("owner");
		}
		JsonArray listOfProperties=getListOfObject(context, MQLAdminType, names, properties);
		Map<String, JsonObject> mapProperties=new HashMap<String,JsonObject>();
		// Transform the list of jsonobject in Map of JSonObject (That is faster for retrieving data
		for (JsonValue jsonValue: listOfProperties) {
			if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT ) {
				JsonObject jsonObject=(JsonObject)jsonValue;
				String key = JsonServices.getString(jsonObject, "name");
				String owner = JsonServices.getString(jsonObject, "owner");
				if (owner!=null && !owner.isEmpty()) {
					key = owner + "." + key;
				}
				// Duplicate keys keep the last object returned.
				mapProperties.put(key,jsonObject);
			}
		}
		return mapProperties;
	}

	
	public static MQLAdminTypes getAdminTypeFromElementType(ENONavUtils.ElementType elementType) {
		MQLAdminTypes typeMQL= null;
		if ( ENONavUtils.ElementType.BUSINESSOBJECT==elementType) {
			typeMQL=MQLAdminTypes.TYPE_TYPE;
		} else if ( ENONavUtils.ElementType.INTERFACE==elementType) {
			typeMQL=MQLAdminTypes.TYPE_INTERFACE;
		} else if ( ENONavUtils.ElementType.RELATIONSHIP==elementType) {
			typeMQL=MQLAdminTypes.TYPE_REL;
		}
		return typeMQL;
	}
	
	public static GenericServiceConstants.MetaType getMetatypeFromElementType(ENONavUtils.ElementType elementType) {
		GenericServiceConstants.MetaType typeMQL= null;
		if ( ENONavUtils.ElementType.BUSINESSOBJECT==elementType) {
			typeMQL=GenericServiceConstants.MetaType.bus;
		} else if ( ENONavUtils.ElementType.INTERFACE==elementType) {
			// INTERFACE maps to rel here, and RELATIONSHIP maps to nothing and returns null.
			typeMQL=GenericServiceConstants.MetaType.rel;
		} 
		return typeMQL;
	}
	
	/**
	 * Method to determine if the given type is a business object type, relationship type or interface type (the policy "Rel" and "Bus" attribute have priority over interface on the fact that normal type can be derived in abstract type)
	 * @param context		Current User context
	 * @param type			Name of the type
	 * @param elementStartType	Element type to restrict the search to, or null to try all of them
	 * @return Type details with element type BUSINESSOBJECT or RELATIONSHIP or INTERFACE
	 * @throws ExceptionBase if the type can't be found
	 */
	public static TypeDetails getDetailsFromType(Context context, String type, ENONavUtils.ElementType elementStartType) throws ExceptionBase {
		PCSServices.startMeasure(context, "getDetailsFromType");
		TypeDetails details = new TypeDetails();
		ENONavUtils.ElementType elementType=null;
		MaskConstant.ObjectTypeModeler objectTypeModeler= MaskConstant.ObjectTypeModeler.ER;
		List<String> names=null;
		List<String> listProperties=null;
		Map<String, JsonObject> mapProperties=null;
		// Compute the element type .. BUT ATTENTION. Due to the derived nature of attribute, a type could be a BUS / a REL / an INTERFACE. So by priority that will look as a BUS, after a REL and after a interface. 
		details.setType(type);
		if (null == elementStartType || ENONavUtils.ElementType.BUSINESSOBJECT == elementStartType) {
			// PLMEntity is queried together with the type: two map entries mean the type exists,
			// and derivative[type] on PLMEntity tells whether it derives from PLMEntity (IRPC) or
			// not (ER). If type is PLMEntity itself, the map holds one entry and the check fails.
			names=Arrays.asList(type, "PLMEntity");
			listProperties=Arrays.asList("id", "derivative["+type+"]");
			mapProperties=MQLServices.getPropertiesOfAdminType(context, MQLAdminTypes.TYPE_TYPE, names, listProperties);
		}
		// The order bus, then rel, then interface is the priority; a later kind is tried only when
		// the earlier one gave no match.
		if (null != mapProperties && mapProperties.size()>1) {
			elementType=ENONavUtils.ElementType.BUSINESSOBJECT;
			objectTypeModeler="TRUE".equals(JsonServices.getString(mapProperties.get("PLMEntity"),"derivative["+type+"]"))?MaskConstant.ObjectTypeModeler.IRPC:MaskConstant.ObjectTypeModeler.ER;
		} else {
			// Try to find the relationship Type
			mapProperties = null;
			if(null == elementStartType || ENONavUtils.ElementType.RELATIONSHIP == elementStartType) {
				names = Arrays.asList(type, "PLMInstance");
				listProperties = Arrays.asList("id",
						"derivative[" + type + "]");
				mapProperties = MQLServices.getPropertiesOfAdminType(context, MQLAdminTypes.TYPE_REL, names,
						listProperties);
			}
			if (null != mapProperties && mapProperties.size() > 1) {
				elementType = ENONavUtils.ElementType.RELATIONSHIP;
				objectTypeModeler = "TRUE"
						.equals(JsonServices.getString(mapProperties.get("PLMInstance"), "derivative[" + type + "]"))
								? MaskConstant.ObjectTypeModeler.IRPC
								: MaskConstant.ObjectTypeModeler.ER;
			} else {
				// Try to find the interface type
				mapProperties = null;
				if(null == elementStartType || ENONavUtils.ElementType.INTERFACE == elementStartType) {
					names = Arrays.asList(type);
					listProperties = Arrays.asList("id");
					mapProperties = MQLServices.getPropertiesOfAdminType(context, MQLAdminTypes.TYPE_INTERFACE, names, listProperties);
				}
				// Only one name is queried for interfaces, so a single entry is enough.
				if (null != mapProperties && mapProperties.size() >= 1) {
					elementType = ENONavUtils.ElementType.INTERFACE;
				} else {
					_log.log(Level.SEVERE, "Can't find type " + type);
				}
			}
		}
		details.setTypeModeler(objectTypeModeler);
		details.setElementType(elementType);
		PCSServices.stopMeasure(context, "getDetailsFromType", "Get type details for " + type);
		// When no kind matches, this throws instead of returning, so the null branch of the return
		// below is never reached.
		if(elementType == null) {
			throw new ExceptionBase(PropertiesServices.getSettingProperty(context, errorCatalog, "collabErrors.masks.errors.typeNotExist"));
		}
		return elementType==null?null:details;
	}
	// Compute the string representation of the Admin Type used in Matrix (empty when no type is given)
	protected static String getStringAdminType(MQLAdminTypes type) {
		String adminName=(null!=type?type.getValue():"");

		if ( "".equals(adminName)) {
			_log.log(Level.SEVERE, "getAttributeDescription don't know " + type);
		}
		return adminName;
	}

	// Method used by getListOfObject and getSimpleListOfObject
	private static JsonArray getListOfObject(Context context, MQLAdminTypes type, Collection<String> names, List<String> listProperties, ListDisplayKind displayKind) {
		PCSServices.startMeasure(context, "MQLServices.getListOfObject");
		JsonArrayBuilder arrayJsonBuilder = Json.createArrayBuilder();
		List <String> listArgs = new ArrayList<String>();
		// Attribute names are wrapped in "*" wildcards, so each name also matches owner-prefixed
		// attribute names. Example: a,b gives *a,*b.
		String enclosedBy=(type==MQLAdminTypes.TYPE_ATTRIBUTE?"*":"");
		String adminName=getStringAdminType(type);
		// An unknown admin type or an empty name list gives an empty array without running MQL. A
		// null names collection throws here.
		if (!"".equals(adminName) && !names.isEmpty()) {
			StringBuffer mql=new StringBuffer();
			mql.append("list " + adminName + " $1");
			listArgs.add(enclosedBy + String.join("," + enclosedBy, names));
			int i=2;
			if (listProperties!=null && listProperties.size()>0) {
				mql.append(" select ");
				for (String property:listProperties) {
					mql.append(" $" + i);
					listArgs.add(property);
					i++;
				}
			}
			if (displayKind == ListDisplayKind.JSON_ARRAY) {
				mql.append(" $" + i);
				listArgs.add("json");
			}

			String result="";
			try {
				result=execCreateCommand(context, mql.toString(), listArgs);
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch getPropertiesOfAdminType", e);	
			}
			// On failure result stays "" and an empty array is returned.
			arrayJsonBuilder = getJsonArrayFromMQLResult(result, displayKind);
			PCSServices.stopMeasure(context, "MQLServices.getListOfObject", () -> ("Get list of object for " + type.toString() + " : " + String.join("," + enclosedBy, names)));
		}

		return arrayJsonBuilder.build();
	}

	public static String getExpressionValue(Context context, String expressionName) {
		return execCreateCommandSoft(context, "list expr $1 select $2 dump", (Arrays.asList(expressionName, "value")));
	}
	
	public static String modifyExpressionValue(Context context, String expressionName, String value) {
		return execCreateCommandSoft(context, "mod expr $1 value $2", Arrays.asList(expressionName, value));
	}
	
	/**
	 * @param result			MQL command result string
	 * @param displayKind		Indicate if result expect to be a Json  
	 * @return A Json array list with the result of the MQL execution
	 */
	private static JsonArrayBuilder getJsonArrayFromMQLResult(String result, ListDisplayKind displayKind) {
		JsonArrayBuilder arrayJsonBuilder = Json.createArrayBuilder();
		
		JsonReader jsonReader;
		String[] listOfLine = null;
		int nbLine = 0;
		if (result != null && !"".equals(result.trim())) {
			// Lines are split on "\n" only, so any stray "\r" stays part of a line.
			listOfLine=result.split("\n");
			nbLine = listOfLine.length;
		}
		for (int k = 0; k < nbLine; k++) {
			String object = listOfLine[k];
			if (displayKind == ListDisplayKind.JSON_ARRAY) {
				jsonReader = Json.createReader(new StringReader(object));
				// Each output line is one JSON object; only its "selectdata" member is kept.
				JsonObject jsonObject = jsonReader.readObject().getJsonObject("selectdata");
				jsonReader.close();
				arrayJsonBuilder.add(jsonObject);
			} else {
				arrayJsonBuilder.add(object);
			}
		}
		return arrayJsonBuilder;
	}
	
	/**
	 * Do not forget to define properly all the MQL arguments
	 * Result is always JSON
	 * @param context
	 * @param command
	 * @param argsList
	 * @return
	 */
	public static JsonObject getFirstResultFromCmd(Context context, String command, List<String> argsList) {
		JsonArray array = getResultFromCmd(context, command, argsList);
		if (array != null && array.size() > 0) {
			return array.getJsonObject(0);
		} else { 
			return null;
		}
	}
	
	/**
	 * Do not forget to define properly all the MQL arguments
	 * Result is always JSON
	 * @param context
	 * @param command
	 * @param argsList
	 * @return
	 */
	public static JsonArray getResultFromCmd(Context context, String command, List<String> argsList) {
		// The "dump" placeholder takes the index after the caller's arguments, so callers must
		// number their own $n from 1 with no gaps.
		String mqlFullCmd = command + " dump $" + (argsList.size()+1);
		List <String> argRequest= new ArrayList<String>();
		argRequest.addAll(argsList);
		argRequest.add("json");
		
		return getJsonArrayFromMQLResult(execCreateCommandSoft(context, mqlFullCmd, argRequest), ListDisplayKind.JSON_ARRAY).build();
	}
	
	public static String execCreateCommandSoft(Context context, String mqlCmd, List<String> argsList) {
		String result=null;
		try {
			result=execCreateCommand(context, mqlCmd, argsList);
		} catch (Exception e1) {
			_log.log(Level.SEVERE, "execCreateCommandSoft in MQLServices - command ("+mqlCmd+") execution failed. - ", e1);
		}
		return result;
	}
	
	/**
	 * Execute a MQL command with argument and return the string result of the command
	 * @param context
	 * @param mqlCmd		Name and arguments list
	 * @return				result of the command.
	 * @throws Exception
	 */
	public static String execCreateCommand(Context context, String mqlCmd, List<String> argsList) throws Exception {
		MQLCommand mql= new MQLCommand();
		mql.executeCommand(context, mqlCmd, argsList);
		String error=mql.getError();
		// MQL reports failure through getError rather than by throwing, so a non-empty error is
		// turned into an exception.
		if (error.length()!=0) {
			throw new Exception(error);
		}
		return mql.getResult().trim();
	}
	
	public static String executeUpdateCommand(Context context, String mqlCmd, List<String> argsList) {
		return executeUpdateCommand(context, mqlCmd, argsList, false);
	}
	
	/**
	 * Execute a MQL command with argument and return the string result of the command
	 * @param context
	 * @param mqlCmd
	 * @param argsList
	 * @return	result of the command.
	 */
	public static String executeUpdateCommand(Context context, String mqlCmd, List<String> argsList, boolean isRobust) {
		String result = null;
		boolean isAlreadyActive = true;
		boolean isNonUpdateTrans = false;

		try {
			isAlreadyActive = context.isTransactionActive();
			// True when a transaction is open but is not an update one. That transaction is
			// aborted, so any pending work in it is lost, and an update transaction is started.
			isNonUpdateTrans = isAlreadyActive
					&& context.getTransactionInfo() != Context.TransactionType.TRANSACTION_TYPE_UPDATE;

			if (!isAlreadyActive || isNonUpdateTrans) {
				// Need to abort or not using an update transaction
				if(isNonUpdateTrans) {
					ContextHelper.abortContext(context);
				}
				
				ContextHelper.startContext(context, true);
			}

			result = execCreateCommand(context, mqlCmd, argsList);

			// Commit only the transaction opened here; a caller's update transaction is left open
			// for its owner.
			if (!isAlreadyActive || isNonUpdateTrans) {
				context.commit();
				// If a non-update transaction was open at the beginning, return to the same status
				if (isAlreadyActive && isNonUpdateTrans) {
					ContextHelper.startContext(context, false);
				}
			}
		} catch (Exception e) {
			if(isRobust) {
				_log.log( Level.WARNING,"Error when executing "+ mqlCmd);
			}else {
				_log.log(Level.SEVERE, "Error when executing "+ mqlCmd, e);
			}
			// Only the transaction opened here is aborted. After a replaced read transaction,
			// a read transaction is started again, as on success.
			if (!isAlreadyActive || isNonUpdateTrans) {
				ContextHelper.abortContext(context);
				if (isAlreadyActive && isNonUpdateTrans) {
					ContextHelper.startContext(context, false);
				}
			}
		}

		return result;
	}
	
	/**
	 * Method for conversion of string in yyyy/MM/dd@HH:mm:ss:z into Date.
	 * @param modifiedDateStr
	 * @return
	 */
	public static Date parseDate(String modifiedDateStr) {
		Date modifiedDate = null;
		if (modifiedDateStr!=null) {
			 // Parsed in GMT with a zone suffix. A parse failure is logged and gives null, like a
			 // null input.
			 SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:z");
			 formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		     try {
		    	 modifiedDate = formatter.parse(modifiedDateStr);
		     } catch (ParseException pe) {
		    	 _log.log(Level.SEVERE, "Failure during parsing a date : " + modifiedDateStr,pe);
		     }
		}		
		return modifiedDate;
	}

}
