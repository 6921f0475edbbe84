package com.lanvebex.basicServicesClasses;

import com.lanvebex.properties.itf.ENOUObjectItf;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.DecoratedOid;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.HistoryList;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Wraps one business object or relationship behind a single select interface. Exactly one of
 * busWS, buswrapper, relWS or relwrapper is set, and every method picks its branch by testing
 * which one is non-null.
 */
public class UObjectWithSelect implements ENOUObjectItf {

	private static final String TYPE_BO = "Class";

	private static final String TYPE_REL = "RelationClass";

	public static final String TYPE_BO_META = "bus";

	public static final String TYPE_REL_META = "rel";

	public static final String attribute_v_name = "attribute[PLMEntity.V_Name]";

	public static final String attribute_title = "attribute[Title]";

	public static final String attribute_externalid = "attribute[PLMInstance.PLM_ExternalID]";

	// Direct DomainObject selectables
	public static final String NAME = "name";

	public static final String CURRENT = "current";

	public static final String PROJECT = "project";

	public static final String PROJECTTITLE = "project.property[Title].value";

	public static final String REVISION = "revision";

	public static final String V_USAGE = "attribute[PLMEntity.V_usage]";

	public static final String V_CADORIGIN = "attribute[XCADExtension.V_CADOrigin]";

	public  static final String V_IsEmbeddedComponent = "attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]";

	public static final String REPOPRIVILEGE = "attribute[RepoPrivilege]";

	public static final String ORGANIZATION = "organization";

	public static final String ORGANIZATIONTITLE = "organization.property[Title].value";

	public static final String OWNER = "owner";

	public static final String _3DSHAPE = "3DShape";

	public static final String ISEMBEDDEDCOMPONENT = "attribute[v_IsEmbeddedComponent]";

	// ... Branch attributes
	public static final String BRANCH = "branch";

	public static final String BRANCH_CURRENT = "branch.current";

	public static final String BRANCH_PROJECT = "branch.project";

	public static final String BRANCH_PROJECTTITLE = "branch.project.property[Title].value";

	public static final String BRANCH_ORGANIZATION = "branch.organization";

	public static final String BRANCH_ORGANIZATIONTITLE = "branch.organization.property[Title].value";

	public static final String BRANCH_OWNER = "branch.owner";

	public static final String BRANCH_UUID = "branch.uuid";
	
	public static final String CONTENTURL = "contenturl";

	public static final String FROM_BRANCH = "from.branch";

	public static final String FROM_BRANCH_UUDI = "from.branch.uuid";

	public static final String BRANCH_CURRENT_ACCESS_CONTENT_RESERVE = "branch.current.access[contentreserve]";

	public static final String BRANCH_CURRENT_ACCESS_CONTENT_UNRESERVE = "branch.current.access[contentunreserve]";

	public static final String V_ISMANDATORY = "attribute[LPAbstractRepReference.V_isMandatory]";

	public static final String V_ISONCEINSTANTIABLE = "attribute[PLMCoreRepReference.V_isOnceInstantiable]";

	public static final String ISCOMPOSEE = "iscomposee";

	public static final String COMPOSER = "composer";

	public static final String LOCKER = "locker";

	public static final String LOCKED = "locked";

	public static final String RESERVED = "reserved";

	public static final String RESERVEDBY = "reservedby";

	public static final String CONTENT_RESERVED = "contentreserved";

	public static final String CONTENT_RESERVEDBY = "contentreservedby";

	public static final String BRANCH_RESERVED = "branch.reserved";

	public static final String BRANCH_RESERVEDBY = "branch.reservedby";

	// Import details.
	public static final String TYPE = "type";

	public static final String PHYSICALID = "physicalid";

	public static final String TO = "to";

	public static final String TOID = "to.id";

	public boolean isMibObject = false;

	private static final Logger _log = Logger.getLogger("com.lanvebex.basicServicesClasses.UObjectWithSelect");

	/*
	 * Private members for DomainObject and DomainRelationship
	 */
	DomainObject busWS;

	DomainRelationship relWS;

	BusinessObjectWrapper buswrapper;

	RelationshipWrapper relwrapper;

	// CACHING - performance for deep handling of classes.
	private static Hashtable<String, String> derivedTable = new Hashtable<String, String>();

	private static Object derivedLock = new Object();

	private static volatile boolean CIDisDecorated = false;

	private static volatile boolean hasCIDisDecoratedBeenChecked = false;

	private static Object CIDisDecoratedLock = new Object();

	GenericServiceConstants.MetaType metatype;

	public UObjectWithSelect(DomainObject busWS_) {
		this(null, busWS_);
	}

	public UObjectWithSelect(DomainRelationship relWS_) {
		this(null, relWS_);
	}

	public UObjectWithSelect(BusinessObjectWrapper bus) {
		this(null, bus);
	}

	public UObjectWithSelect(RelationshipWrapper rel) {
		this(null, rel);
	}

