/*
 * Builds, caches and stores the JSON mask pages of one type and element type. Pages named after
 * each type in the type's ancestor hierarchy are loaded lazily and sorted by category into three
 * maps keyed by type (compiled, DS, custo). These maps are refilled only when all three are empty.
 * Compilation walks the hierarchy from the oldest parent down to the type, merging each level's DS
 * and custo masks into one running page for each mask element. Each intermediate result is saved
 * as a COMPILED page with MQL "add page" or "mod page" commands inside a transaction run under the
 * admin context. getJsonFromType serves an existing compiled page when there is one and compiles
 * only when there is not.
 */
package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.ENOMaskUtils;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.basicServicesClasses.PCSServices;
import com.lanvebex.properties.models.ExceptionBase;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Each instance serves one type; its caches and the default pages computed from the hierarchy are
 * kept for the instance's lifetime, and only removeCache and removeAllChildrenCompiledPages drop
 * entries.
 */
public class MaskPagesImpl {
		
	/**
	 * Per mask element during compileMask: whether the walk down the hierarchy has reached the
	 * type that supplies the element's default page and the type that supplies its default custo
	 * page.
	 */
	private class DefaultMasksFound{
		private boolean defaultMaskFound = false;
		private boolean defaultCustoMaskFound = false;
		public boolean isDefaultMaskFound() {
			return defaultMaskFound;
		}
		public void setDefaultMaskFound(boolean defaultMaskFound) {
			this.defaultMaskFound = defaultMaskFound;
		}
		public boolean isDefaultCustoMaskFound() {
			return defaultCustoMaskFound;
		}
		public void setDefaultCustoMaskFound(boolean defaultCustoMaskFound) {
			this.defaultCustoMaskFound = defaultCustoMaskFound;
		}
	}
	
	/**
	 * Messages are logged under the MaskPagesServices logger name, not under this class's own
	 * name.
	 */
	private static final Logger _log = Logger.getLogger("com.lanvebex.basicServicesClasses.masks.MaskPagesServices");
	/**
	 * Key under which getDefaultElement stores the merged page of all default elements, next to
	 * the per-element keys.
	 */
	private static final String LOWER_DEFAULT = "_lower_default";
	private static final String MASK_CATEGORY_DS ="DS";
	private static final String MASK_CATEGORY_CUSTO ="CUSTO";
	private static final String MASK_CATEGORY_COMPILED ="COMPILED";
	private Context context;
	private String type;
	private MaskConstant.ObjectTypeModeler typeModeler;
	private ENONavUtils.ElementType elementType;
	private List<String> typesHierarchy;

	/**
	 * Only the exact lowercase value "true" of the maskOptions.alwaysCompile option enables it; a
	 * missing or other value gives false.
	 */
	public boolean alwaysCompile(){
		String alwaysCompile = ENOMaskUtils.getAttributeOptions(context, "maskOptions.alwaysCompile");
		return "true".equals(alwaysCompile);
	}

	/**
	 * One-shot flag: reading "TRUE" resets the stored expression to "FALSE", so only the first
	 * caller after it is set gets true.
	 */
	public boolean recompile(){
		String recompileExpression = "RecompileMaskPages";
		String recompileValue = MQLServices.getExpressionValue(context, recompileExpression);
		boolean needRecompile =  "TRUE".equals(recompileValue);
		if (needRecompile)
		{
			MQLServices.modifyExpressionValue(context, recompileExpression,"FALSE");	
		}
		return needRecompile;		
	}
	/**
	 * Maps each mask element name to the page that supplies its default, plus the LOWER_DEFAULT
	 * merged page; while empty, getDefaultElement treats the defaults as not yet computed.
	 */
	private Map <String, MaskPage> defaultPage = new HashMap<String, MaskPage>();
	/**
	 * Filled by getDefaultElement; each older hierarchy level overwrites the entry, so it ends
	 * holding, per element, the custo page farthest from the type that defines that element
	 * without merge options.
	 */
	private Map <String, MaskPage> defaultCustoPage = new HashMap<String, MaskPage>();
	/**
	 * Caches keyed by type name, one per category; addMaskPageToMap decides which map a page goes
	 * into.
	 */
	private Map <String, MaskPage> mapMaskCusto = new HashMap<String, MaskPage>();
	private Map <String, MaskPage> mapMaskCompiled = new HashMap<String, MaskPage>();
	private Map <String, MaskPage> mapMaskDS = new HashMap<String, MaskPage>();
	/**
	 * Mask element names that defaults and compilation handle; the constructor adds "Create" in an
	 * ODT context.
	 */
	private String[] maskElementsAvailable = new String[] { MaskConstant.DETAILS_ELEMENT, "Write" };

