/*
 * Serves REST endpoints under /ar that prepare a share or access-rights dialog. They sort
 * requested objects into embedded-component, aggregated, completed, shareable and blocked sets,
 * list private projects and gather display attributes. Every endpoint first calls
 * authenticate(request) and answers 401 if it throws, then copies the Accept-Language header onto
 * the context, so every later database call runs with that user and locale. Most endpoints read a
 * JSON body whose "requests" array is flattened into id strings, look the objects up, and reply
 * with a JSON object built from the matrixone JSON classes. The static BLOCKEDTYPEFORSHARE table
 * is shared by the two methods that split ids into validList and invalidList.
 */
package com.lanvebex.enovia.accessRightServices;

import com.lanvebex.basicServicesClasses.GenericServiceConstants;
import com.lanvebex.basicServicesClasses.GenericServiceImplementation;
import com.lanvebex.basicServicesClasses.UObjectWithSelect;
import com.lanvebex.collaborative.rest.services.v1.ENOCollabBaseServices;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/ar")
public class ENOAccessRightRestService extends RestService {

    /**
     * RESULT and MESSAGE_SUCCESS are the key and the exact value read from the lifecycle
     * preprocessing reply in getCompletionFromObjectIds; only that exact value takes the success
     * branch.
     */
    private static final String RESULT = "result";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_SUCCESS = "success";
    /**
     * Body text of every 400 reply sent by getCompletedData and isTypeSupportedToCommand.
     */
    private static final String BAD_REQUEST     = "Bad Request";
    private static final String INVALID     = "invalid";
    private static final String VALID     = "valid";
	private static final String MSG_EXCEPTION = "Got exception: {0}";
	private static final String MSG_401 = "Context is null, returning error code 401 - Unauthorized status";
	private static final String MSG_400 = "Request parameter is null, returning error code 400 - Bad request";

	private static final String JSON_MIME_TYPE = "application/json";
	/**
	 * Once-instantiable flag of a representation reference, read together with V_isMandatory by
	 * getAggregatedItems to pick the children that must travel with a requested object.
	 */
	private static final String SELECT_ISONCEINSTANTIABLE = "attribute[PLMCoreRepReference.V_isOnceInstantiable]";
	private static final String SELECT_PHYSICALID = "physicalid";
	
	private static final String TO_RELATIONSHIP_ID = "from.id";
	private static final String TO_RELATIONSHIP_TYPE = "from.type";
	private static final String TO_RELATIONSHIP_PHYSICAL_ID = "from.physicalid";
	private static final String TO_RELATIONSHIP_COMPOSITIONAL = "from.type.compositional";
	private static final String TO_RELATIONSHIP_INSTANCE = "from.type.kindof[PLMInstance]";
	private static final String TO_RELATIONSHIP_REP_INSTANCE = "from.type.kindof[PLMCoreRepInstance]";
	private static final String TO_OBJECT_IS_ONCE_INSTANTIABLE = "from.to." + SELECT_ISONCEINSTANTIABLE;
	private static final String TO_OBJECT_PHYSICAL_ID = "from.to." + SELECT_PHYSICALID;
	private static final String CLASS_NAME = ENOCollabBaseServices.class.getName();

	/**
	 * These constants build the project query in getListOfPrivateProjects: every PnOProject name,
	 * revision "-", in every vault, filtered on the PnO Visibility attribute.
	 */
	private static final String 	TYPE_PNOPROJECT 						= "PnOProject";	
	private static final String 	QUERY_WILDCARD 							= "*";
	private static final String 	DASH 									= "-";
	private static final String 	WHERECLAUSE_PNOVISIBILITY 				= "attribute[PnO Visibility]";
	private static final String 	SELECT_PROJECTTITLE 					= "attribute[Title].value";
	private static final String 	SELECT_PNOVISIBILITY 					= "attribute[PnO Visibility].value";

	/**
	 * Opens the quoted pattern of the where clause; joined with SELECT_PNOVISIBILITY and the value
	 * Private it gives (attribute[PnO Visibility].value ~~ 'Private').
	 */
	private static final String 	LIKEQ 				                    = " ~~ \'";
	private static final String 	SELECT_PROJECT_MATURITY	        = "project.maturity";
	private static final String 	EMPTY_STRING					        = "";

    private static final String PRINT_BUS_CMD = "print bus $1 select $2 dump $3";

    /**
     * Types refused for sharing, keyed by exact type name. Every entry maps to true, so an object
     * whose type is listed always lands in invalidList. getListOfSupportedNotSupportedIds also
     * blocks objects that are a kind of any listed type. The map is static and read by every
     * request.
     */
    private static Hashtable<String, Boolean> BLOCKEDTYPEFORSHARE = new Hashtable<String, Boolean>() {{
        put("Issue", true);
        put("Change Order", true);
        put("Change Request", true);
        put("Change Action", true);
        put("Impact Analysis", true);
        put("Change Analysis", true);
        put("Configuration Rule", true);
        put("Route Template", true);
        put("Inbox Task", true);
        put("Route", true);
        put("Project Concept", true);
        put("Project Template", true);
        put("Task Management", true);
        put("Project Space", true);
    }};