	public UObjectWithSelect(String physicalId, BusinessObjectWrapper buswrapper_) {
		this.buswrapper = buswrapper_;
		this.relwrapper = null;
		this.metatype = GenericServiceConstants.MetaType.bus;
		this.type = null;

		// An id holding '/' after its first character marks a MIB object; getFilteredHistory then
		// returns an empty list for it.
		if (physicalId != null && physicalId.indexOf('/') > 0) {
			this.physicalId = physicalId;
			this.isMibObject = true;
		}

		// An id with no '.' is kept as the physical id; anything else, including null, goes to id
		// and physicalId is fetched later by select. A MIB id with a '.' therefore lands in both
		// fields.
		if (physicalId != null && physicalId.indexOf('.') < 0) {
			this.physicalId = physicalId;
		} else {
			this.id = physicalId;
		}
	}

	public UObjectWithSelect(String physicalId, DomainObject busWS_) {
		this.busWS = busWS_;
		this.relWS = null;
		this.metatype = GenericServiceConstants.MetaType.bus;
		this.type = null;

		if (physicalId != null && physicalId.indexOf('.') < 0) {
			this.physicalId = physicalId;
		} else {
			this.id = physicalId;
		}
	}

	public UObjectWithSelect(String physicalId, RelationshipWrapper relwrapper_) {
		this.relwrapper = relwrapper_;
		this.busWS = null;
		this.metatype = GenericServiceConstants.MetaType.rel;
		this.type = null;

		if (physicalId != null && physicalId.indexOf('.') < 0) {
			this.physicalId = physicalId;
		} else {
			this.id = physicalId;
		}

	}

	public UObjectWithSelect(String physicalId, DomainRelationship relWS_) {
		this.relWS = relWS_;
		this.busWS = null;
		this.metatype = GenericServiceConstants.MetaType.rel;
		this.type = null;

		if (physicalId != null && physicalId.indexOf('.') < 0) {
			this.physicalId = physicalId;
		} else {
			this.id = physicalId;
		}
	}

	public static UObjectWithSelect newInstance(Context context, String objectId) {
		return newInstance(context, objectId, GenericServiceImplementation.findTypeBusRelFromId(context, objectId));
	}

	public static UObjectWithSelect newInstance(Context context, String objectID, String metaType_) {

		String metaType = metaType_;

		// A missing or unknown metatype ("bus" and "rel" are matched case-insensitively) is
		// resolved from the id with an extra server lookup.
		if (null == metaType || metaType.trim().isEmpty()
				|| (!metaType.equalsIgnoreCase(TYPE_BO_META) && !metaType.equalsIgnoreCase(TYPE_REL_META))) {
			metaType = GenericServiceImplementation.findTypeBusRelFromId(context, objectID);
		}

		return newInstance(context, objectID, metaType, null);
	}

	public static UObjectWithSelect newInstance(Context context, String objectID, String metaType_, String type_) {
		UObjectWithSelect uobject = null;
		String metaType = metaType_;

		if (null == metaType || metaType.trim().isEmpty()
				|| (!metaType.equalsIgnoreCase(TYPE_BO_META) && !metaType.equalsIgnoreCase(TYPE_REL_META))) {
			metaType = GenericServiceImplementation.findTypeBusRelFromId(context, objectID);
		}

		try {
			// Compared case-insensitively, as in the check above, so "BUS" is a business object.
			if (metaType.equalsIgnoreCase(TYPE_BO_META)) {
				if (null != type_ && !type_.trim().isEmpty()) {
					// CID ids go through the wrapper classes; other ids use DomainObject or
					// DomainRelationship, decorated with the type when one is given so it need not
					// be looked up.
					if (isCID(objectID)) {
						uobject = new UObjectWithSelect(objectID, BusinessObjectWrapper.newInstance(context, objectID));
					} else {
						DecoratedOid dOid = new DecoratedOid(TYPE, type_, objectID);
						uobject = new UObjectWithSelect(objectID, DomainObject.newInstance(context, dOid));
					}
				} else {
					if (isCID(objectID)) {
						uobject = new UObjectWithSelect(objectID, BusinessObjectWrapper.newInstance(context, objectID));
					} else {
						uobject = new UObjectWithSelect(objectID, DomainObject.newInstance(context, objectID));
					}

				}
			} else {
				if (null != type_ && !type_.trim().isEmpty()) {

					if (isCID(objectID)) {
						uobject = new UObjectWithSelect(objectID, new RelationshipWrapper(objectID));
					} else {
						DecoratedOid dOid = new DecoratedOid(TYPE_REL_META, type_, objectID);
						uobject = new UObjectWithSelect(objectID, DomainRelationship.newInstance(context, dOid));
					}

				} else {

					if (isCID(objectID)) {
						uobject = new UObjectWithSelect(objectID, new RelationshipWrapper(objectID));
					} else {
						uobject = new UObjectWithSelect(objectID, DomainRelationship.newInstance(context, objectID));
					}
				}
			}
		} catch (FrameworkException fe) {
			_log.log(Level.SEVERE, "catch UObjectWithSelect", fe);
		} catch (MatrixException e) {
			_log.log(Level.SEVERE, "catch UObjectWithSelect", e);
		}
		return uobject;
	}