	/**
	 * The category text is stored as the page's category property and is part of its name prefix;
	 * FILE has empty text.
	 */
	public enum MaskCategory {
		FILE(""),
		DS(MASK_CATEGORY_DS), // Default masks
		CUSTO(MASK_CATEGORY_CUSTO), // masks modified by customers
		COMPILED(MASK_CATEGORY_COMPILED); // masks which are compiled
		
		private final String categoryTxt;

		public String getPrefixMask(){
			return getPrefixMask(this.toString());
		}
		
		/**
		 * For example, CUSTO gives PREFIX_MASK + "CUSTO_", and FILE gives PREFIX_MASK followed
		 * only by "_".
		 */
		public static String getPrefixMask(String categoryTxt){
			return MaskConstant.PREFIX_MASK + categoryTxt + "_";
		}

		MaskCategory(String categoryTxt) {
			this.categoryTxt = categoryTxt;
		}

		public String toString() {
			return categoryTxt;
		}

		/**
		 * Matching ignores case, so "custo" gives CUSTO and "" gives FILE; null or unknown text
		 * gives null.
		 */
		public static MaskCategory fromString(String text) {
			if (text != null) {
				for (MaskCategory r : MaskCategory.values()) {
					if (text.equalsIgnoreCase(r.toString())) {
						return r;
					}
				}
			}
			return null;
		}
	};
	
	public MaskPagesImpl(Context context, String type,
			MaskConstant.ObjectTypeModeler typeModeler, ENONavUtils.ElementType elementType) {
		if (ContextHelper.isODTContext()) {
			maskElementsAvailable = new String[] { MaskConstant.DETAILS_ELEMENT,
					"Write", "Create" };
		}
		this.context = context;
		this.type = type;
		this.typeModeler = typeModeler;
		this.elementType = elementType;
		// A null hierarchy means it has not been computed; getTypesHierarchy fills it on first
		// use.
		this.typesHierarchy = null;

	}

	/**
	 * Get the compile mask page without custo
	 * 
	 * @return JsonObject the Json of mask page
	 * @throws ExceptionBase
	 */
	public JsonObject getJsonWithoutCusto() throws ExceptionBase {
		// compileMask(false) neither applies the type's own customization nor starts from its own
		// compiled page; it still saves compiled pages for the ancestors.
		PCSServices.startMeasure(this.context, "Get Json page without custo for type : " + type);

		JsonObject ret = compileMask(false);

		PCSServices.stopMeasure(this.context,
				"Get Json page without custo for type : " + type);
		return ret;
	}

	/**
	 * Get the compile mask page
	 * 
	 * @return JsonObject the Json of mask page
	 * @throws ExceptionBase
	 */
	public JsonObject getJsonFromType() throws ExceptionBase {
		// When alwaysCompile is true, the || skips recompile(), so the one-shot recompile flag is
		// not reset on that call.
		if (alwaysCompile() || recompile()) {
			PCSServices.startMeasure(this.context, "Remove Json pages");
			MaskUtils.clearMaskPages(this.context);
			PCSServices.stopMeasure(this.context, "Remove Json pages");
		}
		PCSServices.startMeasure(this.context, "Get Json page for type : " + type);

		JsonObject ret = null;

		// A stored compiled page is returned as it is; compileMask(true) runs only when none is
		// found, and it also applies the type's own customization.
		MaskPage page = getCompiledPage();
		if (page != null) {
			ret = page.getContent();
		}
		else {
			ret = compileMask(true);
		}
		PCSServices
				.stopMeasure(this.context, "Get Json page for type : " + type);
		return ret;
	}

	/**
	 * Create or replace customization of page type
	 * 
	 * @param json
	 *            the content of json
	 * @return MaskPage the masks page created
	 */
	public MaskPage createOrReplaceCustoPage(JsonObject json) {
		// A null json saves nothing and returns the custo page already cached for the type, which
		// may be null.
		if (json != null) {
			Map<String, JsonObject> map = new HashMap<String, JsonObject>();
			map.put(type, json);
			// _savePage puts the newly saved page into mapMaskCusto, so the call below returns it;
			// if the page command failed, the earlier cached page, or null, is returned.
			modifiedCustoPage(map, true);
		}
		return getCustoMaskPage(type);
	}

	/**
	 * Customize the page of the type
	 * 
	 * @param json
	 * @return MaskPage the mask page customized
	 */
	public MaskPage modifiedCustoPage(JsonObject json)
	{
		if (json != null)
		{
			Map<String, JsonObject> map = new HashMap<String, JsonObject>();
			map.put(type, json);
			modifiedCustoPage(map, false);
		}

		return getCustoMaskPage(type);
	}