    /**
	 * Flags, for each requested id, whether it is embedded component data and
	 * whether its non-embedded parent is part of the same request.
	 *
	 * @param request the request carrying the ids
	 * @return the flags per id
	 */
	@PUT
    @Path("/getEmbeddedAndAggregatedComponentDataList")
    @Produces({ JSON_MIME_TYPE, "application/ds-json", MediaType.APPLICATION_JSON })
    public Response getEmbeddedComponentDataList(@Context HttpServletRequest request) throws Exception {
		// Reply shape: {"results":[{physicalId, EmbeddedComponent, ECDataNotToTransfer, aggrObj,
		// ContextInformation}, ...]}, with one entry per requested id, in request order.
		matrix.db.Context context = null;

		try {
			System.out.print("getEmbededComponentDataList ");			
			//***************************************************
			//AUTHENTICATE PASSPORT
			//***************************************************
			try {
				// If authenticate or the locale setup throws, the call ends with 401 before the
				// body is touched; the same block opens every endpoint in this class.
				context = authenticate(request);
				setContextLocaleFromRequest(context, request);
			} catch (Exception ex) {
				return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised Access").build();
			}

			// Fetch the input parameters
			request.getInputStream();
			ServletInputStream isproductObject = request.getInputStream();
			JsonObject jsProductObjects = Json.createReader(isproductObject).readObject();
			JsonValue productJson = jsProductObjects.get("requests");
			// The "requests" array is flattened as text. ["a","b"] loses its quotes to become
			// [a,b], the brackets are cut to leave a,b, and split gives a and b. An empty array
			// becomes one empty id. A body without "requests" makes toString throw, and the outer
			// catch turns that into a 500 with the exception text.
			String strIDs = productJson.toString().replaceAll("\"","");
			strIDs = strIDs.substring(1,(strIDs.length() -1));
			String strArr[] = strIDs.split(",");

			// requestedIds is used only as a set of the requested ids, to test whether an embedded
			// object's parent was requested too.
			Map requestedIds = new HashMap();
			for(int i=0; i<strArr.length; i++){
				requestedIds.put(strArr[i], "");
			}
			
			Map nonECParentIds = new HashMap();
			JSONArray jsonArrayForResults = new JSONArray();
			for(int i=0; i<strArr.length; i++){							
				// Example: for a request [A, B] where B is embedded component data whose first
				// non-embedded ancestor is A, B gets ECDataNotToTransfer false. A request of just
				// [B] gives true, telling the caller that B cannot be sent without its parent.
				boolean isEC = isDataEC(context,strArr[i]);
				if(isEC){
					String nonECParentId = getNonECParentOfEmbeddedComponentData(context, strArr[i]);
					nonECParentIds.put(strArr[i], nonECParentId);
					if(!requestedIds.containsKey(nonECParentId)){
						JSONObject messageObject = new JSONObject();
						messageObject.put("physicalId", strArr[i]);
						messageObject.put("ECDataNotToTransfer", true);
						messageObject.put("aggrObj", false);
						messageObject.put("EmbeddedComponent", true);
						messageObject.put("ContextInformation", false);
						jsonArrayForResults.put(messageObject);
					}
					else{
						JSONObject messageObject = new JSONObject();
						messageObject.put("physicalId", strArr[i]);
						messageObject.put("ECDataNotToTransfer", false);
						messageObject.put("EmbeddedComponent", true);
						messageObject.put("ContextInformation", false);
						messageObject.put("aggrObj", false);
						jsonArrayForResults.put(messageObject);
					}			 
				}
				else{	
					// Ids that are not embedded component data are marked as context information,
					// with aggrObj set to an empty string rather than false.
					JSONObject messageObject = new JSONObject();
					messageObject.put("physicalId", strArr[i]);
					messageObject.put("EmbeddedComponent", false);
					messageObject.put("ECDataNotToTransfer", false);
					messageObject.put("aggrObj", "");
					messageObject.put("ContextInformation", true);
					jsonArrayForResults.put(messageObject);
				}
			}
			JSONObject listObjectForResults = new JSONObject();
			listObjectForResults.put("results", jsonArrayForResults);
			return Response.ok(listObjectForResults.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		}
		catch (Exception ex) {
			// Any other failure, including database errors, returns 500 with the exception text as
			// the body.
			return Response.serverError().entity(ex.toString()).build();
		}

	}

	/**
	 * For each requested id, finds the children that are both once-instantiable and mandatory and
	 * were not requested themselves. They are returned as {"results":{"aggrItems":[...]}}, each
	 * with aggrObj true and ContextInformation true.
	 */
	@PUT
	@Path("/getAggrList")
	@Produces({JSON_MIME_TYPE, "application/ds-json", MediaType.APPLICATION_JSON})
	public Response getAggregatedItems(@Context HttpServletRequest request) throws Exception {

		matrix.db.Context context = null;

		try {
			System.out.print("getAggregatedItems ");
			//***************************************************
			//AUTHENTICATE PASSPORT
			//***************************************************
			try {
				context = authenticate(request);
				setContextLocaleFromRequest(context, request);
			} catch (Exception ex) {
				return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised Access").build();
			}

			// Fetch the input parameters
			request.getInputStream();
			ServletInputStream isproductObject = request.getInputStream();
			JsonObject jsProductObjects = Json.createReader(isproductObject).readObject();
			JsonValue productJson = jsProductObjects.get("requests");
			// Same flattening of the requests array into comma-separated ids as in
			// getEmbeddedComponentDataList.
			String strIDs = productJson.toString().replaceAll("\"","");
			strIDs = strIDs.substring(1,(strIDs.length() -1));
			StringList bussel = new StringList();
			StringList relsel = new StringList();
			bussel.add(SELECT_PHYSICALID);
			bussel.add(SELECT_ISONCEINSTANTIABLE);
			bussel.add("attribute[LPAbstractRepReference.V_isMandatory]");

			String strArr[] = strIDs.split(",");
			Map requestedIds = new HashMap();
			ArrayList currIdsList = new ArrayList();
			for(int i=0; i<strArr.length; i++){
				requestedIds.put(strArr[i], "");
				currIdsList.add(strArr[i]);
			}

			List<String> objTypeList = new ArrayList<>();
			// Passing an empty type list makes setObjWithSelect look up each id's kind in the
			// database, giving one UObjectWithSelect per id in request order.
			ArrayList objList = setObjWithSelect(context, currIdsList, objTypeList);
			JSONArray jsonArrayForAggrItems = new JSONArray();
			Iterator selectListGroup = objList.iterator();  
			int relLevel = 1;
			String relPattern = "VPMInstance,VPMRepInstance,CATSysBehaviorLibRepInstance";     
			String typePattern = "VPMReference,VPMRepReference,Behavior_Continuous_BehLibRef,Behavior_Continuous_Root";
			while (selectListGroup.hasNext() ) {
				UObjectWithSelect selGrp = ( UObjectWithSelect)  selectListGroup.next();                 
				// Expands one level (relLevel) along the three instance relationships in
				// relPattern to the reference types in typePattern. It reads the physical id and
				// both flags for each related object, and the false and true arguments choose the
				// direction walked.
				MapList relatedObjects = selGrp.getRelatedObjects(context, relPattern, typePattern, bussel, relsel, false,true, (short) relLevel, "", "", 0);
				Iterator resultIterator = relatedObjects.iterator();
				while(resultIterator.hasNext()){
					Hashtable obj = (Hashtable) resultIterator.next();
					// Rows lacking any of the three selects are skipped. Both flags must equal the
					// exact text TRUE, so a value such as true does not count. A child reached
					// from two requested objects is added once per parent, since nothing removes
					// repeats.
					if ( obj.containsKey(SELECT_ISONCEINSTANTIABLE) && obj.containsKey("attribute[LPAbstractRepReference.V_isMandatory]")
							&& obj.containsKey(SELECT_PHYSICALID) ) {
						String isOnceInstantiable = (String)obj.get(SELECT_ISONCEINSTANTIABLE);
						String isMandatory = (String)obj.get("attribute[LPAbstractRepReference.V_isMandatory]");
						String strphysicalid = (String)obj.get(SELECT_PHYSICALID);
						if(isOnceInstantiable.equals("TRUE") && isMandatory.equals("TRUE") && !requestedIds.containsKey(strphysicalid)){
							JSONObject messageObject = new JSONObject();
							messageObject.put("physicalId", strphysicalid);
							messageObject.put("ECDataNotToTransfer", false);
							messageObject.put("aggrObj", true);
							messageObject.put("ContextInformation", true);
							jsonArrayForAggrItems.put(messageObject);
						}
					}
				}
			}

			JSONObject listObjectForAggrItems = new JSONObject();
			listObjectForAggrItems.put("aggrItems", jsonArrayForAggrItems);

			JSONObject listObject = new JSONObject();
			listObject.put("results", listObjectForAggrItems);

			return Response.ok(listObject.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		}
		catch (Exception ex) {
			return Response.serverError().entity(ex.toString()).build();
		}

	}


	/*
	    Tells whether the object is flagged as embedded component data
	*/
	private boolean isEmbeddedComponentData(matrix.db.Context context, String objId) throws Exception {

		// Reads the embedded-component flag through DomainObject.getInfo for one id and returns
		// true only when it equals TRUE ignoring case; a missing attribute gives false.
		// getNonECParentOfEmbeddedComponentData uses it to decide whether to keep climbing.
		boolean isEmbeddedComponentData = false;
		MapList objMapList = new MapList();
		String[] objIdArray = new String[1];
		objIdArray[0] = objId;
		StringList objSelects = new StringList();
		objSelects.addElement(DomainObject.getAttributeSelect("PLMEntity.V_usage"));
		objSelects.addElement(DomainObject.getAttributeSelect("XCADEmbeddedCmp.V_IsEmbeddedComponent"));
		objMapList = DomainObject.getInfo(context, objIdArray, objSelects);
		Iterator objItr = objMapList.iterator();
		while(objItr.hasNext()){
		  Map map = (Map)objItr.next();
		  if(map.containsKey(DomainObject.getAttributeSelect("XCADEmbeddedCmp.V_IsEmbeddedComponent"))){
			 Object isEC = map.get(DomainObject.getAttributeSelect("XCADEmbeddedCmp.V_IsEmbeddedComponent"));
			 isEmbeddedComponentData = (isEC.toString()).equalsIgnoreCase("TRUE") ? true : false;			 
		  }
		}
		
		return isEmbeddedComponentData;
	}

   /**
    * Climbs from an embedded component object to its nearest ancestor that is not embedded
    * component data and returns that ancestor's physical id. Each loop iteration asks for the
    * objects one level up across VPMInstance, then tests the parent it found.
    */
   private String getNonECParentOfEmbeddedComponentData(matrix.db.Context context, String objId) throws Exception {
		 
	  String parentId  = "";
	  boolean keepLooking = true;
	  while (keepLooking){
	    DomainObject domObj = new DomainObject(objId);
	    String relPattern = "VPMInstance";
	    String objWhereClause = "";
		StringList busSelects = new StringList();
		busSelects.add(SELECT_PHYSICALID);
		String relWhereExp = "";
		StringList relSelects = new StringList();
		// The symbolic name attribute_SpatialLocation is turned into the schema's real attribute
		// name before it is wrapped in an attribute select.
		String locAttr = PropertyUtil.getSchemaProperty(context, "attribute_SpatialLocation");
		relSelects.add(DomainObject.getAttributeSelect(locAttr));
		MapList relMapList = new MapList();
		String typePattern = "*";
		   // contact the database to get the related objects
        boolean getTo = true;
        // Only the to direction is followed, so the rows are the objects that point at objId
        // through VPMInstance, that is, one level up.
        boolean getFrom = false; 		
      
		if(Sys.getEnv("ODT_LOG_NAME") == null){ 
		    relMapList.addAll(domObj.getRelatedObjects(context, // matrix context
        		                             relPattern,  // relationship pattern
        		                             typePattern,    // type pattern
        		                             busSelects,        // object selects
        		                             relSelects,         // relationship selects
        		                             getTo,           // to direction
        		                             getFrom,          // from direction
         								     (short) 1,        // recursion level
        		                             objWhereClause,
                                             relWhereExp,
                                             0));	
		}	  

	    // When several VPMInstance links point at the object, each row overwrites parentId, so the
	    // last row returned is the one followed.
	    for(Iterator itr = relMapList.iterator();itr.hasNext();){
		  Map relatedObject = (Map)itr.next();
		  parentId = (String) relatedObject.get(SELECT_PHYSICALID);
        }

		// Walks up one instance level at a time until a parent that is not embedded component data
		// is reached. If no parent is found (always so with ODT_LOG_NAME set, where no lookup
		// happens), the walk stops at the last parent found, or "" when the object has none.
		if (relMapList.isEmpty() || !isEmbeddedComponentData(context, parentId)){
		  keepLooking = false;
		}
		// The next iteration starts from the parent just found; when the loop stops, parentId
		// holds the value that is returned.
		objId = parentId;	
     }	 
	 return parentId;	
   }


   /**
    * Wraps each id in a UObjectWithSelect through getObjectFromPid, keeping request order. A
    * non-empty types list must hold one type per id at the same index, or get(i) throws. An empty
    * list leaves each type blank, so the URL reads model//<id> and the type is looked up per id.
    */
   public ArrayList<UObjectWithSelect> setObjWithSelect(matrix.db.Context context, ArrayList<String> ids, List<String> types) throws MatrixException {
		ArrayList<UObjectWithSelect> objectList = new ArrayList<>();

		try {
			for (int i = 0; i < ids.size(); i++) {
				String currentID = ids.get(i);
				String currentType = "";
				if (types.size() > 0) {
					currentType = types.get(i);
				}
				UObjectWithSelect namedObjectFromPid = getObjectFromPid(context, currentID, "model/" + currentType + "/" + currentID, currentType);
				objectList.add(namedObjectFromPid);
			}

		} catch (Exception ex) {
			// The exception is rethrown unchanged, so callers see the same failure that
			// getObjectFromPid raised.
			throw ex;
		}


		return objectList;
	}
   
	/**
	 * Sets the context locale from the first Accept-Language entry. When the header is missing or
	 * empty, it uses a Locale built from the single string en-US.
	 */
	public static void setContextLocaleFromRequest(matrix.db.Context context, HttpServletRequest request) throws Exception {
		Locale locale = new Locale("en-US");

		String acceptLanguage = request.getHeader("Accept-Language");
		if (acceptLanguage != null && (!"".equals(acceptLanguage)))
		{
			// Only the first Accept-Language entry is used, as a language tag without its q value,
			// so "fr-FR,fr;q=0.9" gives language fr and region FR.
			locale = Locale.forLanguageTag(acceptLanguage.split(",")[0].split(";")[0].trim());

		}
		context.setLocale(locale);
	}

	/**
	 * Builds a UObjectWithSelect for a physical id: a business object when the meta type is bus, a
	 * relationship otherwise. With a blank currentType the type is looked up by id and the "//" in
	 * the URL is filled in, so model//p1 becomes model/bus/p1 when the lookup gives bus.
	 */
	public static UObjectWithSelect getObjectFromPid(matrix.db.Context context, String pid, String contextURL, String currentType) throws FrameworkException {
		String fullURL = contextURL;
		String type = currentType;
		if (type.equals("")) {
			type = GenericServiceImplementation.findTypeBusRelFromId(context, pid);
			fullURL = fullURL.replace("//", "/" + type + "/");
		}
		GenericServiceConstants.MetaType metaType = GenericServiceConstants.MetaType.build(type, jakarta.ws.rs.core.Response.Status.BAD_REQUEST);
		UObjectWithSelect objWithSelect;
		if (metaType.equals(GenericServiceConstants.MetaType.bus)) {
			DomainObject dobj = DomainObject.newInstance(context, pid);
			objWithSelect = new UObjectWithSelect(dobj);
		} else {
			DomainRelationship rel = DomainRelationship.newInstance(context, pid);
			objWithSelect = new UObjectWithSelect(rel);
		}
		objWithSelect.setUrl(fullURL);
		return objWithSelect;
	}
	
	/**
	 * Returns true only when the embedded-component attribute reads TRUE in any case, and false
	 * when it is absent or holds anything else. It calls getInfo once per id, so
	 * getEmbeddedComponentDataList makes one database round trip per requested id.
	 */
	private boolean isDataEC(matrix.db.Context context, String objId) throws Exception {

		boolean isEC = false;
		MapList objMapList = new MapList();
		String[] objIdArray = new String[1];
		objIdArray[0] = objId;
		StringList objSelects = new StringList();
		objSelects.addElement(DomainObject.getAttributeSelect("XCADEmbeddedCmp.V_IsEmbeddedComponent"));
		objMapList = DomainObject.getInfo(context, objIdArray, objSelects);
		Iterator objItr = objMapList.iterator();
		while(objItr.hasNext()){
		  Map map = (Map)objItr.next();
		  if(map.containsKey(DomainObject.getAttributeSelect("XCADEmbeddedCmp.V_IsEmbeddedComponent"))){
			 Object isEmbeddedComponent = map.get(DomainObject.getAttributeSelect("XCADEmbeddedCmp.V_IsEmbeddedComponent"));
			 isEC = (isEmbeddedComponent.toString()).equalsIgnoreCase("TRUE") ? true : false;			 
		  }
		}
		
		
		return isEC;
	}

	
	
	/**
	 * Gets other data about the related completion information.
	 *
	 * @return JSONObject The completion result data
	 */
	private JSONObject getCompletionFromObjectIds(matrix.db.Context context,  StringList objIds, StringList pidlist) throws Exception {

		// Runs lifecycle completion on the physical ids in objIds for the Share scope with Web
		// origin, then splits the completed set by the preprocessing result. The cids in pidlist
		// skip completion and are appended to validList as they are. Returns
		// {"validList":[...],"invalidList":[...]}.
		String origin = "Web"; //$NON-NLS-1$
		String scope = "Share";
		JSONObject result = new JSONObject();
		
		Map requestedIds = new HashMap();
		ArrayList currIdsList = new ArrayList();
		for(int i=0; i<objIds.size(); i++){
			requestedIds.put(objIds.getElement(i), "");
			currIdsList.add(objIds.getElement(i));
		}
	  	JSONObject preProcessResultsObj  = null;
		CompletionObject com = new CompletionObject();
 		LifecycleExtensionServices lifecycleServices = LifecycleExtensionServices.getInstance();
		// The table packed from the requested ids is stored on the CompletionObject before
		// callPreprocessing runs, and the same table is unpacked afterwards into valid and invalid
		// ids.
		Hashtable completionTable = lifecycleServices.packInitialCompletionTable(currIdsList,null,true,com);                
		 
		com.setCompletionTable(completionTable);         
		com.setOrigin(origin);
		preProcessResultsObj = lifecycleServices.callPreprocessing(context,scope,false,com);

		System.out.println("preProcessResults = " + preProcessResultsObj.toString());

		System.out.println("<<<<<<<<<<<<<<< CompletionObject = " + com.toString());

		ArrayList listOfInvalidsList = new ArrayList();
		ArrayList listOfValidsList = new ArrayList();
              
		JSONArray jsArrayIdsValids = new JSONArray();
		JSONArray jsArrayIdsInvalids = new JSONArray();

		// Check the status of valid id list
		if (preProcessResultsObj.contains(RESULT) && MESSAGE_SUCCESS.equals(preProcessResultsObj.get(RESULT))) {
				
			listOfValidsList.addAll(lifecycleServices.unpackValidCompletionTable(completionTable,com));
			Iterator validItr = listOfValidsList.iterator();
			
	        while (validItr.hasNext()) {
	    		String sobjId = (String)validItr.next();

	        	// keep only business objects
	        	String type = GenericServiceImplementation.findTypeBusRelFromId(context,sobjId);   

	        	if ("bus".equals(type)) { 			 
	                jsArrayIdsValids.put(sobjId);
	        	}
	        }
		} else if (preProcessResultsObj.contains(RESULT) && preProcessResultsObj.get(RESULT).toString().contains("failure")) {
			listOfInvalidsList.addAll(lifecycleServices.unpackNotValidCompletionTable(completionTable,com));
			Iterator invalidItr = listOfInvalidsList.iterator();
		    while (invalidItr.hasNext()) {
				String objId = (String)invalidItr.next();
				
				jsArrayIdsInvalids.put(objId);
			}		
		}else if (preProcessResultsObj.contains(RESULT) && preProcessResultsObj.get(RESULT).toString().contains("partial")) {
			
		   // In the partial case both lists are filled, and unlike the success case, the valid ids
		   // are not narrowed to business objects.
		   ArrayList unpackedInvalidsList = lifecycleServices.unpackNotValidCompletionTable(completionTable,com);
		   listOfInvalidsList.addAll(unpackedInvalidsList);
		   // addAll has already copied the entries into listOfInvalidsList, so clearing the
		   // unpacked list afterwards does not empty it.
		   unpackedInvalidsList.clear();
		   listOfValidsList.addAll(lifecycleServices.unpackValidCompletionTable(completionTable,com)); 
		   Iterator invalidItr = listOfInvalidsList.iterator();
		   while (invalidItr.hasNext()) {
			       String objId = (String)invalidItr.next();
	               jsArrayIdsInvalids.put(objId);
		   }		 

		   Iterator validItr = listOfValidsList.iterator();
		   while (validItr.hasNext()) {
			   	   String objId = (String)validItr.next();
	               jsArrayIdsValids.put(objId);
		   }
		}

		// Contextual ids are appended after the completed ones, so they appear in validList even
		// when completion reported failure.
		Iterator pitr = pidlist.iterator();

		while(pitr.hasNext()){
			String objId = (String) pitr.next();
			jsArrayIdsValids.put(objId);
		}

		result.put("validList", jsArrayIdsValids);
		result.put("invalidList", jsArrayIdsInvalids);		                 

		return result;
	}
	
	
	/**
	 * Returns the list of private projects .
	 *
	 * @param context the matrix context
	 */
	private JSONObject getListOfPrivateProjects(matrix.db.Context context) throws Exception {
		// Lists the titles of projects whose PnO Visibility is Private, returned as
		// {"PrivateProjectList":[titles]} in the order the query iterator yields them.
		JSONObject jsonObjectForProjects = new JSONObject();
		JSONArray privateProjectListArray = new JSONArray();
        String pnoVisibilityValue = "Private";
		// The query is iterated under a separate frame context named getProjects, which must be
		// started before getIterator and shut down afterwards. The Query itself is opened and
		// closed on the caller's context.
		matrix.db.Context callContext = context.getFrameContext("getProjects");

	    String whereExpression = "(" + SELECT_PNOVISIBILITY + LIKEQ + pnoVisibilityValue + "\')";
		
		Query query = new Query();
		query.open(context);
		query.setBusinessObjectType(TYPE_PNOPROJECT);
		query.setBusinessObjectName(QUERY_WILDCARD);
		query.setBusinessObjectRevision(DASH);
		query.setVaultPattern(QUERY_WILDCARD);

		StringList selectStmts = new StringList();
		selectStmts.addElement(SELECT_PNOVISIBILITY);
		selectStmts.addElement(SELECT_PROJECTTITLE);


		try {
		    callContext.start(false);

			query.setWhereExpression(whereExpression);
			QueryIterator queryItr = query.getIterator(callContext, selectStmts, (short) 1000, null, false);

			try {
				Set<String> projectIdSet = new HashSet<String>();
				while (queryItr.hasNext()) {
					BusinessObjectWithSelect bst = queryItr.next();
					String strPnOVisibility = bst.getSelectData(SELECT_PNOVISIBILITY);
					strPnOVisibility = strPnOVisibility.toLowerCase();			
					// Each row is checked again after the where clause. Only a visibility equal to
					// private, in any case, adds the project title; public, protected and empty
					// values are skipped.
					if(!strPnOVisibility.isEmpty() ) {					
						if(strPnOVisibility.equalsIgnoreCase("public")){
						    // do nothing
						}
                        else if(strPnOVisibility.equalsIgnoreCase("protected")){
						   						 
						}
						else if (strPnOVisibility.equalsIgnoreCase("private")){
					         privateProjectListArray.put(bst.getSelectData(SELECT_PROJECTTITLE));							
						}
				    }					
				}

			} finally {
				// The iterator is closed before the frame context is shut down and the query
				// closed, which is the reverse of the order in which they were opened.
				queryItr.close();
			}
		} finally {
		    callContext.shutdown();
			query.close(context);
		}
		
        jsonObjectForProjects.put("PrivateProjectList",privateProjectListArray);
		
		return jsonObjectForProjects;
	}
	
	
	/**
	 * Get other data about the object ids related completion information.
	 *
	 * @param request the request carrying the ids
	 * @return Response
	 */
	@POST
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    @Consumes({ "application/ds-json", MediaType.APPLICATION_JSON })
	@Path("/getCompletedData")
		public Response getCompletedData(@Context HttpServletRequest request) throws MatrixException, IOException {
		// Splits the requested ids into plain physical ids, which go through completion, and ids
		// starting with cid:, which are passed through as valid. Replies
		// {"results":[{"validList":[...],"invalidList":[...]}]}. Any failure after authentication,
		// including a malformed body, returns 400 with the text Bad Request.
		matrix.db.Context context = null;
		JSONObject completionData = new JSONObject();
		
		try {
			System.out.print("getCompletedData ");
			//***************************************************
			//AUTHENTICATE PASSPORT
			//***************************************************
			try {
				context = authenticate(request);
				setContextLocaleFromRequest(context, request);
				
			} catch (Exception ex) {
				return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised Access").build();
			}	
		 
			ServletInputStream isproductObject = request.getInputStream();
			JsonObject jsProductObjects = Json.createReader(isproductObject).readObject();
			JsonValue productJson = jsProductObjects.get("requests");	
			// Same flattening of the requests array into comma-separated ids as in
			// getEmbeddedComponentDataList.
			String strIDs = productJson.toString().replaceAll("\"","");
			strIDs = strIDs.substring(1,(strIDs.length() -1));
			String strArr[] = strIDs.split(",");			
		  			
			JSONArray resultArray = new JSONArray();
			StringList physicalIdList = new StringList();
			StringList cidList = new StringList();
			for(int i=0; i<strArr.length; i++){
				if(!isCID(strArr[i])){
				    physicalIdList.add(strArr[i]);
				}
				else{
					cidList.add(strArr[i]);
				}
			}				

			JSONObject json = getCompletionFromObjectIds(context,physicalIdList,cidList);                          					

			resultArray.put(json);					
			completionData.put("results", resultArray);					

			return Response.ok(completionData.toString(), MediaType.APPLICATION_JSON_TYPE).build();

		} catch (Exception ex) {
		    ex.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).entity(BAD_REQUEST).build();
		}
		
	}

	/**
	 * Returns {"PrivateProjects":{"PrivateProjectList":[...]}} for the authenticated user;
	 * failures after authentication return 500 with the exception text.
	 */
	@GET
	@Path("getPrivateProjectList")
    @Consumes({ "application/ds-json", MediaType.APPLICATION_JSON })
	@Produces({ "application/xml", "application/ds-json", MediaType.APPLICATION_JSON })
	public Response getPrivateProjectList(@Context HttpServletRequest request) throws MatrixException  {
		matrix.db.Context context = null;
		
		try {
			System.out.print("getAttributesForAccessRights ");
			
			//***************************************************
			//AUTHENTICATE PASSPORT
			//***************************************************
			try {
				context = authenticate(request);
				setContextLocaleFromRequest(context, request);
				
			} catch (Exception ex) {
				return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised Access").build();
			}

			request.getInputStream();
			ServletInputStream isproductObject = request.getInputStream();
			
            JSONObject jsonObjectForProjects = getListOfPrivateProjects(context);
            JSONObject messageObject = new JSONObject();
            messageObject.put("PrivateProjects",jsonObjectForProjects);

			return Response.ok(messageObject.toString(), MediaType.APPLICATION_JSON_TYPE).build();	
		}
		catch (Exception ex) {
			return Response.serverError().entity(ex.toString()).build();
		}
	}
	/**
	 * Detects if the input is a contextID. True returned if it is false
	 * otherwise
	 */
	private static boolean isCID(String id) {
		// A contextual id is any string starting with cid:; null and every other string give
		// false.
		if (null != id && id.startsWith("cid:")) {
			return true;
		}

		return false;
	}

	/**
	 * Get the list of selectables for contextual and non-contextual object info
	 * used for Access rights
	 *
	 */
	private StringList getSelectablesForAccessRights(boolean isContextual) {
		// The contextual list reads organization, project and owner through the branch, and uses
		// branch itself as the revision. The non-contextual list reads them from the object and
		// adds revision and the v_IsEmbeddedComponent attribute. Keys read back with getSelectData
		// must match these strings exactly.
		StringList selectList = null;

		if (true == isContextual) {
			selectList = new StringList(new String[] {
					"branch.organization",
					"branch.project",
					"attribute[PLMEntity.V_Name]",
					"attribute[PLMInstance.PLM_ExternalID]",
					"attribute[Title]",
					"name",
					"branch.owner",
					"branch",
					"physicalid",
					"type",
					"attribute[PLMEntity.V_usage]",
					"branch.project.property[Title].value",
					"branch.organization.property[Title].value"
			});
		} else {
			selectList = new StringList(new String[] {
					"organization",
					"project",
					"attribute[PLMEntity.V_Name]",
					"attribute[PLMInstance.PLM_ExternalID]",
					"attribute[Title]",
					"name",
					"owner",
					"revision",
					"physicalid",
					"type",
					"attribute[v_IsEmbeddedComponent]",
					"attribute[PLMEntity.V_usage]",
					"project.property[Title].value",
					"organization.property[Title].value"
			});

		}

		return selectList;
	}
	/**
	 * Service to return other data about the related info
	 *
	 * @param request the request carrying the ids
	 * @return Response
	 */
	@POST
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    @Consumes({ "application/ds-json", MediaType.APPLICATION_JSON })
	@Path("getAttributesForAccessRights")
	public Response getAttributesForAccessRights(@Context HttpServletRequest request) throws Exception {
		// Builds a display record for each requested object and splits the ids into valid and
		// invalid by exact type name. Replies
		// {"results":[records],"completionData":{"validList":[...],"invalidList":[...]}}.
		// Non-contextual records come first, then contextual ones, each group in the order its
		// bulk fetch returns them.
		matrix.db.Context context = null;

		try {
			System.out.print("getAttributesForAccessRights ");
			
			//***************************************************
			//AUTHENTICATE PASSPORT
			//***************************************************
			try {
				context = authenticate(request);
				setContextLocaleFromRequest(context, request);
				
			} catch (Exception ex) {
				return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised Access").build();
			}

			request.getInputStream();
			ServletInputStream isproductObject = request.getInputStream();
			JsonObject jsObjectIDs = Json.createReader(isproductObject).readObject();
			JsonValue productJson = jsObjectIDs.get("requests");
			// Same flattening of the requests array into comma-separated ids as in
			// getEmbeddedComponentDataList.
			String strIDs = productJson.toString().replaceAll("\"","");
			strIDs = strIDs.substring(1,(strIDs.length() -1));
			String strArr[] = strIDs.split(",");
			StringList contextualObjIdsList = new StringList();
			StringList nonContextualObjIdsList = new StringList();

			// Ids starting with cid: are fetched with the branch-based selects, and all others
			// with the object-level ones.
			for(int i=0; i<strArr.length; i++){
				if(isCID(strArr[i]))
					contextualObjIdsList.add(strArr[i]);
				else
					nonContextualObjIdsList.add(strArr[i]);
			}


			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArrayObjects = new JSONArray();
			JSONArray jsonArrayInvalidObjects = new JSONArray();
			JSONArray jsonArrayForResults = new JSONArray();

			// For contextual object ids
			StringList contextualSelectableList = getSelectablesForAccessRights(true);
			BusinessObjectWithSelectList contextualBusObjList = new BusinessObjectWithSelectList();
			// The bulk fetch is skipped for an empty id list, which leaves an empty result list so
			// the matching loop below does not run.
			if ( contextualObjIdsList.size() > 0 ) {
				contextualBusObjList = BusinessObject.getSelectBusinessObjectData(context,
						contextualObjIdsList,
						contextualSelectableList);
			}
			
			// For non-contextual object ids
			StringList nonContextualSelectableList = getSelectablesForAccessRights(false);
			BusinessObjectWithSelectList nonContextualBusObjList = new BusinessObjectWithSelectList();
			if ( nonContextualObjIdsList.size() > 0 ) {
				nonContextualBusObjList = BusinessObject.getSelectBusinessObjectData(context,
						nonContextualObjIdsList,
						nonContextualSelectableList);
			}

			for ( int i = 0; i < nonContextualBusObjList.size(); i++ )  {
				BusinessObjectWithSelect currentBusObj = nonContextualBusObjList.elementAt(i);

				// Example of the name chain below: with a blank Title and V_Name and a
				// PLM_ExternalID of ext-1, the name is ext-1. The plain object name is used only
				// when all three are blank or missing.
				Attribute currAttr = getTitleAttribute(context, currentBusObj);

				JSONObject messageObject = new JSONObject();
				messageObject.put("organization", currentBusObj.getSelectData("organization"));	
				messageObject.put("project", currentBusObj.getSelectData("project"));
				messageObject.put("type", currentBusObj.getSelectData("type"));
				messageObject.put("orgTitle", currentBusObj.getSelectData("organization.property[Title].value") );
				messageObject.put("collabSpaceTitle", currentBusObj.getSelectData("project.property[Title].value"));
				messageObject.put("PLMEntity", currentBusObj.getSelectData("attribute[PLMEntity.V_usage]"));
				String nameValue = "";

				if ( null != currAttr )
					nameValue = currAttr.getValue();

				if ( null == nameValue || nameValue.trim().isEmpty() )
					nameValue = (currentBusObj.getSelectData("attribute[PLMEntity.V_Name]"));

				if ( null == nameValue || nameValue.trim().isEmpty() )
					nameValue = (currentBusObj.getSelectData("attribute[PLMInstance.PLM_ExternalID]"));

				if ( null == nameValue || nameValue.trim().isEmpty() )
					nameValue =currentBusObj.getSelectData("name");

				messageObject.put("name", nameValue);

				String phyId = currentBusObj.getSelectData("physicalid");
				BusinessObject busObj = new BusinessObject(phyId);
				DomainObject dObj = null;
				boolean isPort = false;
				boolean isConnection = false;
				// busObj is never null here, so exists decides whether the kind checks run. An id
				// that no longer exists is reported with isPortConnection false.
				if(busObj != null && busObj.exists(context))
				{
					dObj =  new DomainObject(busObj);
					if( dObj != null )
					{
						isPort = dObj.isKindOf(context, "PLMPort");
						isConnection = dObj.isKindOf(context, "PLMConnection");
					}
				}
				messageObject.put("isPortConnection", isPort || isConnection);
				// The owner's full name costs further MQL calls per object, made by
				// getResponsibleFullName.
				String responsibleName = getResponsibleFullName(context,phyId);
				messageObject.put("owner", currentBusObj.getSelectData("owner"));
				messageObject.put("responsibleName", responsibleName);

				String keyType = currentBusObj.getSelectData("type");
				String revVal = currentBusObj.getSelectData("revision");

				// Any type whose name contains Workspace is reported with an empty revision.
				if ( keyType.contains("Workspace") ) {
					revVal = "";
				}

				messageObject.put("Revision", revVal);
				messageObject.put("physicalId", phyId);

				// The icon file is looked up under the type's admin alias. For a VPMReference
				// whose usage is 3DPart, both the icon and the label are replaced, giving
				// /snresources/images/icons/small/I_3DPart.png.
				String typeName = FrameworkUtil.getAliasForAdmin(context, "type", keyType, true);
				String typeDisplayName = keyType;
				String iconFileName = "";
				try {
					iconFileName = EnoviaResourceBundle.getProperty(context, "emxFramework.smallIcon." + typeName);
					typeDisplayName = EnoviaResourceBundle.getTypeI18NString(context, keyType, context.getLocale().getLanguage());
					String ENTITY3DPART = "3DPart";
					if((currentBusObj.getSelectData("attribute[PLMEntity.V_usage]")).equals(ENTITY3DPART) && keyType.equals("VPMReference"))
					{
						iconFileName = "I_" + ENTITY3DPART + ".png";
						typeDisplayName = EnoviaResourceBundle.getProperty(context,"emxENOLifecycleServicesStringResource",context.getLocale(),"emxFramework.Type." + ENTITY3DPART);
					}

				} catch (FrameworkException ee) {
					// use the default icon
					iconFileName = EnoviaResourceBundle.getProperty(context, "emxFramework.smallIcon.defaultType");
				}

				// After a FrameworkException the icon falls back to the default one.
				// typeDisplayName keeps whatever value it had reached: the raw type name, unless
				// the localized lookup had already succeeded.
				messageObject.put("typeIcon", "/snresources/images/icons/small/" + iconFileName);
				messageObject.put("typeDisplayName", typeDisplayName);

				// put the entry into validIds (or) InValidIds
				if(BLOCKEDTYPEFORSHARE.containsKey(keyType)){
					// Only exact type names match here, so a subtype of a listed type counts as
					// valid, unlike in getListOfSupportedNotSupportedIds.
					if ( BLOCKEDTYPEFORSHARE.get(keyType).booleanValue() ) {
						jsonArrayInvalidObjects.put(phyId);
					} else {
						jsonArrayObjects.put(phyId);
					}
				} else {
					jsonArrayObjects.put(phyId);
				}
				jsonArrayForResults.put(messageObject);
			}


			// Contextual records read organization, project and owner through branch selects and
			// report branch as the Revision.
			for ( int i = 0; i < contextualBusObjList.size(); i++ )  {

				BusinessObjectWithSelect currentBusObj = contextualBusObjList.elementAt(i);

				Attribute currAttr = getTitleAttribute(context, currentBusObj);

				JSONObject messageObject = new JSONObject();
				messageObject.put("organization", currentBusObj.getSelectData("branch.organization"));
				messageObject.put("project", currentBusObj.getSelectData("branch.project"));
				messageObject.put("type", currentBusObj.getSelectData("type"));
				messageObject.put("orgTitle", currentBusObj.getSelectData("branch.organization.property[Title].value") );
				messageObject.put("collabSpaceTitle", currentBusObj.getSelectData("branch.project.property[Title].value"));
				messageObject.put("PLMEntity", currentBusObj.getSelectData("attribute[PLMEntity.V_usage]"));
				String nameValue = "";

				if ( null != currAttr )
					nameValue = currAttr.getValue();

				if ( null == nameValue || nameValue.trim().isEmpty() )
					nameValue  = (currentBusObj.getSelectData("attribute[PLMEntity.V_Name]"));

				if ( null == nameValue || nameValue.trim().isEmpty() )
					nameValue  = (currentBusObj.getSelectData("attribute[PLMInstance.PLM_ExternalID]"));

				if ( null == nameValue || nameValue.trim().isEmpty() )
					nameValue = currentBusObj.getSelectData("name");

				messageObject.put("name", nameValue);

				// The physical id is taken by index from contextualObjIdsList rather than from the
				// fetched data, so record i is paired with the i-th requested cid. This needs the
				// bulk fetch to return one entry per id in request order.
				String phyId = contextualObjIdsList.getElement(i);
				BusinessObject busObj = new BusinessObject(phyId);
				DomainObject dObj = null; boolean isPort = false; boolean isConnection = false;
				if(busObj != null && busObj.exists(context))
				{
					dObj =  new DomainObject(busObj);

					if( dObj != null )
					{
						isPort = dObj.isKindOf(context, "PLMPort");
						isConnection = dObj.isKindOf(context, "PLMConnection");
					}
				}
				messageObject.put("isPortConnection", isPort || isConnection);
				String responsibleName = getResponsibleFullName(context,phyId);
				messageObject.put("owner", currentBusObj.getSelectData("branch.owner"));
				messageObject.put("responsibleName", responsibleName);

				String keyType = currentBusObj.getSelectData("type");

				messageObject.put("Revision", currentBusObj.getSelectData("branch"));
				messageObject.put("physicalId", phyId);

				String typeName = FrameworkUtil.getAliasForAdmin(context, "type", keyType, true);
				String typeDisplayName = keyType;
				String iconFileName = "";
				try {
					iconFileName = EnoviaResourceBundle.getProperty(context, "emxFramework.smallIcon." + typeName);
					typeDisplayName = EnoviaResourceBundle.getTypeI18NString(context, keyType, context.getLocale().getLanguage());
					String ENTITY3DPART = "3DPart";
					if((currentBusObj.getSelectData("attribute[PLMEntity.V_usage]")).equals(ENTITY3DPART) && keyType.equals("VPMReference"))
					{
						iconFileName = "I_" + ENTITY3DPART + ".png";
						typeDisplayName = EnoviaResourceBundle.getProperty(context,"emxENOLifecycleServicesStringResource",context.getLocale(),"emxFramework.Type." + ENTITY3DPART);
					}

				} catch (FrameworkException ee) {
					// use the default icon
					iconFileName = EnoviaResourceBundle.getProperty(context, "emxFramework.smallIcon.defaultType");
				}

				messageObject.put("typeIcon", "/snresources/images/icons/small/" + iconFileName);
				messageObject.put("typeDisplayName", typeDisplayName);

				// put the entry into validIds (or) InValidIds
				if(BLOCKEDTYPEFORSHARE.containsKey(keyType)){
					if ( BLOCKEDTYPEFORSHARE.get(keyType).booleanValue() ) {
						jsonArrayInvalidObjects.put(phyId);
					} else {
						jsonArrayObjects.put(phyId);
					}
				} else {
					jsonArrayObjects.put(phyId);
				}
				jsonArrayForResults.put(messageObject);
			}


			jsonObject.put("validList", jsonArrayObjects);
			jsonObject.put("invalidList", jsonArrayInvalidObjects);

			JSONObject listObjectForResults = new JSONObject();
			listObjectForResults.put("results", jsonArrayForResults);
			listObjectForResults.put("completionData", jsonObject);

			return Response.ok(listObjectForResults.toString(), MediaType.APPLICATION_JSON_TYPE).build();

		}
		catch (Exception ex) {
			return Response.serverError().entity(ex.toString()).build();
		}
	}

	/**
	 * Returns the first attribute named Title, or ending in .Title, that has a non-blank value, in
	 * the order getAttributes lists them. It returns null when none qualifies, which sends the
	 * caller on to the V_Name fallback. Each call is an extra attribute read on top of the bulk
	 * select.
	 */
	private Attribute getTitleAttribute(matrix.db.Context context, BusinessObjectWithSelect currentBusObj) throws Exception
	{
		Attribute titleAttr = null;
		Iterator aitr = (currentBusObj.getAttributes(context)).getAttributes().iterator();
		while (aitr.hasNext()) {
			Attribute currAttr = (Attribute) aitr.next();
			String attrName = currAttr.getName();
			if ( (attrName.endsWith(".Title") || attrName.equals("Title") ) ) {
				if (null != currAttr.getValue() && currAttr.getValue().trim().isEmpty() == false) {
					titleAttr = currAttr;
					break;
				}
			}
		}
		return titleAttr;
	}

	/**
	 * Sorts each id of objIdTypeList into validList or invalidList. A listed type is sorted
	 * straight by its table value. Any other id must exist and pass checkAccess with 0, and is
	 * then blocked when isKindOf matches any listed type. Ids that do not exist or fail the access
	 * check go into neither list.
	 */
	private JSONObject getListOfSupportedNotSupportedIds(matrix.db.Context context, Hashtable<String, String> objIdTypeList) throws Exception {

		JSONObject jsonObjectForIds = new JSONObject();
		JSONArray validIds = new JSONArray();
		JSONArray invalidIds = new JSONArray();
		// A Hashtable's enumeration order is not the request order, so both output lists may come
		// back in a different order than the ids were sent.
		Enumeration objIdKeys = objIdTypeList.keys();
		while(objIdKeys.hasMoreElements()) {
			String key = (String)objIdKeys.nextElement();
			String type = objIdTypeList.get(key);
			if(!BLOCKEDTYPEFORSHARE.containsKey(type)){
				BusinessObject busObj = new BusinessObject(key);
				DomainObject dObj = null;
				if ( busObj != null && busObj.exists(context) && busObj.checkAccess(context, (short) 0) ) {
					dObj = new DomainObject(busObj);

					if ( dObj != null ) {
						Enumeration blockedTypes = BLOCKEDTYPEFORSHARE.keys();
						boolean isKind = false;
						// blocked as soon as the object is a kind of any blocked type
						while(blockedTypes.hasMoreElements() && !isKind) {
							String blockedType = (String)blockedTypes.nextElement();
							isKind = dObj.isKindOf(context, blockedType);
						}

						if(isKind){
							invalidIds.put(key);
						}else{
							validIds.put(key);
						}
					}
				}
			}else{
			    if(BLOCKEDTYPEFORSHARE.get(type)){
					invalidIds.put(key);
				}else{
					validIds.put(key);
				}
			}
		}
		// A mixed selection is all-or-nothing: if anything is blocked, validList is emptied.
		// Example: A of an unlisted type and B of type Route give validList [] and invalidList
		// [B].
		if(invalidIds.length() > 0 && validIds.length() > 0){
			validIds = new JSONArray();
		}
		jsonObjectForIds.put("validList",validIds);
		jsonObjectForIds.put("invalidList",invalidIds);

		return jsonObjectForIds;
	}

	/**
	 * Accepts {"requests":[{"objectID":...,"type":...}]} and replies
	 * {"results":[{"validList":[...],"invalidList":[...]}]}. The type sent by the client decides
	 * the first check in getListOfSupportedNotSupportedIds.
	 */
	@POST
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
	@Consumes({ "application/ds-json", MediaType.APPLICATION_JSON })
	@Path("isTypeSupportedToCommand")
	public Response isTypeSupportedToCommand(@Context HttpServletRequest request) throws Exception{

		matrix.db.Context context = null;

		try {
			System.out.print("getCompletedData ");
			//***************************************************
			//AUTHENTICATE PASSPORT
			//***************************************************
			try {
				context = authenticate(request);
				setContextLocaleFromRequest(context, request);

			} catch (Exception ex) {
				return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorised Access").build();
			}

			ServletInputStream isproductObject = request.getInputStream();
			JsonObject jsProductObjects = Json.createReader(isproductObject).readObject();
			JsonArray requestArray = jsProductObjects.getJsonArray("requests");
			// The map is keyed by objectID, so a repeated id keeps the type of its last entry.
			Hashtable typeMap = new Hashtable<>();
			for(Iterator reqitr=requestArray.iterator(); reqitr.hasNext();){
				JsonValue jsVal = (JsonValue) reqitr.next();
				// An entry that is not an object, or lacks a string objectID or type, stops the
				// whole call with 400. A body without a requests array fails when it is iterated
				// and also gets 400, from the outer catch.
				try {
					JsonObject requestObj = (JsonObject) jsVal;
					String phyID = requestObj.getString("objectID");
					String typeName = requestObj.getString("type");
					typeMap.put(phyID, typeName);
				}                
				catch (Exception ex) {
                    ex.printStackTrace();
					return Response.status(Response.Status.BAD_REQUEST).entity(BAD_REQUEST).build();
				}
			}
			JSONArray result = new JSONArray();			
			JSONObject requestedObject = new JSONObject();			
			JSONObject json = getListOfSupportedNotSupportedIds(context,typeMap);
			result.put(json);			
			requestedObject.put("results",result);			
			return Response.ok(requestedObject.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception ex) {
			ex.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).entity(BAD_REQUEST).build();
		}
	}
	/**
	 * Looks up the owner of objId with MQL, then that owner's Person first and last names, and
	 * returns "first last". It returns "" when the name query fails. For contextual ids the owner
	 * is read through the branch.
	 */
	private String getResponsibleFullName(matrix.db.Context context, String objId) throws MatrixException{
		
		String fullName = "";
		String env = Sys.getEnv("ODT_LOG_NAME");		
		String cmdOwner = null;
		
		if(isCID(objId))
			cmdOwner = "print bus $1 select branch.owner;";
		else
		    cmdOwner = "print bus $1 select owner;";
		System.out.println("cmd:" + cmdOwner);
        String result = null;
		// When ODT_LOG_NAME is set, no MQL runs for the owner and the fixed text below, in the
		// same layout as a print reply, is parsed instead.
		if(env == null)
			result = MqlUtil.mqlCommand(context, cmdOwner, objId);
		else
			result = "business object  VPMReference prd-51235470-00000015 A.1\n" +
					"    owner = VPLMODTLeader1";
        System.out.println("mqlResult:" + result);
        // The reply's first line is the object header and the second holds owner = name; taking
        // everything two characters past the = skips "= ". Example: in "    owner = userA" the =
        // is at index 10, so substring(12) gives userA. These nextToken calls sit outside the try,
        // so a reply with fewer than two lines throws NoSuchElementException out of this method.
        StringTokenizer stk = new StringTokenizer(result, "\n");
        stk.nextToken();
        String ownerName = stk.nextToken();
        int ind = ownerName.indexOf('=');
        ownerName = ownerName.substring(ind + 2, ownerName.length());

        // Queries Person objects named after the owner, in any revision, printing the first and
        // last name for each match.
        String cmdAdd = "temp query bus Person $1 * select attribute[First Name] attribute[Last Name];";

		try {
			// This query runs once in every case. With ODT_LOG_NAME unset it runs a second time,
			// and that reply is the one parsed.
			String resultAdd = MqlUtil.mqlCommand(context, cmdAdd, ownerName);
			if(env == null)
				resultAdd = MqlUtil.mqlCommand(context, cmdAdd, ownerName);
			else
				resultAdd = "business object  VPMReference prd-51235470-00000015 A.1\n"+ 
			             	"    attribute[First Name] = VPLMODTLeader1" + "\n" + 
		                    "  attribute[Last Name] = VPLMODTLeader1";
			// Each matching Person takes three lines: header, first name and last name. With
			// several matches, the last one's name is the one kept.
			if(resultAdd != null && resultAdd.length() > 0){
				stk = new StringTokenizer(resultAdd, "\n");
				while(stk.hasMoreTokens()){
					// skip the business object header line
					stk.nextToken();
					String firstNameLine = stk.nextToken();
					// Fixed offsets 28 and 27 skip the label text of each printed attribute line,
					// so this depends on the exact MQL output layout; a shorter line throws
					// StringIndexOutOfBoundsException, which the catch below turns into an empty
					// or partial full name.
					String firstName = firstNameLine.substring(28, firstNameLine.length());
					String lastNameLine = stk.nextToken();
					String lastName = lastNameLine.substring(27, lastNameLine.length());
					fullName = firstName + " " + lastName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fullName;
	}
	
}