	// Holds the given identifier when it is not stored as the physical id.
	String id;
	String type;
	String physicalId;
	boolean useCaching = false;
	
	Hashtable<Integer, Boolean> accessCheck = new Hashtable<Integer, Boolean>();
	Hashtable<String, StringList> attributeTable = new Hashtable<String, StringList>();

	public String getId(Context context) throws FrameworkException {
		if (this.id == null) {
			this.id = this.getPhysicalId(context);
		}
		return this.id;
	}

	/**
	 * This will store the string id. If the object in scope is a 3D part then
	 * this will be holding its id.
	 */
	String _owning3DPart = "";

	public String inScope3DPartParent() {
		return this._owning3DPart;
	}

	public void set3DShapeFoundFromParent(String parentId_) {
		this._owning3DPart = parentId_;
	}

	/**
	 * This will check if the object is kind of DEC
	 * 
	 * @param context
	 * @return true if the type is kind of MCAD Model or MCAD Drawing
	 * @throws FrameworkException
	 */
	public boolean isDECObject(Context context) throws FrameworkException {
		// CID objects are never DEC
		if (isCID(this.getPhysicalId(context))) {
			return false;
		}
		boolean found = false;

		if (null != busWS || null != buswrapper) {
			if (null == type || type.trim().isEmpty()) {
				type = this.getType(context);
			}

			if (kindofDECTable.containsKey(type)) {
				return kindofDECTable.get(type);
			}

			try {
				found = isKindOf(context, type, "MCAD Model") || isKindOf(context, type, "MCAD Drawing");
			} catch (matrix.util.MatrixException e) {
				e.printStackTrace();

				if (null != busWS) {
					found = busWS.isKindOf(context, "MCAD Model") || busWS.isKindOf(context, "MCAD Drawing");
				} else {
					try {
						found = buswrapper.isKindOf(context, "MCAD Model") || buswrapper.isKindOf(context, "MCAD Drawing");
					} catch (Exception e1) {
						throw new FrameworkException(e1);
					}
				}
			}
			kindofDECTable.put(type, found);
		}
		return found;
	}

	private static Hashtable<String, Boolean> kindofIRPCTable = new Hashtable<String, Boolean>();

	/**
	 * Cached per type name in a static table shared by all instances. Business objects are tested
	 * against PLMEntity and relationships against PLMInstance.
	 */
	public boolean isIRPC(Context context) {

		if (null == type || type.trim().isEmpty()) {
			type = this.getType(context);
		}

		if (kindofIRPCTable.containsKey(type)) {
			return kindofIRPCTable.get(type);
		}

		Boolean isIRPC = false;

		if (null != busWS) {
			try {
				isIRPC = UObjectWithSelect.isKindOf(context, type, "PLMEntity");
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch isIRPC", e);
			}
		} else  if (null != buswrapper) {
			try {
				isIRPC = UObjectWithSelect.isKindOf(context, type, "PLMEntity");
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch isIRPC", e);
			}
		} else {
			isIRPC = ENONavUtils.isKindOf(this, context, "PLMInstance");
		}

		kindofIRPCTable.put(type, isIRPC);
		return isIRPC;
	}

	private static Hashtable<String, Boolean> kindofDECTable = new Hashtable<String, Boolean>();

	private static Hashtable<String, Boolean> kindofDocumentTable = new Hashtable<String, Boolean>();

	private static Hashtable<String, Boolean> kindof3DShapeTable = new Hashtable<String, Boolean>();

	/**
	 * Cached per type name; for relationships the result is always false, and a lookup failure is
	 * cached as false too.
	 */
	public boolean isDocument(Context context) {

		if (null == type || type.trim().isEmpty()) {
			type = this.getType(context);
		}

		if (kindofDocumentTable.containsKey(type)) {
			return kindofDocumentTable.get(type);
		}

		Boolean isDocument = false;

		if (null != busWS) {
			try {
				isDocument = UObjectWithSelect.isKindOf(context, type, "Document");
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch isDocument", e);
			}
		} else  if (null != buswrapper) {
			try {
				isDocument = UObjectWithSelect.isKindOf(context, type, "Document");
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch isDocument", e);
			}
		} 

		kindofDocumentTable.put(type, isDocument);
		return isDocument;
	}