	/**
	 * Save the customized pages of the given types
	 * 
	 * @param map
	 *            the content of json by type
	 */
	private void modifiedCustoPage(Map<String, JsonObject> map, boolean hasToBeCreated) {

	    Set<Map.Entry<String,JsonObject>> entries = map.entrySet();
	  
	    Map<String, MaskCompilerObject> mapCompiler = new HashMap<String, MaskCompilerObject>();
	    for(Map.Entry<String, JsonObject> entry : entries) {
	        String theType = entry.getKey();
	        JsonObject jsonObject = entry.getValue();
			MaskPage custoPage = new MaskPage(MaskCategory.CUSTO, elementType, theType, new Date(), jsonObject);
			JsonObject jobj = MaskJsonConverter.getMaskElements(custoPage.getMaskContent(),
					MaskJsonConverter.CompileState.CONCATENATION).build();
			mapCompiler.put(theType, new MaskCompilerObject(jobj, custoPage.getOriginsString(), custoPage.getType()));	    
	    }
	    
		saveCustoPage(mapCompiler);
	}
	
	/**
	 * Save a mask page in DS mode mode.
	 * 
	 * @param mask
	 *            the mask to save
	 */
	public void saveDSPage(MaskCompilerObject mask) {
		Map<String, MaskCompilerObject> itemsToCompile = new HashMap<String, MaskCompilerObject>();
		// The map key is taken from the object's own type.
		itemsToCompile.put(mask.getType(), mask);
		savePage(MaskCategory.DS, itemsToCompile);
	}
	
	/**
	 * Save a map of masks page in DS mode mode.
	 * 
	 * @param masks
	 *            the masks to save by type
	 */
	public void saveDSPage(Map<String, MaskCompilerObject> masks){
		savePage(MaskCategory.DS, masks);
	}

	/**
	 * Save a mask page in Custo mode.
	 * 
	 * @param mask
	 *            the masks to save by type
	 */
	private void saveCustoPage(Map<String, MaskCompilerObject> mask){
		savePage(MaskCategory.CUSTO, mask);
	}

	/**
	 * Save a mask page.
	 * 
	 * @param mask
	 *            the masks to save by type
	 */
	private void saveCompiledPages(Map<String, MaskCompilerObject> mask){
		savePage(MaskCategory.COMPILED, mask);
	}

	/**
	 * Save a mask page.
	 * 
	 * @param category
	 *            category of mask
	 * @param content
	 *            content of the pages by type
	 */
	private void savePage(MaskCategory category, Map<String, MaskCompilerObject> content){
		try {
			_savePage(category, content);
		} catch (MatrixException e) {
			_log.log(
					Level.SEVERE,
					"MASK ERROR : mask page can't be created.",
					e);
			ContextHelper.abortContext(this.context);
			ContextHelper.setUserContext(this.context);
		}
	}

