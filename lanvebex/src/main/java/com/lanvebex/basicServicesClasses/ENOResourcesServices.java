package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.beans.IconOptions;
import com.lanvebex.basicServicesClasses.beans.ModelerBean;
import com.lanvebex.basicServicesClasses.beans.ObjectWrapperList;
import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENOResourcesServices {

	public enum IconSizeBase {
		SMALL,LARGE
	};

	private static String RSC_SMALL_ICONS_LOCATION_PATH = "/snresources/images/icons/small/";
	private static String RSC_LARGE_ICONS_LOCATION_PATH = "/snresources/images/icons/large/";
	private static String RSC_DEFAULT_ICONS_LOCATION_PATH = "/common/images/";
	private static String RSC_ICON_PROPERTY_FILENAME = "x3DSpaceResources";

	// PCS collect name
	private static String PCS_GET_ICONS = "Get icons";
	private static String PCS_ICONS_RETRIEVE = "Retrive icons";
	private static String PCS_ICONS_MODELERS = "Retrieve modelers";
	private static String PCS_QUERY_MODELERS = "query modeler";

	// Class variable
	private static final Logger _log = Logger.getLogger( "com.lanvebex.basicServicesClasses.ENOResourcesServices" );

	// OPTIONS FILE
	private static final String OPTIONS_FILE_PATH = "settings";
	private static final String OPTIONS_FILE = "enoAttributesOptions";
	private static final String PREFIX_OPTIONS = "attributeOptions";

	/**
	 * Image modeler class per business object type
	 */
	private static JsonObject modelerMapping = null;

	static {
		JsonObjectBuilder jsonBldr = Json.createObjectBuilder();

		JsonObjectBuilder busModelers = Json.createObjectBuilder();
		busModelers.add("Workspace", "com.lanvebex.bookmarks.modeler.BookmarkIcons");
		busModelers.add("Workspace Vault", "com.lanvebex.bookmarks.modeler.BookmarkIcons");
		busModelers.add("Document", "com.lanvebex.basicServicesClasses.modelersClasses.Document");
		busModelers.add("VPMReference", "com.lanvebex.basicServicesClasses.modelersClasses.VPMReference");
		busModelers.add("XCADNonPSBaseRepReference", "com.lanvebex.basicServicesClasses.modelersClasses.XCADNonPSBaseRepReference");
		busModelers.add("XCADModelRepReference", "com.lanvebex.basicServicesClasses.modelersClasses.XCADModelRepReference");
		busModelers.add("SystemModel", "com.lanvebex.basicServicesClasses.modelersClasses.SystemModel");

		JsonObjectBuilder modelers = Json.createObjectBuilder();
		modelers.add("bus", busModelers);

		jsonBldr.add("modelers", modelers);

		modelerMapping = jsonBldr.build();
	}

	/**
	 * Get Icon for different list of types
	 * 
	 * @param context
	 * @param wrappers
	 * @param type
	 * @return list of icon found for the list wrappers pass in params
	 */
	public static Map<String, Icon> getIcons(Context context, Map<String, ObjectWrapperAbstract> wrappers, ENONavUtils.ElementType type) {
		return getIcons(context, wrappers, type, null);
	}

	/**
	 * Get Icon for different list of types with possible size and searchDerivedIcon
	 * 
	 * @param context
	 * @param wrappers
	 * @param type
	 * @param size
	 * @return list of icon found for the list wrappers pass in params
	 */
	public static Map<String, Icon> getIcons(Context context, Map<String, ObjectWrapperAbstract> wrappers, ENONavUtils.ElementType type, IconSizeBase size) {
		IconOptions iconOpts = new IconOptions();
		// This overload always searches subtypes.
		iconOpts.setIncludeSubtype(true);
		return getIcons(context, wrappers, type, size, iconOpts);
	}

	/**
	 * Get Icon for different list of types with possible size and icon options
	 * 
	 * @param context
	 * @param wrappers
	 * @param type
	 * @param size
	 * @param options
	 * @return list of icon found for the list wrappers pass in params, null on error
	 */
	public static Map<String, Icon> getIcons(Context context, Map<String, ObjectWrapperAbstract> wrappers, ENONavUtils.ElementType type, IconSizeBase size, IconOptions options) {
		// Returns null when a MatrixException occurs, so callers must check for null; other
		// exceptions propagate.
		Map<String, Icon> returnValues = null;
		try {
			returnValues = _getIcons(context, wrappers, type, size, options);
		} catch (MatrixException matrixExc) {
			_log.log(Level.SEVERE, "Error during icon retrieval", matrixExc);
		}
		return returnValues;
	}

	private static boolean useIconModeler(Context context) {
		return getBooleanOptions(context, "useIconModeler");
	}

	private static boolean isModelerInheritanceActive(Context context) {
		return getBooleanOptions(context, "useIconModelerInheritance");
	}

	public static Boolean activeTraces(Context context) {
		// activeTraces is true only for the exact string "true".
		return "true".equals(getAttributeOptions(context, "activeTraces"));
	}

	public static String getAttributeOptions(Context context, String opt) {
		JsonObject options = getSettings(context);
		return options == null ? null : JsonServices.getString(options, PREFIX_OPTIONS + "." + opt);
	}

	protected static boolean getBooleanOptions(Context context, String opt) {
		JsonObject options = getSettings(context);
		// A missing settings file or a missing key gives false.
		return options == null ? false : options.getBoolean(PREFIX_OPTIONS + "." + opt, false);
	}

	private static JsonObject getSettings(Context context) {
		return ENOSettingsManager.getSettings(context, OPTIONS_FILE_PATH, OPTIONS_FILE);
	}

	/**
	 * Get Icon modeler type for mandatory modelers
	 *
	 * @param context dedicate context
	 * @param options webDataOptions
	 * @return IconModelerClass list
	 */
	public static Set<String> getModelersIconSelect(Context context, IconOptions options) {
		boolean isActiveIconModeler = useIconModeler(context);
		Collection<String> listOfmandatoryModelers = options.getMandatoryModelers();

		Set<String> requiredSelect = new HashSet<>();

		// Without the global modeler flag, only modelers named as mandatory contribute their
		// selects.
		modelerMapping.getJsonObject("modelers").getJsonObject("bus").forEach((key, value) -> {
			if(isActiveIconModeler || (null != listOfmandatoryModelers && listOfmandatoryModelers.contains(key))) {
				String className = JsonServices.getString(value);
				try {
					// The modeler is created by reflection, so each class needs a public no-arg
					// constructor. Failures are logged and that modeler is skipped.
					ImageModelerItf imgModeler = (ImageModelerItf)java.lang.Class.forName(className).newInstance();
					requiredSelect.addAll(imgModeler.getRequiredSelect());
				} catch (Exception e) {
					_log.log(Level.SEVERE, "can't get " + className + " modeler for icons");
				}
			}
		});
		return requiredSelect;
	}

	private static Map<String, Icon> _getIcons(Context context, Map<String, ObjectWrapperAbstract> wrappers, ENONavUtils.ElementType type, IconSizeBase size,
			IconOptions options) throws MatrixException {

		// PCS
		PCSServices.startMeasure(context, PCS_GET_ICONS);

		boolean useImageModeler = useIconModeler(context);

		Map<String, Icon> icons = new HashMap<>();
		// Initialize icons
		wrappers.forEach((key, object) -> icons.put(key, new Icon(object.getType())));

		// Handle modelers ----

		// PCS
		PCSServices.startMeasure(context, PCS_ICONS_MODELERS);

		Collection<String> listOfmandatoryModelers = options.getMandatoryModelers();

		// need product icons of instances and connections ?
		if(type == ENONavUtils.ElementType.BUSINESSOBJECT
				&& (useImageModeler && options.isIncludeSubtype() || listOfmandatoryModelers != null && listOfmandatoryModelers.size() > 0)) {

			// required attributes of the current modeler
			List<String> attributesAdditional = null;

			// resolve types of elements
			Set<String> types = new HashSet<>();
			wrappers.values().forEach(wrapper -> types.add(wrapper.getType()));

			// Initialize modeler list
			Map<String, ImageModelerItf> beansImg = getIconsModelers(context, types, type);

			// keep only the mandatory modelers
			if( (!useImageModeler || !options.isIncludeSubtype()) && listOfmandatoryModelers != null) {
				Map<String, ImageModelerItf> mandatoryBeansImg = new HashMap<>();

				for(String modelerName : listOfmandatoryModelers) {
					ImageModelerItf impl = beansImg.get(modelerName);
					if(impl != null) {
						mandatoryBeansImg.put(modelerName, impl);
					}
				}

				beansImg = mandatoryBeansImg;

			}

			// we have icon modeler
			if(beansImg.size() > 0) {

				// Collect required selects
				Set<String> attributesSelect = new HashSet<>();

				beansImg.values().forEach( modeler -> attributesSelect.addAll(modeler.getRequiredSelect()));

				// Always fetch missing attributes
				if(attributesSelect.size() > 0) {

					List<String> idsSelect = new ArrayList<>();

					Iterator<Map.Entry<String, ObjectWrapperAbstract>> keysBus = wrappers.entrySet().iterator();
					String key = null;
					ObjectWrapperAbstract wrapper = null;
					while(keysBus.hasNext()) {

						// get current entry
						Map.Entry<String, ObjectWrapperAbstract> entry = keysBus.next();
						key = entry.getKey();
						wrapper = entry.getValue();

						// Subtypes are computed at once from attributes already present on the
						// wrapper. Objects missing any required attribute are queued for a single
						// batched select.
						ImageModelerItf imgModeler = beansImg.get(wrapper.getType());

						if(imgModeler != null) {

							// get modeler attributes
							attributesAdditional = imgModeler.getRequiredAttributes();

							boolean isOk = true;

							// check if we have all attributes
							for (String attribute : attributesAdditional) {
								// A null attribute means it was not loaded, not that it is empty;
								// one missing attribute is enough to queue the object.
								if(wrapper.getAttribute(attribute) == null) {
									idsSelect.add(key);
									isOk = false;
									break;
								}
							}

							if(isOk) {
								icons.get(key).setSubType(imgModeler.getSubType(wrapper));
							}
						}
					}

					if(idsSelect.size() > 0) {

						// PCS
						PCSServices.startMeasure(context, PCS_QUERY_MODELERS);
						Map<String, Map<String, StringList>> busData = MQLServices.getMultipleObjectSelect2(context, idsSelect, attributesSelect, MQLServices.getMetatypeFromElementType(type));
						// PCS
						PCSServices.stopMeasure(context, PCS_QUERY_MODELERS, () -> "query modeler for " + String.join(",", idsSelect) + " with attrs " + String.join(",", attributesSelect));

						// get object select
						Iterator<Map.Entry<String, Icon>> keysIco = icons.entrySet().iterator();

						// loop again through list of icon to add product if exists
						while(keysIco.hasNext()) {
							Map.Entry<String, Icon> entryIco = keysIco.next();
							key = entryIco.getKey();
							Icon icon = entryIco.getValue();

							  // get implementation of modeleur
							  ImageModelerItf imgModeler = beansImg.get(icon.getType());

							  if(imgModeler != null) {
								  // Keys absent from the query result keep no subtype and fall
								  // back to the plain type icon.
								  Map<String, StringList> objectSelect = busData.get(key);

								  // find modeler implementation
								  if(objectSelect != null) {
									  icon.setSubType(imgModeler.getSubType(new ObjectWrapperList(icon.getType(), objectSelect)));
								  }
							  }
						}
					}

				}
			}
		}

		// PCS
		PCSServices.stopMeasure(context, PCS_ICONS_MODELERS);

		Map<String, Icon> iconsFinal = new HashMap<>();

		// regroup icons to avoid to compute path two times if icons are same
		// generate map of icons with all same type but first index
		icons.forEach((key, icon) -> {
			Icon existingIcon = iconsFinal.get(icon.getFullType());
			if(existingIcon == null) {
				iconsFinal.put(icon.getFullType(), icon);
			} else {
				// Replacing the value of an existing key during forEach is a value update, not a
				// structural change, so HashMap iteration stays valid.
				icons.put(key, existingIcon);
			}
		});

		// PCS
		PCSServices.startMeasure(context, PCS_ICONS_RETRIEVE);

		// loop over sizes, large first then small
		for (int s = 0; s < 2; s++) {

		    // Sizes are resolved LARGE then SMALL; when a size is given, only that one is
		    // resolved, so the other path stays unset on the returned icons.
		    IconSizeBase currentSize = s == 0 ? IconSizeBase.LARGE : IconSizeBase.SMALL;

		    if ( (size == null) || ( currentSize == size)) {

		    	// try to resolve all NOT searching for derived type
		    	Map<String, Icon> iconsNotFound = fillIconsWithSNResources(context, iconsFinal, currentSize);

		    	if(iconsNotFound != null && iconsNotFound.size() > 0) {

		    		// for each type get derived from our type definition
		    		Map<String, String> types = new HashMap<>();
		    		iconsNotFound.forEach((key, icon) -> {
		    			types.put(icon.getType(), key);
		    		});

		    		// Get parents of type in order to get icon of derived
		    		Map<String, Map<Integer, List<String>>> derivedParents = ENONavUtils.getAllParents(context, types.keySet(), type);

		    		iconsNotFound.forEach((key, icon) -> {
		    			// test if we are in case of webapp dataCreator
		    			boolean isTypeOfAppDataCreator = false;
		    			if(key.contains("__")) {
		    				// A key ending in "__" followed by 32 hex characters marks a web app
		    				// data creator type. These use the type's icon property under the
		    				// common images folder instead of the parent chain.
		    				isTypeOfAppDataCreator = Pattern.matches("[\\da-fA-F]{32}", key.substring(key.lastIndexOf("__")+2));
		    			}

		    			if(true==isTypeOfAppDataCreator) {
		    				String iconSmall = UINavigatorUtil.getTypeIconProperty(context, icon.getType(),"small");
		    				String iconLarge = UINavigatorUtil.getTypeIconProperty(context, icon.getType(),"large");
		    				try {
		    					if (UIUtil.isNotNullAndNotEmpty(iconSmall)) {
		    						icon.setSmall(RSC_DEFAULT_ICONS_LOCATION_PATH+iconSmall);
		    					}
		    					if (UIUtil.isNotNullAndNotEmpty(iconLarge)) {
		    						icon.setLarge(RSC_DEFAULT_ICONS_LOCATION_PATH+iconLarge);
		    					}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
		    			} else {
		    				// search icon of parent at different level of inheritance
		    				Map<Integer, List<String>> derivedParent = derivedParents.get(icon.getType());
		    				if(derivedParent != null) {
		    					boolean isFound = false;

		    					// Parents are visited in the iteration order of the map returned
		    					// by getAllParents, and within each level in list order. The first
		    					// parent with an SN resource wins.
		    					for(Map.Entry<Integer, List<String>> entry :  derivedParent.entrySet()) {
		    						for(String derivedOfType : entry.getValue()) {

		    							// set current type as derived of type
		    							icon.setTempType(derivedOfType);

		    							// en fonction de la base on regarde si on retrouve un chemin d'icone
		    							isFound = fillIconsWithSNResources(context, icon, currentSize);

		    							// we found icon stop process
		    							if(isFound) {
		    								break;
		    							}
		    						}

		    						// we found icon stop process
		    						if(isFound) {
		    							break;
		    						}
		    					}

		    					// reset temp type
		    					icon.setTempType(null);

		    					// fall back on the type icon property for small icons
		    					if(!isFound && currentSize == IconSizeBase.SMALL) {
		    						String iconWithoutPath = UINavigatorUtil.getTypeIconProperty(context, icon.getType());
		    						// This assumes getTypeIconProperty returns a non-null string;
		    						// isEmpty would throw on null.
		    						iconWithoutPath = (!iconWithoutPath.isEmpty()) ? RSC_DEFAULT_ICONS_LOCATION_PATH+iconWithoutPath : iconWithoutPath;
		    						// An empty property or one naming iconSmallDefault is not
		    						// counted as found, so the defaultType property is still
		    						// applied over it.
		    						isFound = (!iconWithoutPath.isEmpty() && !iconWithoutPath.contains("iconSmallDefault"));
		    						icon.setSmall(iconWithoutPath);
		    					}

		    					// after all use an default icone
		    					if(!isFound) {
		    						String prefixProperty = RSC_ICON_PROPERTY_FILENAME;
		    						if(currentSize.equals(IconSizeBase.SMALL)) {
		    							prefixProperty += ".smallIcon.defaultType";
		    						} else {
		    							if(currentSize.equals(IconSizeBase.LARGE)) {
		    								prefixProperty += ".largeIcon.defaultType";
		    							}
		    						}

		    						String defaultPath = EnoviaResourceBundle.getProperty(context, RSC_ICON_PROPERTY_FILENAME, Locale.US, prefixProperty);
		    						if(defaultPath != null) {
		    							fillIconSNResourcePath(icon, defaultPath, currentSize);
		    						}
		    					}
		    				}
		    			}
		    		});
		    	}
		    }
		}

		// PCS
		PCSServices.stopMeasure(context, PCS_ICONS_RETRIEVE);

		// PCS
		PCSServices.stopMeasure(context, PCS_GET_ICONS);

		// The per-key map is returned rather than iconsFinal; after regrouping, its entries point
		// at the same Icon objects that received the paths.
		return icons;
	}

	/**
	 * Instantiate the image modeler of each given type
	 *
	 * @param context dedicate context
	 * @param types of business objects to analyse
	 * @param type
	 * @return image modeler per type
	 */
	public static Map<String, ImageModelerItf> getIconsModelers(Context context, Collection<String> types, ENONavUtils.ElementType type) {
		// Inheritance lets a subtype use its ancestor's modeler. Results are keyed by the
		// requested type, not the ancestor.
		Map<String, ModelerBean> mapBeans = getModelerImpl(context, types, type, modelerMapping, isModelerInheritanceActive(context));

		Map<String, ImageModelerItf> modelers = new HashMap<>();

		if(mapBeans != null) {
			mapBeans.forEach((key, bean) -> {
				try {
					ImageModelerItf imgModeler = (ImageModelerItf)java.lang.Class.forName(bean.getPath()).newInstance();
					if(imgModeler != null) {
						modelers.put(key, imgModeler);
					}
				} catch (Exception e) {
					_log.log(Level.SEVERE, "can't get " + bean.getPath() + " modeler for icons");
				}

			});
		}

		return modelers;
	}


	/**
	 * Get map of modeler impl per type
	 * @param context dedicate context
	 * @param types list of types we want to test
	 * @param jsonObject we want to analyse
	 * @return
	 */
	public static Map<String, ModelerBean> getModelerImpl(Context context, Collection<String> types, ENONavUtils.ElementType type, JsonObject jsonObject) {
		return getModelerImpl(context, types, type, jsonObject, true);
	}

	/**
	 * Get map of modeler impl per type
	 * @param context dedicate context
	 * @param types list of types we want to test
	 * @param jsonObject we want to analyse
	 * @return
	 */
	protected static Map<String, ModelerBean> getModelerImpl(Context context, Collection<String> types, ENONavUtils.ElementType type, JsonObject jsonObject, boolean isInheritanceActive) {

		Map<String, ModelerBean> modelers = new HashMap<>();

		// Modelers are looked up under "bus", "itf" or "rel" depending on the element type. A
		// missing section gives an empty map, never null.
		if(jsonObject != null && jsonObject.containsKey("modelers")) {
			JsonObject modelers_json_object = JsonServices.getJsonObject(jsonObject, "modelers");
			String key = "bus";
			if(type == ENONavUtils.ElementType.INTERFACE) {
				key = "itf";
			} else if(type == ENONavUtils.ElementType.RELATIONSHIP) {
				key = "rel";
			}

			if(modelers_json_object  != null) {
				JsonObject object = JsonServices.getJsonObject(modelers_json_object, key);
				if(object  != null) {

					Set<String> availableModelers = object.keySet();

					// get implementation of modeler for business object if we find one
					if(isInheritanceActive) {
						// getDerivedInList maps each requested type to the available modeler key
						// it derives from.
						Map<String, String> modelerKeyByType = ENONavUtils.getDerivedInList(context, types, availableModelers, type);

						if(null != modelerKeyByType && !modelerKeyByType.isEmpty()) {
							modelerKeyByType.forEach((name, found) -> {
								JsonValue beanJson = object.getOrDefault(found, null);

								if(beanJson != null) {
									modelers.put(name, new ModelerBean(beanJson));
								}
							});
						}
					} else {
						// easier parsing if we don't need inheritance
						types.forEach(name -> {
							JsonValue beanJson = object.getOrDefault(name, null);

							if(beanJson != null) {
								modelers.put(name, new ModelerBean(beanJson));
							}
						});
					}

				}
			}
		}

		return modelers;
	}

	/**
	 * Method used to add corresponding basic Icon (finded on SN resources) to given Icons
	 * 
	 * @param context
	 *            user session context
	 * @param icons
	 *            {@code HashMap<String, Icon>} of icons that needs basic icon
	 * @param base
	 *            {@code IconSizeBase} basic value (SMALL or LARGE)
	 * @return the icon which not exist in SN Resources
	 */
	private static Map<String, Icon> fillIconsWithSNResources(Context context, Map<String, Icon> icons, IconSizeBase base) {
		Map<String, Icon> iconsNotFound = new HashMap<>();
		Iterator<Map.Entry<String, Icon>> keys = icons.entrySet().iterator();
		while(keys.hasNext()) {
			Map.Entry<String, Icon> entry = keys.next();
			String key = entry.getKey();
			if(!fillIconsWithSNResources(context, entry.getValue(), base)) {
				iconsNotFound.put(key, entry.getValue());
			}
		}

		return iconsNotFound;
	}

	private static void fillIconSNResourcePath(Icon icon, String resource, IconSizeBase base) {
		if(resource != null) {
			String iconSNRes = "";
			if(base == IconSizeBase.SMALL) {
				iconSNRes =  RSC_SMALL_ICONS_LOCATION_PATH + resource;
				icon.setSmall(iconSNRes);
			} else {
				iconSNRes =  RSC_LARGE_ICONS_LOCATION_PATH + resource;
				icon.setLarge(iconSNRes);
			}
		}
	}

	/**
	 * Method used to add corresponding basic Icon (finded on SN resources) to given Icon
	 * 
	 * @param context
	 *            user session context
	 * @param icon
	 *            {@code Icon} element that needs basic icon
	 * @param base
	 *            {@code IconSizeBase} basic value (SMALL or LARGE)
	 * @return true if an icon is found in SN Resources
	 */
	private static boolean fillIconsWithSNResources(Context context, Icon icon, IconSizeBase base) {
		String iconSNRes = null;
		String type = icon.getFullType();

		// test if we are in case of webapp dataCreator
		boolean isTypeOfAppDataCreator = false;
		// Data creator types never get an SN resource here, so they always fall into the not-found
		// map and are handled by the caller.
		if(type.contains("__")) {
			isTypeOfAppDataCreator = Pattern.matches("[\\da-fA-F]{32}", type.substring(type.lastIndexOf("__")+2));
		}

		boolean  result =false;

		if(isTypeOfAppDataCreator==false)
		{
			// check name with subtype or name or derived
			iconSNRes = getIconFromSNResource(context, icon.getFullType(), base);

			// if not found simple name without modeler subtype
			if(iconSNRes == null) {
				iconSNRes = getIconFromSNResource(context, icon.getType(), base);
			}

			fillIconSNResourcePath(icon, iconSNRes, base);
			result =   iconSNRes != null;
		}

		return result;

	}


	/**
	 * Method used to grab icon path into SN resources
	 * 
	 * @param context
	 *            user session context
	 * @param type
	 *            type name of the icon
	 * @param base
	 *            basic value (SMALL or LARGE)
	 * @return String corresponding to basic Icon (finded on SN resources)
	 */
	private static String getIconFromSNResource(Context context, String type, IconSizeBase base) {

		boolean isTypeFound = false;
		String iconSNRes = null;

		if (null != type && type.length() > 0) {
			if (base != null) {
				// Calculate basic icon SN resources property
				String iconSNResMQL = RSC_ICON_PROPERTY_FILENAME;
				if (base.equals(IconSizeBase.SMALL)) {
					iconSNResMQL += ".smallIcon.";
				} else {
					if (base.equals(IconSizeBase.LARGE)) {
						iconSNResMQL += ".largeIcon.";
					}
				}

				String adminType = null;
				String sAlias = "";
				try {
					adminType = FrameworkUtil.getAliasForAdmin(context, "type", type, true);
				} catch (FrameworkException e) {
					_log.log(Level.WARNING, "Can't get alias for icon : " + type, e);

				}
				if (adminType != null) {
					sAlias = iconSNResMQL + adminType.trim();
				}

				String sName = iconSNResMQL + "type_" + type;
				String sNameWithoutSpace = iconSNResMQL + "type_" + type.replace(" ", "");

				// sAlias stays an empty string when no alias exists; that lookup is still
				// attempted and handled by the key-equals-result test.
				String[] propertiesToSearch = new String[] { sNameWithoutSpace, sName, sAlias };

				try {
					for (int cpt = 0; cpt < propertiesToSearch.length; cpt++) {
						iconSNRes = EnoviaResourceBundle.getProperty(context, RSC_ICON_PROPERTY_FILENAME, Locale.US, propertiesToSearch[cpt]);
						// EnoviaResourceBundle returns the key itself when the property is
						// missing, so a result equal to the key means not found. Candidates are
						// tried in order: name with spaces removed, raw name, then the admin
						// alias.
						if (!iconSNRes.equals(propertiesToSearch[cpt])) {
							isTypeFound = true;
							break;
						}
					}
				} catch (Exception ex) {
					isTypeFound = false;
				}
			}
		}

		return isTypeFound ? iconSNRes : null;

	}

	@Deprecated
	public static String getTypeIconProperty(Context context, String strType, IconSizeBase base, String iconURL, ENONavUtils.ElementType type) {

		String iconSNRes = "";
		// new Locale("en-US") sets the language to that whole string; it is not the same as
		// Locale.US.
		Locale locale = new Locale("en-US");

		String directory = "";
		if (base == IconSizeBase.SMALL)
			;
		else if (base == IconSizeBase.LARGE)
			;
		else
			return iconSNRes;

		try {

			if (null != strType && strType.length() > 0) {
				if (base != null) {
					// Calculate basic icon SN resources property
					String iconSNResMQL = RSC_ICON_PROPERTY_FILENAME;
					if (base.equals(IconSizeBase.SMALL)) {

						iconSNResMQL += ".smallIcon.";
						directory = RSC_SMALL_ICONS_LOCATION_PATH;
					} else {
						if (base.equals(IconSizeBase.LARGE)) {
							iconSNResMQL += ".largeIcon.";
							directory = RSC_LARGE_ICONS_LOCATION_PATH;
						}
					}

					String adminType = FrameworkUtil.getAliasForAdmin(context, "type", strType, true);
					String sAlias = "";
					if (adminType != null) {
						sAlias = iconSNResMQL + adminType.trim();
					}

					String sName = iconSNResMQL + "type_" + strType;

					String sNameWithoutSpace = iconSNResMQL + "type_" + strType.replace(" ", "");

					String[] propertiesToSearch = new String[] { sNameWithoutSpace, sName, sAlias };

					try {
						for (int cpt = 0; cpt < propertiesToSearch.length; cpt++) {
							iconSNRes = EnoviaResourceBundle.getProperty(context, RSC_ICON_PROPERTY_FILENAME, locale, propertiesToSearch[cpt]);

							if (!iconSNRes.equals(propertiesToSearch[cpt]))
								break;
						}
					} catch (Exception ex) {
						iconSNRes = "";
					}

					// no icon found ?
					if (null == iconSNRes || iconSNRes.length() == 0 || iconSNRes.equals(propertiesToSearch[propertiesToSearch.length - 1])) {
						iconSNRes = null;

						String typeParent = ENONavUtils.getDerivedParent(context, strType, type);

						// Try to find icon of parent
						if(typeParent != null) {
							iconSNRes = getTypeIconProperty(context, typeParent, base, "", type);
						}

						if (null == iconSNRes || iconSNRes.trim().length() == 0) {
							// fall back on the type icon property for small icons
							if(base.equals(IconSizeBase.SMALL)) {
								iconSNRes = UINavigatorUtil.getTypeIconProperty(context, strType);
								iconSNRes = (!iconSNRes.equals("")) ? RSC_DEFAULT_ICONS_LOCATION_PATH+iconSNRes : iconSNRes;
							}
						}

						if(null == iconSNRes || iconSNRes.trim().length() == 0) {
							String defaultPath = iconSNResMQL + "defaultType";
							String defaultIcon = null;

							if (base.equals(IconSizeBase.SMALL)) {
								defaultIcon = EnoviaResourceBundle.getProperty(context, RSC_ICON_PROPERTY_FILENAME, locale, defaultPath);
							} else {
								if (base.equals(IconSizeBase.LARGE)) {
									defaultIcon = EnoviaResourceBundle.getProperty(context, RSC_ICON_PROPERTY_FILENAME, locale, defaultPath);
								}
							}

							if (defaultIcon != null) {
								iconSNRes = directory + defaultIcon;
							}
						}
					} else {
						// Names without an extension get ".png" appended.
						if (!iconSNRes.contains("."))
							iconSNRes += ".png";
						iconSNRes = directory + iconSNRes;
					}
				}
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "catch getting type icon name : ", e);
		}

		if (!"".equals(iconSNRes) && null != iconSNRes) {
			// if location definition states http request, not adding anything to icon path
			if (iconSNRes.startsWith("http")) {
				return iconSNRes;
			}
			iconSNRes = iconURL + iconSNRes;
		}

		return iconSNRes != null ? iconSNRes : "";
	}

}