	/**
	 * Cached per type name; for relationships the result is always false, and a lookup failure is
	 * cached as false too.
	 */
	public boolean is3DShape(Context context) {

		if (null == type || type.trim().isEmpty()) {
			type = this.getType(context);
		}

		if (kindof3DShapeTable.containsKey(type)) {
			return kindof3DShapeTable.get(type);
		}

		Boolean is3DShape = false;

		if (null != busWS) {
			try {
				is3DShape = UObjectWithSelect.isKindOf(context, type, _3DSHAPE);
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch is3DShape", e);
			}
		} else  if (null != buswrapper) {
			try {
				is3DShape = UObjectWithSelect.isKindOf(context, type, _3DSHAPE);
			} catch (Exception e) {
				_log.log(Level.SEVERE, "catch is3DShape", e);
			}
		} 

		kindof3DShapeTable.put(type, is3DShape);
		return is3DShape;
	}

	/**
	 * This will return the parent type if it has. else it will return null.
	 * 
	 * @param context
	 * @param type
	 * @return
	 * @throws MatrixException
	 */
	private static String getParent(Context context, String type) throws MatrixException {

		String sCommand = "print type $1";
		StringList typeNames = StringList.create(type);
		StringList busSelectStmts = StringList.create("derived");

		Map<?, ?> typeMap = MQLCommand.execWithBind(context, sCommand, typeNames, busSelectStmts);
		return (String) typeMap.get("derived");
	}

	/**
	 * This will return whether the system inivar MX_OUTPUT_DECORATED_UUID is set
	 * to TRUE.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isDecoratedCID(Context context) {

		// Cache it to save the trip to server.
		if (true == hasCIDisDecoratedBeenChecked) {
			return CIDisDecorated;
		}
		// The check is done once, so a lock is needed.
		synchronized (CIDisDecoratedLock) {
			// Checked again under the lock so that only one thread runs the MQL queries.
			if (true == hasCIDisDecoratedBeenChecked) {
				return CIDisDecorated;
			}
			String sCommand = "";
			sCommand = "print system inivar $1 dump";
			List<String> mibDecoratedArgs;
			mibDecoratedArgs = Arrays.asList("MX_MIB_USE_DECORATED_ID");
			List<String> enforceDecoratedArgs;
			enforceDecoratedArgs = Arrays.asList("MX_ENFORCE_DECORATED_UUID");
			List<String> outputDecoratedArgs;
			outputDecoratedArgs = Arrays.asList("MX_OUTPUT_DECORATED_UUID");

			MQLCommand mibDecoratedMQL = null;
			MQLCommand enforceDecoratedMQL = null;
			MQLCommand outputDecoratedMQL = null;
			String sMibDecorated = "";
			String sEnforceDecorated = "";
			String sOutputDecorated = "";
			boolean mibDecorated = false;
			boolean enforceDecorated = false;
			boolean outputDecorated = false;
			mibDecoratedMQL = new MQLCommand();
			enforceDecoratedMQL = new MQLCommand();
			outputDecoratedMQL = new MQLCommand();

			try {

				// Only the MX_OUTPUT_DECORATED_UUID result decides the outcome; the other two
				// flags are computed but not used.
				CIDisDecorated = false;

				mibDecoratedMQL.executeCommand(context, sCommand, mibDecoratedArgs);
				sMibDecorated = mibDecoratedMQL.getResult();

				if (null != sMibDecorated && !sMibDecorated.trim().isEmpty()) {
					if (sMibDecorated.contains("TRUE")) {
						mibDecorated = true;
					}
				}

				enforceDecoratedMQL.executeCommand(context, sCommand, enforceDecoratedArgs);
				sEnforceDecorated = enforceDecoratedMQL.getResult();

				if (null != sEnforceDecorated && !sEnforceDecorated.trim().isEmpty()) {
					if (sEnforceDecorated.contains("TRUE")) {
						enforceDecorated = true;
					}
				}

				outputDecoratedMQL.executeCommand(context, sCommand, outputDecoratedArgs);
				sOutputDecorated = outputDecoratedMQL.getResult();

				if (null != sOutputDecorated && !sOutputDecorated.trim().isEmpty()) {
					if (sOutputDecorated.contains("TRUE")) {
						outputDecorated = true;
					}
				}

				if (outputDecorated) {
					CIDisDecorated = true;
				}

				// Cache it to save the trip to server.
				hasCIDisDecoratedBeenChecked = true;
			} catch (MatrixException Me) {

				CIDisDecorated = false;

				// Cache it to save the trip to server.
				hasCIDisDecoratedBeenChecked = true;

			}

			return CIDisDecorated;
		}
	}

	/**
	 * This will populate the derived table with parent type.
	 * 
	 * @param context
	 * @param type
	 * @param derivedList
	 * @throws MatrixException
	 */
	private static void getParents(Context context, String type, Hashtable<String, String> derivedList)
			throws MatrixException {

		if (derivedList.containsKey(type)) {
			return;
		}
		// Double-checked: the first containsKey skips the lock when the type is already known, and
		// the second one inside the lock stops two threads from walking the same chain twice.
		synchronized (derivedLock) {
			if (derivedList.containsKey(type)) {
				return;
			}
			String parent;
			String child = type;

			parent = getParent(context, child);
			// Walks up one parent per server call until the type reports no parent. For a chain A
			// -> B -> C this stores A=B and B=C and issues three prints, the last returning
			// nothing.
			while ((null != parent && !parent.isEmpty())) {
				derivedList.put(child, parent);

				// Stops early once the parent's chain is already cached, so a deep hierarchy is
				// fetched from the server only once across all types.
				if (derivedList.containsKey(parent)) {
					return;
				}

				child = parent;
				parent = getParent(context, child);
			}
		}
	}