	/**
	 * Save a mask page.
	 * 
	 * @param category
	 *            category of mask
	 * @param content
	 *            content of the pages by type
	 * @throws MatrixException
	 */
	private void _savePage(MaskCategory category, Map<String, MaskCompilerObject> content)
			throws MatrixException {
		PCSServices.startMeasure(this.context, "save pages");

		Set<String> typeList = content.keySet();

		List<String> typesAlreadyExistingList = pagesExist(category, typeList);
		String command = null;
		List<String> pagesArg = new ArrayList<String>();
		
		String pageName = null;
		String pageContent = null;
		ContextHelper.setAdminContext(this.context);
		// A caller's active transaction is reused, so the caller keeps control of its commit or
		// abort.
		boolean flagContextTransaction = this.context.isTransactionActive();
		if (!flagContextTransaction) {
			this.context.start(true);
		}
		
		JsonObject json = null;
		for (Map.Entry<String, MaskCompilerObject> mapEntry : content.entrySet()) {
			pagesArg.clear();
			json = null;
			pageName = null;
			pageContent = null;

			String theType = mapEntry.getKey();
			MaskCompilerObject compilerObject = mapEntry.getValue();
			pageName = MaskUtils.getPageName(category, elementType, theType);
			json = compilerObject.getContent();
			pageContent = json.toString();
			
			pagesArg.add(pageName);
			pagesArg.add(pageContent);
			pagesArg.add(MaskConstant.MASK_PROPERTY_ORIGINS);
			pagesArg.add(compilerObject.getOrigins());

			// A new page gets ten arguments: name, content, the origins property and value, then
			// "type", the type, and the category and element type properties with their values. An
			// existing page only has its content and origins changed.
			if (!typesAlreadyExistingList.contains(pageName)) {
				command = "add page $1 content $2 property $3 value $4 property $5 value $6 property $7 value $8 property $9 value $10";
				pagesArg.add("type");
				pagesArg.add(theType);
				pagesArg.add(MaskConstant.MASK_PROPERTY_CATEGORY);
				pagesArg.add(category.toString());
				pagesArg.add(MaskConstant.MASK_PROPERTY_ELEMENTTYPE);
				pagesArg.add(elementType.toString());
			}else{
				command = "mod page $1 content $2 property $3 value $4";
			}
			try {
				MQLServices.execCreateCommand(context,
						command, pagesArg);
				// generateMaskElements runs before the page is added: it loads only while all
				// caches are empty, so adding first would leave the rest of the hierarchy unloaded
				// for good. The fresh page then overwrites whatever was loaded for its type.
				if (category != MaskCategory.FILE) {
					MaskPage page = new MaskPage(category, elementType, theType,	new Date(), json);
					generateMaskElements();
					addMaskPageToMap(page);
				}
			} catch (Exception e) {
				_log.log(Level.SEVERE, "MASK ERROR : page " + pageName
						+ " can't be created.", e);
			}
		}

		// The commit is skipped when the transaction belongs to the caller.
		if (!flagContextTransaction) {
			this.context.commit();
		}
		ContextHelper.setUserContext(this.context);
		PCSServices.stopMeasure(this.context, "save pages", typeList.size()
				+ " page to save");
	}

	/**
	 * Return the existing pages for the list of types
	 * 
	 * @param category
	 * @param types
	 * @return List<String> the existing pages
	 */
	private final List<String> pagesExist(MaskCategory category,
			Collection<String> types) {
		PCSServices
				.startMeasure(this.context, "get existing pages");

		List<String> pagesNamesList = new ArrayList<String>();
		for (String theType : types) {
			String strPage = MaskUtils.getPageName(category, elementType, theType);
			pagesNamesList.add(strPage);
		}

		List<String> result = new ArrayList<String>();
		JsonArray existingPages = MQLServices
				.getSimpleListOfObject(this.context,
						MQLServices.MQLAdminTypes.TYPE_PAGE, pagesNamesList);
		int jsize = existingPages.size();
		for (int i = 0; i < jsize; i++) {
			result.add(existingPages.getString(i));
		}

		PCSServices
				.stopMeasure(this.context, "get existing pages", pagesNamesList.size()
						+ " pages tested");
		return result;
	}
	
	/**
	 * Get all the parents types for the actual type. The first type is the oldest parent and the last is the younger.
	 * 
	 * @return List<String> all the parent types
	 */
	private List<String> getTypesHierarchy() {
		if (typesHierarchy == null) {
			typesHierarchy = ENONavUtils.getAllParents(this.context, this.type,
					this.elementType, true);
			if (typeModeler != null) {
				typesHierarchy.add(0, typeModeler.getDefaultMaskType());
			}
		}
		return typesHierarchy;
	}

	/**
	 * Get all the custo pages.
	 * 
	 * @param context
	 * @return Collection<MaskPage> all the contents of existing page (custo)
	 */
	public Collection<MaskPage> getAllCustoPage(Context context) {
		String likePages = MaskCategory.getPrefixMask(MASK_CATEGORY_CUSTO) + "*";
		generateMaskElements(Arrays.asList(likePages));
		return mapMaskCusto.values();
	}
	
	/**
	 * Add a mask page to the map
	 * 
	 * @param page
	 *            MaskPage
	 */
	private void addMaskPageToMap(MaskPage page) {
		if (page.getMaskCategory() == MaskCategory.COMPILED) {
			this.mapMaskCompiled.put(page.getType(), page);
		}
		else if (page.getMaskCategory() == MaskCategory.DS){
			this.mapMaskDS.put(page.getType(), page);
		}
		else {
			this.mapMaskCusto.put(page.getType(), page);
		}
	}