	/**
	 * This will check whether the type equals the kind or derives from it.
	 * 
	 * @param context
	 * @param type
	 * @param kind
	 * @return
	 * @throws MatrixException
	 */
	public static boolean isKindOf(Context context, String type, String kind) throws MatrixException {
		if (null != type && type.equals(kind)) {
			return true;
		}

		// Fills derivedTable for this type first; the loop below then reads only the cache and
		// returns false when the type has no cached parent.
		getParents(context, type, derivedTable);

		String childType = type;
		String parentType;
		// Climbs the cached parent links one step at a time. With A=B and B=C cached, isKindOf(A,
		// "C") returns true after two steps.
		while (derivedTable.containsKey(childType)) {
			parentType = derivedTable.get(childType);
			if (parentType.equals(kind)) {
				return true;
			}
			childType = parentType;
		}
		return false;
	}

	String url;

	public void setUrl(String url_) {
		url = url_;
	}

	public String getUrl() {
		return (null != url) ? url : "";
	}

	/**
	 * Only a DomainObject-backed instance asks the server; every other backing reports true.
	 */
	public boolean exists(Context context) throws MatrixException {
		if (null != busWS) {
			return busWS.exists(context);
		} else {
			return true;
		}
	}

	public String getType(Context context) {
		if (null == type || type.isEmpty()) {
			type = getSelectData(context, TYPE);
		}
		return type;
	}

	public void setType(String type_) {
		type = type_;
	}

	public String getMQLType() {
		return metatype.getMQLType();
	}

	public GenericServiceConstants.MetaType getMetatype() {
		return metatype;
	}

	/**
	 * True when neither business-object field is set, so an instance with all four fields null
	 * also counts as a relationship.
	 */
	public boolean isRelationship() {

		if (null != busWS) {
			return false;
		}

		if (null != buswrapper) {
			return false;
		}

		return true;
	}

	public DomainObject getBus() {
		return busWS;
	}

	public BusinessObjectWrapper getBusWrapper() {
		return buswrapper;
	}

	public RelationshipWrapper getRelWrapper() {
		return relwrapper;
	}

	public DomainRelationship getRel() {
		return relWS;
	}

	public String getVPMType() {
		if (isRelationship()) {
			return TYPE_REL;
		}
		return TYPE_BO;
	}

	public boolean checkAccess(Context context, int accessRights) throws MatrixException {

		Integer accessId = new Integer(accessRights);
		if (accessCheck.containsKey(accessId)) {
			return accessCheck.get(accessId).booleanValue();
		}

		boolean hasAccess = false;
		String vPhysicalId = this.getPhysicalId(context);

		// For CID objects, access 48 (reserve) and 49 (unreserve) are read from the branch.
		if (true == isCID(vPhysicalId) && (accessRights == 48 || accessRights == 49)) {
			if (accessRights == 48) {
				hasAccess = Boolean.valueOf(this.getSelectData(context, BRANCH_CURRENT_ACCESS_CONTENT_RESERVE));
			} else {
				hasAccess = Boolean.valueOf(this.getSelectData(context, BRANCH_CURRENT_ACCESS_CONTENT_UNRESERVE));
			}
		} else {
			// Split the check access for object and relationship
			if (buswrapper != null) {
				hasAccess = buswrapper.checkAccess(context, (short) accessRights);
			} else if (busWS != null) {
				hasAccess = busWS.checkAccess(context, (short) accessRights);
			} else {
				// This is relationship
				if (relwrapper != null) {
					hasAccess = relwrapper.checkAccess(context, (short) accessRights);
				} else {
					hasAccess = relWS.checkAccess(context, (short) accessRights);
				}
			}
		}
		// Results are cached per access value for the life of this instance, so later rights
		// changes on the server are not seen here.
		this.accessCheck.put(accessId, hasAccess);
		return hasAccess;
	}

	// Returns the name
	public String getName() {
		// Reads from the cache only when caching is on and "name" was already selected; otherwise
		// the backing object is asked.
		if ((true == this.useCaching) && this.attributeTable.containsKey(NAME)) {
			return this.attributeTable.get(NAME).getElement(0);
		}

		if(buswrapper != null) {
			return buswrapper.getName();
		}

		if (null != busWS) {
			return busWS.getName();
		}

		if(relwrapper != null) {
			return relwrapper.getName();
		}

		return relWS.getName();
	}

	// Label out based on below
	// Title -> entity->Vname -> externalid ->name
	public String getLabel(Context context) {
		StringList slSelects = new StringList(
				new String[] { attribute_title, attribute_v_name, attribute_externalid, NAME });

		if (isRelationship()) {
			slSelects = new StringList(new String[] { attribute_v_name, attribute_externalid, NAME });
		}

		Hashtable htData = getSelectData(context, slSelects);

		String sLabel = getInfo(htData, attribute_title);

		sLabel = "".equals(sLabel) ? getInfo(htData, attribute_v_name) : sLabel;
		// if still not found check in case of relation.
		sLabel = "".equals(sLabel) ? getInfo(htData, attribute_externalid) : sLabel;
		sLabel = "".equals(sLabel) ? getInfo(htData, NAME) : sLabel;

		return sLabel;
	}

	public String getPhysicalId(Context context) {

		// Fetched once by select and then kept; a failed select stores "" and that value is never
		// retried.
		if (null == physicalId) {

			physicalId = this.getSelectData(context, PHYSICALID);
		}

		return physicalId;
	}

	public String getTypeName() {

		// With caching on, the type is fetched once and kept in the type field; without it, every
		// call goes to the backing object.
		if (true == useCaching) {
			if (null != type && !type.trim().isEmpty()) {
				return type;
			} else if (null != busWS) {
				setType(busWS.getTypeName());
			} else if (null != buswrapper) {
				setType(buswrapper.getTypeName());
			}  else if (null != relWS) {
				setType(relWS.getTypeName());
			} else {
				setType(relwrapper.getTypeName());
			}
			return type;
		} else if (null != busWS) {
			return busWS.getTypeName();
		}else if(buswrapper != null) {
			return buswrapper.getTypeName();
		}else if (null != relWS) {
			return relWS.getTypeName();
		} else {
			return relwrapper.getTypeName();
		}
	}

	public String getRevision() {
		if (this.busWS != null) {
			return this.busWS.getRevision();
		}else if(this.buswrapper != null) {
			return this.buswrapper.getRevision();
		}
		/*
		 * Noop
		 */
		return "";
	}

	public void open(Context context) throws MatrixException {
		if (null != busWS) {
			busWS.open(context);
		} else if(buswrapper != null){
			buswrapper.open(context);
		} else if (null != relWS) {
			relWS.open(context);
		} else {
			relwrapper.open(context);
		}
	}

	/**
	 * This method returns a string object of the single select.
	 * 
	 * @param strSelectable single valued String object representing select
	 *                      expression(Ex. attribute[Title])
	 * @return selectable data as String object, empty if not found.
	 */
	public String getSelectData(Context context, String strSelectable) {
		StringList list = new StringList();
		list.add(strSelectable);
		String sRet = "";
		try {
			Hashtable ht = getSelectData(context, list);
			sRet = getInfo(ht, strSelectable);
		} catch (Exception e) {
			_log.log(Level.SEVERE, "catch getSelectData", e);
		}

		return sRet;
	}

	/**
	 * This method operates on the select list and returns a HistoryList of the
	 * filter criteria selected
	 *
	 * @param slHistorySelectables - StringList of selectable data. Ex. stamp,
	 *                             action...
	 * @param bCheckTimeStamp      - Boolean indicating whether to check for a time
	 *                             period of events
	 * @param filterUser           - String User for whom the event are to be
	 *                             returned
	 * @param filterStartTime      - long representing start time of filter period
	 * @param filterEndTime        - long representing end time of filter period
	 * @param bAdminEvents         - boolean indicating whether administrative
	 *                             events are to be included
	 * @param bBackDirection       - boolean indicating whether the filter is to
	 *                             follow in reverse order
	 * @param iMaxHistory          - int indicating max number of history events
	 *                             listed
	 * @return A HistoryList object containing the select data an event matches the
	 *         filter criteria.
	 */
	public HistoryList getFilteredHistory(Context context, StringList slHistorySelectables, boolean bCheckTimeStamp,
			String filterUser, long filterStartTime, long filterEndTime, boolean bAdminEvents, boolean bBackDirection,
			int iMaxHistory) throws MatrixException {

		if (true == this.isMibObject) {
			return new HistoryList();
		}
		// Passed as null so that no extra pattern filter is applied to business-object history.
		String dummyPattern = null;
		if (null != busWS) {
			return busWS.getFilteredHistory(context, slHistorySelectables, bCheckTimeStamp, filterUser, filterStartTime,
					filterEndTime, bAdminEvents, dummyPattern, bBackDirection, iMaxHistory);
		} else if (null != buswrapper) {
			return buswrapper.getFilteredHistory(context, slHistorySelectables, bCheckTimeStamp, filterUser,
					filterStartTime, filterEndTime, bAdminEvents, dummyPattern, bBackDirection, iMaxHistory);

		}else if(relwrapper!=null){
			return relwrapper.getFilteredHistory(context , slHistorySelectables , bCheckTimeStamp, filterUser,
					filterStartTime, filterEndTime, bAdminEvents, bBackDirection, iMaxHistory);
		}
		else {
			return relWS.getFilteredHistory(context, slHistorySelectables, bCheckTimeStamp, filterUser, filterStartTime,
					filterEndTime, bAdminEvents, bBackDirection, iMaxHistory);
		}
	}