	/**
	 * Remove all compiled mask pages of children types
	 */
	protected void removeAllChildrenCompiledPages() {
		String[] arrayOfChildren = ENONavUtils.getDerivatives(this.context,
				this.type, this.elementType);
		List<String> pageNames = new ArrayList<String>();
		for (String theChild : arrayOfChildren) {
			pageNames.add(MaskUtils.getPageName(MaskCategory.COMPILED, elementType, theChild));
		}
		pageNames.add(MaskUtils.getPageName(MaskCategory.COMPILED, elementType, this.type));
		JsonArray array = MaskUtils.getListOfPagesFromTypes(context, pageNames, false);
		for (JsonValue mask : array) {
			if (mask.getValueType() == JsonValue.ValueType.OBJECT) {
				JsonObject jMask = (JsonObject) mask;
				String typeChild = MaskUtils.getMaskObjectType(jMask);
				MaskUtils.removeCompiledMaskPage(this.context, typeChild, this.elementType);
			}
		}
		this.mapMaskCompiled.remove(type);
	}

	/**
	 * Entries that are not JSON objects, or that have no mask content, are ignored. In an ODT
	 * context, DS pages whose type does not contain the infra UUID are skipped. A page is cached
	 * only when its element type, type and modified date are all present, and its stored origins
	 * are kept.
	 */
	private void generateMaskElements(List<String> pages) {
		JsonArray jsonArray = MaskUtils.getListOfPagesFromTypes(this.context,
				pages, true);
		for (JsonValue jsonValue : jsonArray) {
			if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
				JsonObject mask = (JsonObject) jsonValue;
				MaskCategory category = MaskUtils.getMaskCategory(mask);
				JsonObject maskContent = MaskUtils.getMaskContent(mask);
				if (maskContent != null) {
					String currentType = MaskUtils.getMaskObjectType(mask);
					Date modified = MaskUtils.getMaskModified(mask);
					ENONavUtils.ElementType eType = MaskUtils
							.getMaskElementType(mask);
					boolean skipMask = ContextHelper.isODTContext()
							&& !currentType.contains(ContextHelper
									.getODTInfraUUID())
							&& category == MaskCategory.DS;
					if (!skipMask
							&& eType != null
							&& currentType != null
							&& modified != null) {
						MaskPage aMaskPage = new MaskPage(category, eType,
								currentType, modified, maskContent);
						aMaskPage.addOrigin(MaskUtils.getMaskOrigins(mask));
						addMaskPageToMap(aMaskPage);
					}
				}
			}
		}
	}
	
	/**
	 * Runs only while all three caches are empty: once any page is cached, even one loaded by
	 * getCompiledPage or getAllCustoPage, it returns without loading the hierarchy.
	 */
	private void generateMaskElements() {
		if (!(mapMaskCompiled.size()==0 
		   && mapMaskCusto.size()==0 && mapMaskDS.size() == 0)){
			return;
		}
		PCSServices.startMeasure(this.context, "MaskPagesServices.generateMaskElements");
		List<String> hierarchy = getTypesHierarchy();
		
		List<String> pages = new ArrayList<String>();
		for (String t : hierarchy) {
			// One page name is requested per hierarchy type, built with a null category.
			pages.add(MaskUtils.getPageName(null, elementType, t));
		}
		generateMaskElements(pages);
		PCSServices.stopMeasure(this.context, "MaskPagesServices.generateMaskElements",
			"Get map for mask");
	}

	protected MaskPage getDSMaskPage(String type) throws ExceptionBase {
		return getDSMaskPage(type, false);
	}
	
	/**
	 * When the DS page is neither cached nor marked justLoaded, DS masks are generated on the
	 * spot, but only for a type that MaskAdministrationServices does not report as managed. A
	 * managed type without a DS page gives null.
	 */
	protected MaskPage getDSMaskPage(String type, boolean justLoaded)
			throws ExceptionBase {
		generateMaskElements();
		MaskPage page = this.mapMaskDS.get(type);
		if (page == null && justLoaded == false) {
			boolean isDSManaged = maskDSReady(this.context, type);
			if (!isDSManaged) {
				page = MaskPagesServices.generateDSMasks(context,
					Arrays.asList(type),
					this.elementType).get(type);
				
				if (page != null) {
					this.mapMaskDS.put(type, page);
				}
			}
		}
		return page;
	}

	protected MaskPage getCustoMaskPage(String type) {
		generateMaskElements();
		return this.mapMaskCusto.get(type);
	}

	private MaskPage getCompiledMaskPage(String type) {
		generateMaskElements();	
		return this.mapMaskCompiled.get(type);
	}

	/**
	 * While the caches are empty, only the type's compiled page name is loaded, which is cheaper
	 * than loading the whole hierarchy. The page is read before any cache clear, so the caller
	 * still receives it.
	 */
	private MaskPage getCompiledPage() {
		if (mapMaskCompiled.size()==0 
		   && mapMaskCusto.size()==0 && mapMaskDS.size()==0)
		{
			PCSServices.startMeasure(this.context, "MaskPagesServices.getCompiledPage");
			String pageName = MaskUtils.getPageName(MaskCategory.COMPILED, elementType, type);
			generateMaskElements(Arrays.asList(pageName));
			PCSServices.stopMeasure(this.context, "MaskPagesServices.getCompiledPage",
				"Get fast compilation for mask");
		}
		MaskPage page = this.mapMaskCompiled.get(type);
		// When the compiled cache holds more than one entry and the other caches are empty, all
		// caches are dropped so that later lookups reload the hierarchy.
		if (mapMaskCompiled.size()>1 
			&& mapMaskCusto.size()==0 && mapMaskDS.size()==0)
		{	
			removeCache();
		}	
		return page;
	}

	private void removeCache() {
		mapMaskCompiled.clear();
		mapMaskCusto.clear();
		mapMaskDS.clear();
	}
	
	
	
	/**
	 * Check if DS mask are available for this type.
	 * 
	 * @param context
	 *            context
	 * @param type
	 *            the type
	 * @return the boolean mask DS already ready or not.
	 */
	private boolean maskDSReady(Context context, String type) {
		return MaskAdministrationServices.isTypeManaged(context, type);
	}

	/**
	 * Linear scan of the default custo pages; returns the first page whose type matches, or null.
	 */
	private MaskPage typeIsDefinedForOneDefaultCusto(String type) {
		MaskPage maskPage = null;
		for (MaskPage aMaskPage : defaultCustoPage.values()) {
			if (type.equals(aMaskPage.getType())) {
				maskPage = aMaskPage;
				break;
			}
		}
		return maskPage;
	}
	
	/**
	 * Linear scan of the default pages; returns the first page whose type matches, or null.
	 */
	private MaskPage typeIsDefinedForOneDefault(String type) {
		MaskPage maskPage = null;
		for (MaskPage aMaskPage : defaultPage.values()) {
			if (type.equals(aMaskPage.getType())) {
				maskPage = aMaskPage;
				break;
			}
		}
		return maskPage;
	}
	
	/**
	 * Finds the deepest hierarchy type whose compiled page can still be reused as the start of
	 * compilation, walking from the oldest parent. It returns that type's compiled page, or null
	 * when no type qualified or the qualifying type has none. For example, with hierarchy [D, A,
	 * B, T] and no custo pages at all, every level passes and the compiled page of T is returned.
	 */
	private MaskPage getLastCompiledMask() throws ExceptionBase{
		List<String> hierarchy = getTypesHierarchy();
		String lastCompile = null;
		Map<String, MaskPage> defaultPage = getDefaultElement();
		Map<String, MaskPage> defaultCustoPage = getDefaultCustoElement();
		// With no default custo pages, that condition counts as already met. The default map
		// always holds at least LOWER_DEFAULT, so its flag starts false.
		boolean flagDefaultCustoMask = defaultCustoPage.isEmpty();
		boolean flagDefaultMask = defaultPage.isEmpty();
		boolean flagCusto = false;
		
		for (MaskPage maskPage : defaultPage.values()) {
			if (maskPage.getMaskCategory() == MaskCategory.CUSTO) {
				flagCusto = true;
				break;
			}
		}
	
		for (String theType : hierarchy) {
			MaskPage defCustoPage = typeIsDefinedForOneDefaultCusto(theType);
			MaskPage defPage = typeIsDefinedForOneDefault(theType);			
			flagDefaultCustoMask = flagDefaultCustoMask || defCustoPage != null;
			flagDefaultMask = flagDefaultMask || defPage != null;
			// Levels above the type that supplies a default are skipped without becoming
			// lastCompile whenever default custo pages exist or any default comes from a custo
			// page.
			if ((!defaultCustoPage.isEmpty() && !flagDefaultMask) 
				|| (flagCusto && !flagDefaultMask)) {
				continue;
			}
			MaskPage custoPage = getCustoMaskPage(theType);
			if (custoPage != null) {
				// Before the default is reached, a customized level stops the walk if the lower
				// default's type has no custo page or if this customization is newer than that
				// page.
				if ( !flagDefaultMask) {
					MaskPage defaultPageContent = getCustoMaskPage(defaultPage
							.get(LOWER_DEFAULT).getType());
					if (defaultPageContent == null
							|| custoPage.getModified().after(defaultPageContent.getModified())) {
						break;
					}
				}
				MaskPage compiledPage = getCompiledMaskPage(theType);
				MaskPage compiledPageOfPrecedent = getCompiledMaskPage(lastCompile);
				// The walk also stops when this level's compiled page is older than its
				// customization or older than the previous level's compiled page, because it would
				// then be stale.
				if (compiledPage != null
						&& (custoPage.getModified().after(compiledPage.getModified()) 
						||
						(compiledPageOfPrecedent != null
						&& compiledPageOfPrecedent.getModified().after(compiledPage.getModified())
								))
						) {
					break;
				}
			}
			lastCompile = theType; // if type is customized and compiled, it means that everything over the compiled element was not modified
		}
		return lastCompile != null ? getCompiledMaskPage(lastCompile) : null;
	}

	
	/**
	 * Calls getDefaultElement only for its side effect of filling defaultCustoPage.
	 */
	private Map<String, MaskPage> getDefaultCustoElement()
			throws ExceptionBase {
		getDefaultElement();
		return this.defaultCustoPage;
	}
	
	/**
	 * Computed once: after the first run the map holds at least LOWER_DEFAULT. The walk goes from
	 * the type up to the oldest parent and, at each level, checks the custo page before the DS
	 * page. Each element without merge options takes its first, nearest page as its default, and
	 * that element is copied into the merged lower default page.
	 */
	private Map<String, MaskPage> getDefaultElement()
			throws ExceptionBase {
		if (defaultPage.isEmpty()) {
			// Cleared because the result is rebuilt. The field defaultPage is replaced only after
			// the loop, so a failure part-way leaves it empty and the next call starts over.
			this.defaultCustoPage.clear();
			List<String> hierarchy = getTypesHierarchy();
			Map<String, MaskPage> defaultPage = new HashMap<String, MaskPage>();
			ListIterator<String> iter = hierarchy.listIterator(hierarchy
					.size());
			MaskPage lowerDefaultPage = new MaskPage(this.type);
			while(iter.hasPrevious()){
				String theType = iter.previous();
				MaskPage custoPage = getCustoMaskPage(theType);
				if (custoPage != null) {
					Map<String, MaskElementBase> maskElements = (custoPage
							.getMaskContent().getMaskElements());
					for (String maskType : maskElementsAvailable) {
						MaskElementBase maskElementBase = maskElements.get(maskType);
						if (maskElementBase != null
								&& !MaskUtils.hasMergeOptions(custoPage, maskType)) {
							if (defaultPage.get(maskType) == null) {
								defaultPage.put(maskType, custoPage);
								lowerDefaultPage.getMaskContent().addMaskElement(maskType,
										maskElementBase);
							}
							this.defaultCustoPage.put(maskType, custoPage);
						}
					}
				}
				if (defaultPage.size() == maskElementsAvailable.length + 1
						&& this.defaultCustoPage.size() == maskElementsAvailable.length) {
					break;
				}
				MaskPage page = getDSMaskPage(theType);
				if (page != null) {
					Map<String, MaskElementBase> maskElements = (page
							.getMaskContent().getMaskElements());
					for (String maskType : maskElementsAvailable) {
						MaskElementBase elm = maskElements.get(maskType);
						if (elm != null
								&& !MaskUtils.hasMergeOptions(page, maskType)) {
							if (defaultPage.get(maskType) == null) {
								defaultPage.put(maskType, page);
								
								lowerDefaultPage.getMaskContent().addMaskElement(maskType,
										elm);
								
							}
						}
					}
				}
			}
			JsonObject jobj = MaskJsonConverter.getMaskElements(lowerDefaultPage.getMaskContent(),
					MaskJsonConverter.CompileState.CONCATENATION).build();
			// The last type of the list is the closest type to compile
			defaultPage.put(LOWER_DEFAULT, new MaskPage(lowerDefaultPage, jobj));
			this.defaultPage = defaultPage;
		}
		return this.defaultPage;
	}

	/**
	 * Compile the mask
	 * 
	 * @return JsonObject the content of mask page for the last compilation
	 * @throws ExceptionBase 
	 */
	public JsonObject compileMask(boolean fromUI) throws ExceptionBase {
		PCSServices.startMeasure(this.context, "Mask compilation for " + type);
		List<String> hierarchy = getTypesHierarchy();
		MaskPage lastCompiledMask = getLastCompiledMask();
		// Without customization, the start is never the type's own compiled page, which holds it.
		lastCompiledMask = !fromUI && lastCompiledMask != null && type.equals(lastCompiledMask.getType()) ? null : lastCompiledMask;
		Map<String, MaskPage> defaultPage = getDefaultElement();
		Map<String, MaskPage> defaultCustoPage = getDefaultCustoElement();
		MaskPage initialPage = lastCompiledMask != null ? new MaskPage(
				lastCompiledMask) : new MaskPage(defaultPage.get(LOWER_DEFAULT));
		// A page with no origins records its own page name as its origin.
		if (initialPage.getOrigins().size() == 0) {
			initialPage.addOrigin(initialPage.getPageName());
		}
		boolean changeMask = lastCompiledMask == null;
		Map<String, DefaultMasksFound> defaultMasksFound = new HashMap<String,DefaultMasksFound>();
		JsonObject jsonObject = null;
		// We compile element by element of the list
		Map<String, MaskCompilerObject> itemsToCompile = new HashMap<String,MaskCompilerObject>();
		List<String> justCompiledMaskList = new ArrayList<String>();
		
		for (String theType : hierarchy) {
			PCSServices.startMeasure(this.context, "concat mask");
			boolean isLastMaskAsked = theType.equals(this.type);
			// Custo masks are applied, and the compiled result kept for saving, on every ancestor
			// level, but on the type itself only when called with fromUI true.
			boolean autorizeCustomProperties = fromUI || !isLastMaskAsked;
			boolean canCompileMask = true;
			// Change mask if not reached last compilation
			if (!changeMask) {
				changeMask = changeMask
						|| theType.equals(lastCompiledMask.getType());
				justCompiledMaskList.add(theType);
				continue;
			}
			else {
				for (String maskType : this.maskElementsAvailable) {
					MaskPage maskDefaultPage = defaultPage.get(maskType);
					MaskPage customDefaultPage = defaultCustoPage
							.get(maskType);
					DefaultMasksFound masksFound = defaultMasksFound.get(maskType);
					// On first use per element, a default counts as already found when the default
					// is absent or its type was among the skipped levels.
					if (masksFound == null) {
						masksFound = new DefaultMasksFound();
						masksFound.setDefaultCustoMaskFound(customDefaultPage == null
										|| justCompiledMaskList
												.contains(customDefaultPage
														.getType()));
						masksFound.setDefaultMaskFound(maskDefaultPage == null
								|| justCompiledMaskList
										.contains(maskDefaultPage.getType()));
						defaultMasksFound.put(maskType, masksFound);
					}
					// The flag is tested before it is updated below, so the DS page of the level
					// that supplies the default is not merged again: its element is already in the
					// starting lower default page.
					if (masksFound.isDefaultMaskFound()) {
						MaskUtils.concatMask(initialPage,
								getDSMaskPage(theType), maskType,
								new MaskConcatOptions());
					}
					masksFound.setDefaultMaskFound(masksFound.isDefaultMaskFound()
							|| theType.equals(maskDefaultPage.getType()));
					masksFound.setDefaultCustoMaskFound(masksFound.isDefaultCustoMaskFound()
							|| theType.equals(customDefaultPage.getType()));
					
					boolean maskIsPossibleToCompile = masksFound.isDefaultMaskFound()
							|| (maskDefaultPage.getMaskCategory() != MaskCategory.CUSTO && masksFound.isDefaultCustoMaskFound());
					
					canCompileMask = canCompileMask
							&& masksFound.isDefaultMaskFound();
					if (maskIsPossibleToCompile) {
						if (autorizeCustomProperties) {
							if (isLastMaskAsked && initialPage != null) {
								initialPage.saveInitialsValues(maskType);
							}
							MaskPage custoPage = getCustoMaskPage(theType);
							MaskConcatOptions concatOptions = new MaskConcatOptions(); 
							// Replacing existing content is allowed only after the element's
							// default has been reached; before that, the custo page is merged
							// without replacement.
							concatOptions.setAuthorizeReplace(masksFound.isDefaultMaskFound());
							MaskUtils.concatMask(initialPage, custoPage, maskType, concatOptions);
						}
					}
				}
			}
			// One element whose default has not been reached yet is enough to keep this level from
			// being stored as compiled.
			if (canCompileMask) {
				// Save for the last compilation the json of compilation
				jsonObject = MaskJsonConverter.getMaskElements(
						initialPage.getMaskContent(),
						MaskJsonConverter.CompileState.LastCompilation)
						.build();
				if (autorizeCustomProperties) {
					itemsToCompile.put(theType, new MaskCompilerObject(jsonObject, initialPage.getOriginsString(), initialPage.getType()));
				}
			}
			PCSServices.stopMeasure(this.context, "concat mask",
					"mask created for " + theType);
		}
		// Save compiled masks
		saveCompiledPages(itemsToCompile);

		PCSServices.stopMeasure(this.context, "Mask compilation for " + type);

		// When the type itself could not compile, this is the JSON of the last ancestor level that
		// did.
		return jsonObject;
	}
}