	/**
	 * This will return the info using the selectable from the hash table.
	 * 
	 * @param htable
	 * @param selectable
	 * @return
	 */
	private static String getInfo(Map<String, StringList> htable, String selectable) {

		String sRet = "";
		if (null != htable) {

			StringList slResult = htable.get(selectable);

			if (null != slResult && 0 < slResult.size()) {
				sRet = slResult.get(0);
			}
		}
		return sRet;
	}

	public static boolean isCID(String physicalid) {
		
		// CID ids are recognised only by the literal "cid:" prefix; null is not a CID.
		if(null != physicalid && physicalid.startsWith("cid:")) {
			return true;
		}
		
		return false;
	}
	/**
	 * This will return the data on the given selectables.
	 * 
	 * @param context
	 * @param selectCollection
	 * @return
	 */
	public Hashtable getSelectDataWithCollection(Context context, Collection<String> selectCollection) {
		StringList selectStmts = new StringList();
		Iterator<String> iter = selectCollection.iterator();

		while (iter.hasNext()) {
			selectStmts.add(iter.next());
		}

		return getSelectData(context, selectStmts);
	}

	/**
	 * Enables or disables caching of the select data.
	 * 
	 * @param useCaching
	 */
	public void useCaching(boolean useCaching) {
		this.useCaching = useCaching;
	}
	
	public void setSelectDataInCache(Context context, Hashtable<String, StringList> table) {
		if (useCaching) {
			this.attributeTable.putAll(table);
		}
	}

	public void unsetCachedData(String name) {
		if ((true == this.useCaching) && this.attributeTable.containsKey(name)) {
			this.attributeTable.remove(name);
		}
	}
	
	public void unsetCachedData(ArrayList<String> nameList) {
		if (true == this.useCaching) {
			int nSize = nameList.size();

			String name;

			for (int i = 0; i < nSize; i++) {
				name = nameList.get(i);
				if (this.attributeTable.containsKey(name)) {
					this.attributeTable.remove(name);
				}
			}
		}
	}

	/**
	 * This method returns a Hashtable object of the bus object or relationship.
	 * On failure an empty hash table is returned.
	 * 
	 * @param slSelectables StringList object representing select expressions that
	 *                      are to be returned(Ex. attribute[Title])
	 * @return selectable data as Hashtable Object
	 */
	public Hashtable getSelectData(Context context, StringList slSelectables) {
		Hashtable htReturn;
		try {
			htReturn = new Hashtable();

			// With caching on, the first call stores the whole result in attributeTable and returns
			// it. Later calls fetch only the selectables not yet cached and merge them in.
			if (true == useCaching) {
				if (this.attributeTable.isEmpty()) {
					if (null != buswrapper) {
						BusinessObjectWithSelect bos = buswrapper.select(context, slSelectables);
						Iterator iter = slSelectables.iterator();
						String elem;
						while (iter.hasNext()) {
							elem = (String) iter.next();
							this.attributeTable.put(elem, bos.getSelectDataList(elem));
						}
					} else if (null != busWS) {
						// This replaces the cache map with the returned table, so the reference
						// held by attributeTable changes here.
						this.attributeTable = busWS.getBusinessObjectData(context, slSelectables);
					}else if (null !=relwrapper) {
						RelationshipWithSelect ros = relwrapper.select(context , slSelectables , true);
						Iterator iter = slSelectables.iterator();
						String elem;
						while(iter.hasNext()) {
							elem = (String) iter.next();
							this.attributeTable.put(elem, ros.getSelectDataList(elem));
						}
					}
					else {
						// This is relationship.
						this.attributeTable = relWS.getRelationshipData(context, slSelectables);
					}
					htReturn.putAll(this.attributeTable);
				} else {
					Hashtable htMore = new Hashtable();
					StringList slMiss = new StringList();
					Iterator iter = slSelectables.iterator();
					String elem;
					while (iter.hasNext()) {
						elem = (String) iter.next();
						if (this.attributeTable.containsKey(elem)) {
							htReturn.put(elem, this.attributeTable.get(elem));
						} else {
							slMiss.add(elem);
						}
					}

					if (slMiss.size() > 0) {
						if (null != buswrapper) {
							BusinessObjectWithSelect	bos = buswrapper.select(context, slMiss);
							Iterator iter1 = slMiss.iterator();
							String elem1;
							while(iter1.hasNext()) {
								elem1 = (String) iter1.next();
								htMore.put(elem1, bos.getSelectDataList(elem1));
							}
						} else if (null != busWS) {
							htMore = busWS.getBusinessObjectData(context, slMiss);
						}else if (null !=relwrapper) {
							RelationshipWithSelect ros = relwrapper.select(context , slMiss , true);
							Iterator iter1 = slMiss.iterator();
							String elem1;
							while(iter1.hasNext()) {
								elem1 = (String) iter1.next();
								htMore.put(elem1, ros.getSelectDataList(elem1));
							}
						}
						else {
							htMore = relWS.getRelationshipData(context, slMiss);
						}
						// Missed selectables are added to the cache before being copied into the
						// result, so the next call finds them there.
						this.attributeTable.putAll(htMore);

						iter = slMiss.iterator();
						while (iter.hasNext()) {
							elem = (String) iter.next();
							htReturn.put(elem, this.attributeTable.get(elem));
						}
					}
				}

			} else {
				if (null != buswrapper) {
					BusinessObjectWithSelect bos = buswrapper.select(context, slSelectables);
					Iterator iter = slSelectables.iterator();
					String elem;
					while(iter.hasNext()) {
						elem = (String) iter.next();
						htReturn.put(elem, bos.getSelectDataList(elem));
					}
				} else if (null != busWS) {
					
					htReturn = busWS.getBusinessObjectData(context, slSelectables);
				}else if (null !=relwrapper) {
					RelationshipWithSelect ros = relwrapper.select(context , slSelectables , true);
					Iterator iter = slSelectables.iterator();
					String elem;
					while(iter.hasNext()) {
						elem = (String) iter.next();
						htReturn.put(elem, ros.getSelectDataList(elem));
					}
				}				
				else if (null != relWS) {
					// This is relationship.
					htReturn = relWS.getRelationshipData(context, slSelectables);
				}
			}

			// Any exception is logged and yields an empty table, so callers cannot tell a failure
			// from a missing value.
			return htReturn;
		} catch (Exception e) {
			_log.log(Level.SEVERE, "catch getSelectData", e);
			return new Hashtable();
		}
	}

	/**
	 * This method drills down and expands all levels related to the object and
	 * returns all the sub nodes matching the specified criteria. This method
	 * retrieves the related objects for a given object. It travels either forward
	 * or backward as specified in the getTo and getFrom parameters.
	 *
	 * @param strRelationshipPattern the relationship pattern: Relationship pattern
	 *                               "*" or null will get all.
	 * @param strObjectPattern       the type pattern: Type pattern "*" or null will
	 *                               get all.
	 * @param slBusSelects           a StringList(object selectables) specifying the
	 *                               selectables
	 * @param slRelSelects           a StringList specifying for object relationship
	 *                               selectables. Will not get relationships for
	 *                               "level 0"
	 * @param bGetTo                 - boolean that is true if to direction is
	 *                               traversed
	 * @param bGetFrom               - boolean that is true if from direction is
	 *                               traversed
	 * @param nLevel                 - 0 to unlimited levels, 1 one level, 2 two
	 *                               levels, etc.
	 * @param strObjectWhere         the where expression pertaining to objects -
	 *                               Pass DomainConstants.EMPTY_STRING or
	 *                               DomainObject.EMPTY_STRING if there are no
	 *                               where expressions.
	 * @param strRelationshipWhere   the where expression pertaining to
	 *                               relationships - Pass
	 *                               DomainConstants.EMPTY_STRING or
	 *                               DomainObject.EMPTY_STRING if there are no
	 *                               where expressions
	 * @param nLimit                 limits the number of objects returned; 0
	 *                               returns all objects
	 * @return MapList containing the related objects
	 * @throws FrameworkException if operation fails
	 */
	public MapList getRelatedObjects(Context context, String strRelationshipPattern, String strObjectPattern,
			StringList slBusSelects, StringList slRelSelects, boolean bGetTo, boolean bGetFrom, short nLevel,
			String strObjectWhere, String strRelationshipWhere, int nLimit) throws FrameworkException {

		MapList objectList = new MapList();

		DomainObject dmobj = busWS;

		// A wrapper-backed object is wrapped in a new DomainObject for the expansion;
		// relationships always return an empty list.
		if (busWS == null && buswrapper != null) {
			dmobj = new DomainObject(buswrapper);
		}

		if (null != dmobj) {
			objectList = dmobj.getRelatedObjects(context, strRelationshipPattern, strObjectPattern, slBusSelects,
					slRelSelects, bGetTo, bGetFrom, nLevel, strObjectWhere, strRelationshipWhere, nLimit);
		}

		return objectList;
	}

	// Equality based on the physical id.
	public boolean equals(Context context, Object obj) {
		boolean isEquals = false;

		if (obj instanceof UObjectWithSelect) {
			UObjectWithSelect other = (UObjectWithSelect) obj;
			isEquals = other.getPhysicalId(context).equals(this.getPhysicalId(context));
		}
		return isEquals;
	}

}
