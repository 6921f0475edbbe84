/*
 * Loads JSON settings and mask definitions from resource files and stores them as database pages.
 * Each page wraps the content with its folder and the server version, and mask pages also carry a
 * revision and an OOTB-replaced flag. getSettingsPages resolves each requested page from a
 * per-thread cache or the server, rereads the file when the page is missing or was written under
 * another server version, merges the two, and saves the result. getMaskPageObject compares a
 * stored mask with its file version by revision. It falls back through derived parent types and
 * then a default mask, backs up the old page, and rewrites it. Every page write switches the
 * context to admin and afterwards back to user.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.Mask;
import com.lanvebex.basicServicesClasses.beans.PCSObject;
import com.lanvebex.basicServicesClasses.beans.SettingsPage;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Page;
import matrix.db.ServerVersion;
import matrix.util.MatrixException;

public class ENOSettingsManager {
	private static final Logger _log = Logger.getLogger(ENOSettingsManager.class.getName());
	/**
	 * Labels for the PCSServices start/stop measures that wrap file reads and server-version
	 * lookups.
	 */
	private static final String PCS_GET_SETTING_OBJECT="get Setting Object";
	private static final String PCS_GET_VERSION="get server version";
	/**
	 * Keys of the JSON wrapper written around page content; "version" also marks a stored page as
	 * wrapped when it is read back.
	 */
	private static final String PAGE_VERSION="version";
	private static final String PAGE_REVISION="revision";
	private static final String PAGE_REPLACED_BY_OOTB="page_replaced_by_ootb";
	private static final String PAGE_FOLDER="folder";
	private static final String SELECT_PAGE_VERSION="property["+PAGE_VERSION+"].value";
	private static final String SELECT_PAGE_FOLDER="property[" + PAGE_FOLDER + "].value";
	/**
	 * Catalog passed to PropertiesServices for the message that updateSettings(ctx, name) returns
	 * on failure.
	 */
	private static final String errorCatalog = "PLMServer_CollabErrors";

	/**
	 * Per-thread page cache, keyed by the name returned from getPageName, so ODT keys carry the
	 * infra UUID. getStaticPage clears it when a new Context is seen, and clearThreadPersistence
	 * clears it on demand.
	 */
	private static ThreadLocal<Map<String, SettingsPage>> pageSettings = new ThreadLocal<Map<String, SettingsPage>>();
	/**
	 * Per-thread server version; once a non-empty value is stored it is never fetched again on
	 * that thread.
	 */
	private static ThreadLocal<String> localServerVersion = new ThreadLocal<String>();

	/**
	 * Returns the cached version, or opens ServerVersion and caches its result. On MatrixException
	 * the error is logged and nothing is cached, so the next call tries again.
	 */
	private static String getServerVersion(Context ctx) {
		PCSServices.startMeasure(ctx, PCS_GET_VERSION);
		String version = localServerVersion.get();
		if (version == null || version.isEmpty()) {
			ServerVersion sv = new ServerVersion();
			try {
				sv.open(ctx);
				version = sv.getVersion(ctx);
				localServerVersion.set(version);
			} catch (MatrixException e) {
				_log.log(Level.SEVERE, "Can't retrieve the server version ", e);
			}
		}
		PCSServices.stopMeasure(ctx, PCS_GET_VERSION);
		return version;
	}

	/**
	 * A missing page always needs an update. An existing page needs one only when it is authorized
	 * and its stored version differs from the server's. For example, a raw page read back with
	 * version "0" is updated on any server whose version is not "0".
	 */
	private static boolean isPageToUpdate(Context ctx, SettingsPage sp) {
		boolean ret = sp == null;
		ret = ret ? true : pageAuthorized(sp) && !getServerVersion(ctx).equals(sp.getVersion());
		return ret;
	}
	
	private static SettingsPage updateJson(Context ctx, SettingsPage persistedPage, SettingsPage filePage) {
		// The file content is the base; when the persisted page has no content the file content is
		// used unchanged, otherwise both are concatenated by JsonServices.
		JsonObject confInFile = filePage != null && filePage.getContent() != null ? filePage.getContent() : Json.createObjectBuilder().build();
		// This fallback to the file content is only a default; the concatenation below runs only
		// when the persisted page has content.
		JsonObject confInPersisted = persistedPage != null && persistedPage.getContent() != null ? persistedPage.getContent() : confInFile;
		JsonObject finalConf = persistedPage == null || persistedPage.getContent() == null ? confInFile : JsonServices.concatJsonObjects(confInFile, confInPersisted);
		// The result is built from filePage, not persistedPage, and only its content is replaced
		// by the merged object.
		SettingsPage ret = new SettingsPage(filePage);
		ret.setContent(finalConf);
		return ret;
	}

	public static JsonObject getSettings(Context ctx, SettingsPage pageToLoad) {
		return getSettings(ctx, pageToLoad, false);
	}
	
	public static JsonObject getSettings(Context ctx, String folder, String name) {
		SettingsPage pageToLoad = new SettingsPage(name);
		pageToLoad.setFolder(folder);
		return getSettings(ctx, pageToLoad);
	}

	/**
	 * Returns null when the page yields no content, for example a required file that is missing.
	 */
	public static JsonObject getSettings(Context ctx, SettingsPage pageToLoad, boolean jsonOnly) {
		List<JsonObject> setting = getSettings(ctx, Arrays.asList(pageToLoad), jsonOnly);
		JsonObject ret = null;
		if (setting.size() > 0) ret = setting.get(0);
		return ret;
	}
	
	/**
	 * Empties only the calling thread's cache; the next lookup reads the cache misses from the
	 * server again.
	 */
	public static void clearThreadPersistence() {
		getPageSettings().clear();
	}

	/**
	 * Output order follows the HashMap iteration in getSettingsPages, not the order of the pages
	 * argument.
	 */
	public static List<JsonObject> getSettings(Context ctx, List<SettingsPage> pages, boolean jsonOnly) {
		List<JsonObject> ret = new ArrayList<JsonObject>();
		getSettingsPages(ctx, pages, jsonOnly).forEach(sp -> ret.add(sp.getContent()));
		return ret;
	}
	
	/**
	 * Requests are keyed by name, so a duplicate name keeps the last request. Authorized pages are
	 * looked up in the cache and then on the server. Unauthorized pages are looked up in the
	 * thread cache only, and savePageSetting only caches them, never writes them.
	 */
	public static List<SettingsPage> getSettingsPages(Context ctx, List<SettingsPage> pages, boolean jsonOnly) {
		Map<String, SettingsPage> settingsPageToLoad = new HashMap<String, SettingsPage>();
		Map<String, SettingsPage> standAloneSettingsToLoad = new HashMap<String, SettingsPage>();
		pages.forEach(sp -> {
			if (pageAuthorized(sp)) {
				settingsPageToLoad.put(sp.getName(), sp);
			} else {
				standAloneSettingsToLoad.put(sp.getName(), sp);
			}
		});
		
		Map<String, SettingsPage> pagesByName = getPageObject(ctx, settingsPageToLoad.keySet());
		// Unauthorized names get a null entry when they are not cached, which sends them down the
		// reload path below.
		pagesByName.putAll(getMapFromStaticPage(ctx, standAloneSettingsToLoad.keySet()));
		List<SettingsPage> ret = new ArrayList<SettingsPage>();
		pagesByName.forEach((k, p) -> {
			SettingsPage persisted = p;
			boolean settingsFound = persisted != null;
			// isPage is true only for pages read from the server or already saved by
			// savePageSetting, both of which call setPage(true).
			boolean isPage =  settingsFound && p.isPage() ? true : false;
			// In ODT mode, unless ODT_MASK_PERSISTENCE is "true", this is false, so the file is
			// reread on every call. Otherwise a found page can skip the reload when it needs no
			// update.
			boolean avoidCheckForSetting = ContextHelper.isODTContext() && !"true".equals(System.getenv("ODT_MASK_PERSISTENCE")) ? false : settingsFound;
			// jsonOnly forces a reload and merge even when the stored version matches the
			// server's.
			boolean updateSetting = jsonOnly ? true : isPageToUpdate(ctx, p);
			
			// Reloads when nothing was found, when ODT forces it, or when an update is due. For
			// example, a cached page with version "0" on a server reporting another version is
			// reloaded and merged here.
			if (!avoidCheckForSetting || updateSetting) {
				// The original request supplies the folder and forceCreation flag; the cached page
				// is only used as merge input.
				SettingsPage pageToLoad = settingsPageToLoad.get(k);
				if (pageToLoad == null) pageToLoad = standAloneSettingsToLoad.get(k);
				// With forceCreation, a missing file gives an empty object, so the page is still
				// saved. Otherwise its content stays null and the page is neither saved nor
				// returned.
				p = getSettingsObject(ctx, pageToLoad, !pageToLoad.isForceCreation());
				if (p.getContent() != null) {
					if (updateSetting) {
						p = updateJson(ctx, persisted, p);
					}
					// The third argument only selects "created" or "modified" in the log line.
					savePageSetting(ctx, p, !isPage);
				}
			}
			// p is non-null here: either the reload assigned it, or avoidCheckForSetting was true,
			// which requires a found page.
			if (p.getContent() != null) {
				ret.add(p);
			}
		});
		return ret;
	}

	/**
	 * Identity comparison with Boolean.TRUE, so a null or false flag counts as unauthorized.
	 */
	private static boolean pageAuthorized(SettingsPage sp) {
		return sp.getAuthorized() == Boolean.TRUE;
	}

	/**
	 * Cache misses are read from the server and added to the cache and the result. Names found in
	 * neither place keep a null value in the map.
	 */
	private static Map<String, SettingsPage> getPageObject(Context ctx, Collection<String> pageNames) {
		List<String> pageNamesToGet = new ArrayList<String>();
		Map<String, SettingsPage> pagesByName = getMapFromStaticPage(ctx, pageNames, pageNamesToGet);
		if (pageNamesToGet.size() > 0) {
			List<SettingsPage> pagesOnServer = getPageSettings(ctx, pageNamesToGet);
			pagesOnServer.forEach(p -> {
				String pageName = p.getName();
				// The page name here is the local name from getFilename; setStaticPage converts it
				// back to the cache key.
				setStaticPage(pageName, p);
				pagesByName.put(pageName, p);
			});
		}
		return pagesByName;
	}

	private static Map<String, SettingsPage> getMapFromStaticPage(Context ctx, Collection<String> pageNames) {
		return getMapFromStaticPage(ctx, pageNames, null);
	}

	/**
	 * Every requested name gets an entry, null when not cached. When pageNamesToGet is given,
	 * misses are added to it as server page names.
	 */
	private static Map<String, SettingsPage> getMapFromStaticPage(Context ctx, Collection<String> pageNames, List<String> pageNamesToGet) {
		Map<String, SettingsPage> pagesByName = new HashMap<String, SettingsPage>();
		pageNames.forEach(pageName -> {
			SettingsPage sp = getStaticPage(ctx, pageName);
			pagesByName.put(pageName, sp);
			if (sp == null && pageNamesToGet != null) pageNamesToGet.add(getPageName(pageName));
		});
		return pagesByName;
	}

	/**
	 * Null when the page is neither cached nor on the server.
	 */
	private static SettingsPage getPageObject(Context ctx, String settingName) {
		return getPageObject(ctx, Arrays.asList(settingName)).get(settingName);
	}

	private static Map<String, SettingsPage> getPageSettings() {
		Map<String, SettingsPage> psg = pageSettings.get();
		if (psg == null) {
			psg = new HashMap<String, SettingsPage>();
			pageSettings.set(psg);
		}
		return psg;
	}

	/**
	 * The "settingsNew" custom-data marker ties the cache to one Context. The first lookup with an
	 * unmarked context clears the thread's map and marks the context. If marking fails, the next
	 * lookup clears the map again.
	 */
	private static SettingsPage getStaticPage(Context ctx, String name) {
		Map<String, SettingsPage> psg = getPageSettings();
		String cntKey = "settingsNew";
		Object cntClean = ctx.getCustomData(cntKey);

		if(!"true".equals(cntClean)) {
			// clearing static pool when new context
			psg.clear();
			try {
				ctx.setCustomData(cntKey, "true");
			} catch(MatrixException me) {
				me.printStackTrace();
			}
		} 
		// A null result means a cache miss; callers decide whether to go to the server.
		return psg.get(getPageName(name));
	}

	private static void setStaticPage(String name, SettingsPage sp) {
		getPageSettings().put(getPageName(name), sp);
	}
	
	/**
	 * Removes the cache entry under the same ODT-adjusted key that setStaticPage used.
	 */
	private static void removeFromStatic(String name) {
		Map<String, SettingsPage> psg = getPageSettings();
		String key = getPageName(name);
		if (psg.containsKey(key)) psg.remove(key);
	}

	/**
	 * Builds a mask named type_name in folder root/type from the resource file. For example, root
	 * "masks", type "bus" and name "Item" give mask "bus_Item", read from
	 * resources/masks/bus/Item.json. The folder is read from ret, so targetType must be non-null.
	 */
	public static Mask getMaskFileObject(Context ctx, String rootFolder, String targetType, String targetName) {
		Mask ret = null;
		if (targetType != null) {
			ret = new Mask(targetType + "_" + targetName);
			ret.setFolder(rootFolder + File.separator + targetType);
		}
		JsonObject fileObject = getFileObject(ctx, ret.getFolder() + File.separator + targetName);
		ret.setContent(fileObject);
		// A mask read from a file is always flagged "TRUE". Its revision is set only when the file
		// has a non-null revision key; otherwise the Mask keeps its default.
		ret.setOOTBReplaced("TRUE");
		if(fileObject != null && fileObject.containsKey(PAGE_REVISION) && !fileObject.isNull(PAGE_REVISION)) {
			ret.setRevision(fileObject.getString(PAGE_REVISION));
		}
		return ret;
	}
	
	/**
	 * Reads resources/masks/<defaultName>.json, with ODT naming applied by getFileObject.
	 */
	public static JsonObject getDefaultMaskFileObjectContent(Context ctx, String defaultName) {
		return getFileObject(ctx, "masks" + File.separator + defaultName);
	}
	
	/**
	 * Only the existence of the page "<type>_<name>_backup" is checked; a MatrixException is
	 * logged and yields false.
	 */
	public static boolean isMaskBackedup(Context ctx, String rootFolder, String targetType, String targetName) {
		boolean ret = false;
		Mask serverMask = new Mask(targetType + "_" + targetName);
		serverMask.setFolder(rootFolder + File.separator + targetType);
		
		try {
			Page maskPage = new Page(serverMask.getName() + "_backup");
			if(maskPage.exists(ctx)) {
				ret = true;
			}
		} catch (MatrixException e) {
			_log.log(Level.WARNING, "Can't find backup page for mask : " + targetName, e);
		}
		
		return ret;
	}
	
	/**
	 * Returns "TRUE" only when the stored mask's flag is "true" in any case and the backup page
	 * was written under the current server version. backupMaskPageObject stamps that version, so
	 * "TRUE" means the backup was taken on this server version.
	 */
	public static String isMaskOOTBReplacedDuringReleaseUpgrade(Context ctx, String rootFolder, String targetType, String targetName) {
		Mask serverMask = new Mask(targetType + "_" + targetName);
		serverMask.setFolder(rootFolder + File.separator + targetType);
		Mask backUpMask = new Mask(targetType + "_" + targetName + "_backup");
		backUpMask.setFolder(rootFolder + File.separator + targetType);
		
		try {
			InputStream maskInputStream = Page.getContentsAsStream(ctx, serverMask.getName());
			if (maskInputStream != null) {
				try {
					JsonObject maskJsonObject = Json.createReader(maskInputStream).readObject();
					// The flag and the backup are read only when the stored folder equals
					// root/type, so a page with the same name from another folder is ignored.
					if (maskJsonObject != null && JsonServices.getString(maskJsonObject, PAGE_FOLDER).equals(serverMask.getFolder())) {
						if (JsonServices.getString(maskJsonObject, PAGE_REPLACED_BY_OOTB) != null) {
							String pageReplaceByOOTB = JsonServices.getString(maskJsonObject, PAGE_REPLACED_BY_OOTB);
							serverMask.setOOTBReplaced(pageReplaceByOOTB);
						} 
												
						try {
							InputStream backUpMaskInputStream = Page.getContentsAsStream(ctx, backUpMask.getName());
							if (backUpMaskInputStream != null) {
								try {
									JsonObject backUpMaskJsonObject = Json.createReader(backUpMaskInputStream).readObject();
									if (backUpMaskJsonObject != null && JsonServices.getString(backUpMaskJsonObject, PAGE_FOLDER).equals(backUpMask.getFolder())) {
										if (JsonServices.getString(backUpMaskJsonObject, PAGE_VERSION) != null) {
											String backUpMaskVersion = JsonServices.getString(backUpMaskJsonObject, PAGE_VERSION);
											backUpMask.setVersion(backUpMaskVersion);
										} 
									}
								} catch (JsonParsingException e) {
									_log.log(Level.WARNING, "Can't parse content for backup mask : " + targetName + "_backup", e);
								}
								backUpMaskInputStream.close();
							} else { 
								backUpMask.setContent(null);
							}
						} catch (MatrixException e) {
							_log.log(Level.WARNING, "Can't find content for backup mask : " + targetName + "_backup", e);
						}
					}
				} catch (JsonParsingException e) {
					_log.log(Level.WARNING, "Can't parse content for mask : " + targetName, e);
				}
				maskInputStream.close();
			} else { 
				serverMask.setContent(null);
			}
		} catch (MatrixException e) {
			_log.log(Level.WARNING, "Can't find content for mask : " + targetName, e);
		} catch (IOException e) {
			_log.log(Level.WARNING, "Can't read content for mask : " + targetName, e);
		}
		
		// A backup without a version leaves "", which cannot match a non-empty server version, so
		// the result is "FALSE".
		String backupServerVersion = "";
		if (backUpMask.getVersion() != null) {
			backupServerVersion = backUpMask.getVersion();
		}
		String currentServerVersion = getServerVersion(ctx);
		boolean isEqual = currentServerVersion.equals(backupServerVersion);
		return serverMask.getOOTBReplaced().equalsIgnoreCase("True") && isEqual ? "TRUE" : "FALSE"; 
	}
	
	/**
	 * Reads the stored mask page and keeps its fields only when the stored folder equals
	 * root/type. A missing page leaves content null. The rest of the method runs only when the
	 * page was stored under another server version.
	 */
	public static Mask getMaskPageObject(Context ctx, String rootFolder, String targetType, String targetName) {
		Mask dbMask = null;
		if (targetType != null) {
			dbMask = new Mask(targetType + "_" + targetName);
			dbMask.setFolder(rootFolder + File.separator + targetType);
		}
		
		try {
			InputStream maskInputStream = Page.getContentsAsStream(ctx, dbMask.getName());
			if (maskInputStream != null) {
				try {
					JsonObject maskJsonObject = Json.createReader(maskInputStream).readObject();
					if (maskJsonObject != null && JsonServices.getString(maskJsonObject, PAGE_FOLDER).equals(dbMask.getFolder())) {
						dbMask.setContent(JsonServices.getJsonObject(maskJsonObject, "content"));
						dbMask.setVersion(JsonServices.getString(maskJsonObject, PAGE_VERSION));
						String revision = JsonServices.getString(maskJsonObject, PAGE_REVISION);
						if (revision != null) {
							dbMask.setRevision(revision);
						}
						
						String pageReplacedByOOTB = "FALSE";
						if(JsonServices.getString(maskJsonObject, PAGE_REPLACED_BY_OOTB) != null) {
							pageReplacedByOOTB = JsonServices.getString(maskJsonObject, PAGE_REPLACED_BY_OOTB);
						}
						dbMask.setOOTBReplaced(pageReplacedByOOTB);
					}
				} catch (JsonParsingException e) {
					_log.log(Level.WARNING, "Can't parse content for mask : " + targetName, e);
				}
				maskInputStream.close();
			} else { 
				dbMask.setContent(null);
			}
		} catch (MatrixException e) {
			_log.log(Level.WARNING, "Can't find content for mask : " + targetName, e);
		} catch (IOException e) {
			_log.log(Level.WARNING, "Can't read content for mask : " + targetName, e);
		}
		
		_log.log(Level.INFO, "dbMask version mismatch check");
		// Every write through updateMaskPageObject stamps the current server version, so this
		// block runs once per mask per server version.
		if (dbMask != null && dbMask.getVersion() != null && !getServerVersion(ctx).equals(dbMask.getVersion())) {
			_log.log(Level.INFO, "dbMask version mismatch true");
			
			boolean isOOTBTypeMask = false; //false by default. 
			// Looks up the type, interface or relation definition. A definition that is not found
			// counts as OOTB. An unknown targetType, or a MatrixException, leaves the value false.
			IPLMDictionaryPublicItf dictionary= new IPLMDictionaryPublicFactory().getDictionary();
			try {
				if (targetType != null) {
					if ("bus".equals(targetType)) {
						IPLMDictionaryPublicClassItf objDef = dictionary.getClass(ctx, targetName);
						if(objDef !=null) {
							isOOTBTypeMask = objDef.isOOTB(ctx);
						}else {
							isOOTBTypeMask = true; //so that we can proceed with deploying mask.
						}
					} else if ("itf".equals(targetType)) {
						IPLMDictionaryPublicInterfaceItf objDef = dictionary.getInterface(ctx, targetName);
						if(objDef !=null) {
							isOOTBTypeMask = objDef.isOOTB(ctx);
						}else {
							isOOTBTypeMask = true; //so that we can proceed with deploying mask.
						}
					} else if ("rel".equals(targetType)) {
						IPLMDictionaryPublicRelationClassItf objDef = dictionary.getRelationClass(ctx, targetName);
						if(objDef !=null) {
							isOOTBTypeMask = objDef.isOOTB(ctx);
						}else {
							isOOTBTypeMask = true; //so that we can proceed with deploying mask.
						}
					}
				}
			} catch (MatrixException e) {
				e.printStackTrace();
			}
			
			_log.log(Level.INFO, "isOOTBTypeMask : " + isOOTBTypeMask);
			_log.log(Level.INFO, "dbMask getOOTBReplaced() : " + dbMask.getOOTBReplaced().equals("TRUE"));
			
			Mask serverMask = getMaskFileObject(ctx, rootFolder, targetType, targetName);
			JsonObject content = serverMask.getContent();
			
			 // Without a mask file, and with inheritance active, the search walks up the derived
			 // parents.
			 if(content == null && ENOMaskUtils.isInheritanceTypeActive(ctx)) { 
				 ENONavUtils.ElementType eType = null;
				 
				 if (targetType != null && targetType.equalsIgnoreCase("bus")) { 
					 eType = ENONavUtils.ElementType.BUSINESSOBJECT; 
				 } else if (targetType !=null && targetType.equalsIgnoreCase("rel")) {
					 eType = ENONavUtils.ElementType.RELATIONSHIP; 
				 } else if (targetType !=null && targetType.equalsIgnoreCase("itf")) {
					 eType = ENONavUtils.ElementType.INTERFACE; 
				 }
				 
				 String derivedFrom = targetName; 
				 List<String> derivedParents =
						 ENOSettingsUtils.getDerivedParents(ctx, targetName, eType); 
				 
				 // Walks parents in list order and stops at the first with file content, at the
				 // end of the list, or when a parent equals the name just tried. For example, with
				 // parents [A, B], where only B has a file, serverMask becomes the "type_B" mask
				 // and its content is used.
				 int i = 0;
				 while (null == content) { 
					 String derivedParentName = null; 
					 if (derivedParents != null && i < derivedParents.size()) {
						 derivedParentName = derivedParents.get(i); 
					 }
					 if (derivedParentName == null || derivedFrom.equals(derivedParentName)) { 
							break;
					 }
					 derivedFrom = derivedParentName; 
					 Mask derivedParentMask = getMaskFileObject(ctx, rootFolder, targetType, derivedFrom);
					 content = derivedParentMask.getContent();
					 	 
					 serverMask = derivedParentMask; 
					 i++;
				 }
				 
				 // When no parent has a file either, the default mask is used, flagged "TRUE",
				 // with the revision taken from its file when present.
				 if (content == null) {
					 //get Default content from masks/Default.json file
					 content = getDefaultMaskFileObjectContent(ctx, "Default");
					 serverMask.setOOTBReplaced("TRUE");
					 if(content != null && content.containsKey(PAGE_REVISION) && !content.isNull(PAGE_REVISION)) {
						 serverMask.setRevision(content.getString(PAGE_REVISION));
					 }
				 }
			}
			 
			
			_log.log(Level.INFO, "serverMaskFile name : "+ serverMask.getName());
			_log.log(Level.INFO, "serverMaskFile revision : "+ serverMask.getRevision());
			_log.log(Level.INFO, "dbMask revision : "+ dbMask.getRevision());
			_log.log(Level.INFO, "dbMask getOOTBReplaced : "+ dbMask.getOOTBReplaced());
			
			boolean updateMask = false; 
			if(serverMask != null) {
				// An empty server revision triggers an update whenever the server has mask content
				// (without it the stored mask is kept). Otherwise the update needs a
				// strictly higher numeric revision (for example 3 over 2) or an empty stored one,
				// and an OOTB type or a mask still flagged as replaced by OOTB, so customized
				// masks of custom types are kept.
				if(!serverMask.getRevision().isEmpty()) {
					// Revisions are compared as integers, so a non-numeric server or stored
					// revision throws NumberFormatException, which is not caught here.
					if (dbMask.getRevision().isEmpty() 
						|| Integer.parseInt(serverMask.getRevision()) > Integer.parseInt(dbMask.getRevision())) {
							if(isOOTBTypeMask || dbMask.getOOTBReplaced().equals("TRUE")) {
								updateMask = true;
							}
					}
				}else if (content != null) {
					updateMask = true;
				}
			}
			
			//if new revision of ootb mask present on server; 
			if (updateMask) {
				// The stored mask keeps its own name and folder and takes only the content and
				// revision of the chosen file mask.
				dbMask.setContent(content);
				dbMask.setRevision(serverMask.getRevision());
				dbMask.setOOTBReplaced("TRUE"); 
				_log.log(Level.INFO, "Mask updated in DB : "+ dbMask.getName());
			}
			
			// The page is rewritten even without an update so that its version matches the server.
			// The stored content is sanitized and backed up only when updateMask is true.
			updateMaskPageObject(ctx, dbMask, dbMask.getOOTBReplaced(), updateMask);
		}
		
		return dbMask;
	}
	
	/**
	 * Copies the current page's content, folder, revision and flag (defaulting to "FALSE") into
	 * the backup page, stamped with the current server version. Returns true only when the backup
	 * was written.
	 */
	private static boolean backupMaskPageObject(Context ctx, Page maskPage, String backUpPageName) {
		boolean ret = false;
		
		try {
			InputStream maskPageInputStream = maskPage.getContentsAsStream(ctx);
			JsonObject maskPageObject = Json.createReader(maskPageInputStream).readObject();
			maskPageInputStream.close();
			if (maskPageObject != null) {
				JsonObjectBuilder maskObjectBuilder = Json.createObjectBuilder();
				maskObjectBuilder.add("content", JsonServices.getJsonObject(maskPageObject, "content"));
				maskObjectBuilder.add(PAGE_FOLDER, JsonServices.getString(maskPageObject, PAGE_FOLDER));
				maskObjectBuilder.add(PAGE_VERSION, getServerVersion(ctx));
				String revision = JsonServices.getString(maskPageObject, PAGE_REVISION);
				if (revision != null) {
					maskObjectBuilder.add(PAGE_REVISION, revision);
				}
				maskObjectBuilder.add(PAGE_REPLACED_BY_OOTB, JsonServices.getString(maskPageObject, PAGE_REPLACED_BY_OOTB, "FALSE"));
				
				Page backUpMaskPage = new Page(backUpPageName);
				
				if (backUpMaskPage.exists(ctx)) {
					backUpMaskPage.open(ctx);
					backUpMaskPage.setContents(ctx, maskObjectBuilder.build().toString());
					backUpMaskPage.update(ctx);
				} else {
					Page.create(ctx, backUpPageName, "", "", maskObjectBuilder.build().toString());
				}

				ret = true;
			}
		} catch (MatrixException | IOException e) {
			_log.log(Level.WARNING, "Can't back up mask " + backUpPageName, e);
		}catch(JsonParsingException jpe) {
			_log.log(Level.WARNING, "Can't parse content for back up mask " + backUpPageName, jpe);
		}
		return ret;
	}
	
	/**
	 * With takeBackup, the content is stripped of unauthorized sections and the existing page is
	 * backed up before it is overwritten. Returns true only when an existing page was updated;
	 * creating a new page returns false.
	 */
	public static boolean updateMaskPageObject(Context ctx, Mask mask, String pageReplacedByOOTB, boolean takeBackup) {
		boolean ret = false;
		if (ctx != null) {
			String pageName = mask.getName();
			JsonObject content = mask.getContent();
			JsonObjectBuilder maskObjectBuilder = Json.createObjectBuilder();
			if(takeBackup) {
				content = sanitizeMaskContent(ctx, pageName, content);
			}
			maskObjectBuilder.add("content", content);
			maskObjectBuilder.add(PAGE_FOLDER, mask.getFolder());
			maskObjectBuilder.add(PAGE_VERSION, getServerVersion(ctx));
			maskObjectBuilder.add(PAGE_REVISION, mask.getRevision());
			maskObjectBuilder.add(PAGE_REPLACED_BY_OOTB, pageReplacedByOOTB);

			ContextHelper.setAdminContext(ctx);
			Page maskPage = new Page(pageName);
			try {
				if (maskPage.exists(ctx)) {
					maskPage.open(ctx);
					
					if(takeBackup) {
						backupMaskPageObject(ctx, maskPage, pageName + "_backup"); //backup current DB version of mask
					}
					
					//Check if current mask page object has revision; 
					if(mask.getRevision()==null || mask.getRevision().isEmpty()) {
						InputStream maskPageInputStream = maskPage.getContentsAsStream(ctx);
						if (maskPageInputStream != null) {
							JsonObject dbMaskJsonObject = Json.createReader(maskPageInputStream).readObject();
							maskPageInputStream.close();
							String revision = JsonServices.getString(dbMaskJsonObject, PAGE_REVISION);
							if (revision != null) {
								maskObjectBuilder.add(PAGE_REVISION, revision); //update revision in mask object Builder; 
							}
						}
					}
					maskPage.setContents(ctx, maskObjectBuilder.build().toString());
					maskPage.update(ctx);
					ret = true;
				} else {
					Page.create(ctx, pageName, "", "", maskObjectBuilder.build().toString());
					ret = false;
				}
			} catch (MatrixException | IOException e) {
				_log.log(Level.SEVERE, "Can't update a page for " + pageName, e);
			} finally {
				// The finally block restores the user context after both success and failure.
				ContextHelper.setUserContext(ctx);
			}
		}
		return ret;
	}
	
	/**
	 * Defaults to sanitizing and backing up.
	 */
	public static boolean updateMaskPageObject(Context ctx, Mask mask, String pageReplacedByOOTB) {
		return updateMaskPageObject(ctx, mask, pageReplacedByOOTB, true);
	}

	/**
	 * Returns true only when the page existed and was removed. The user context is restored after
	 * the catch, not in a finally block.
	 */
	public static boolean removeMaskPageObject(Context ctx, String pageName) {
		boolean ret = false;
		if (ctx != null) {
			ContextHelper.setAdminContext(ctx);
			Page maskPage = new Page(pageName);
			try {
				if (maskPage.exists(ctx)) {
					maskPage.open(ctx);
					maskPage.remove(ctx);
					ret = true;
				}
			} catch (MatrixException e) {
				_log.log(Level.SEVERE, "Can't remove a page for " + pageName, e);
			}
			ContextHelper.setUserContext(ctx);
		}
		return ret;
	}

	public static SettingsPage getSettingsObject(Context ctx, String folder, String name) {
		SettingsPage ret = new SettingsPage(name);
		ret.setFolder(folder);
		return getSettingsObject(ctx, ret, true);
	}
	
	/**
	 * A missing file gives null content when required is true, and an empty object when it is
	 * false.
	 */
	public static SettingsPage getSettingsObject(Context ctx, SettingsPage sp, boolean required) {
		SettingsPage ret = new SettingsPage(sp);
		JsonObject fileObject = getFileObject(ctx, sp.getFolder() + File.separator + sp.getName());
		JsonObject content = fileObject == null && !required ? Json.createObjectBuilder().build() : fileObject;
		ret.setContent(content);
		return ret;
	}

	/**
	 * The page is written only when it is authorized; otherwise savePageSetting only caches it.
	 * The existing-page check only selects the log wording.
	 */
	public static void updateSettings(Context ctx, SettingsPage pageObject) {
		SettingsPage existingPage = getPageObject(ctx, pageObject.getName());
		boolean pageExists = existingPage == null ? false : existingPage.isPage() ? true : false;
		savePageSetting(ctx, pageObject, !pageExists);
	}

	/**
	 * Forces a reread and merge of the page's file through jsonOnly. Returns null on success, or
	 * the catalog's "settingsError" message when the page is unknown or has no folder.
	 */
	public static String updateSettings(Context ctx, String name) {
		SettingsPage pageObject = getPageObject(ctx, name);
		String ret = null;
		if (pageObject != null && pageObject.getFolder() != null) {
			getSettings(ctx, pageObject, true);
		} else {
			ret = PropertiesServices.getSettingProperty(ctx, errorCatalog, "settingsError");
		}
		return ret;
	}

	/**
	 * A path without a dot gets ".json". For example, "settings/foo" reads
	 * resources/settings/foo.json. In ODT mode it tries "settings/fooODT.json" first and falls
	 * back to the plain name. A ".properties" path becomes a flat JSON object of string entries.
	 */
	private static JsonObject getFileObject(Context ctx, String path) {
		PCSServices.startMeasure(ctx, PCS_GET_SETTING_OBJECT);
		String staticPath = path;
		JsonObject ret = null;
		if (ContextHelper.isODTContext()) {
			path = addInFilename(path, "ODT");
		}
		// lastIndexOf looks at the whole path, so a dot in a folder name also counts as an
		// extension dot.
		int dotPos = path.lastIndexOf(".");
		boolean isPropertyFile = false;
		if (dotPos < 0) {
			path += ".json";
			staticPath += ".json";
		} else {
			isPropertyFile = "properties".equals(path.substring(dotPos + 1));
		}

		String resourcePath = "resources" + File.separator + path;
		if (!isPropertyFile) {
			ret = PropertiesServices.getJsonFile(resourcePath);
			if (ret == null && ContextHelper.isODTContext()) ret = PropertiesServices.getJsonFile("resources" + File.separator + staticPath);
		} else {
			JsonObjectBuilder bJson = Json.createObjectBuilder();
			Properties ppt = PropertiesServices.loadPropertiesWithFile(resourcePath);
			if (ppt == null || ppt.isEmpty()) if (ContextHelper.isODTContext()) ppt = PropertiesServices.loadPropertiesWithFile("resources" + File.separator + staticPath);
			ppt.forEach((k, v) -> bJson.add((String)k, (String)v));
			ret = bJson.build();
		}
		PCSServices.stopMeasure(ctx, PCS_GET_SETTING_OBJECT, path, true);
		return ret;
	}

	/**
	 * Inserts the text before the last dot, or appends it when there is none. For example,
	 * "a.json" with "ODT" gives "aODT.json".
	 */
	private static String addInFilename(String fileName, String toAdd) {
		String ret = fileName;
		int dotPos = fileName.lastIndexOf(".");
		if (dotPos >= 0) {
			ret = fileName.substring(0, dotPos) + toAdd  + fileName.substring(dotPos);
		} else {
			ret += toAdd ;
		}
		return ret;
	}

	/**
	 * In ODT mode, server page names carry the infra UUID; getFilename strips it again for names
	 * read back from the server.
	 */
	private static String getPageName(String pageName) {
		return ContextHelper.isODTContext() ? addInFilename(pageName, ContextHelper.getODTInfraUUID()) : pageName;
	}

	private static String getFilename(String pageName) {
		return ContextHelper.isODTContext() ? pageName.replace(ContextHelper.getODTInfraUUID(), "") : pageName;
	}

	/**
	 * Deletes the server page through a parameterized MQL command under admin context, then evicts
	 * the cache entry.
	 */
	public static void removeSettings(Context ctx, String pageName) {
		String cmd = "delete page $1";
		String dbPageName = getPageName(pageName);
		List<String> vars = new ArrayList<String>();
		vars.add(dbPageName);
		ContextHelper.setAdminContext(ctx);
		MQLServices.executeUpdateCommand(ctx, cmd, vars);
		ContextHelper.setUserContext(ctx);
		removeFromStatic(pageName);
	}

	/**
	 * Pages that cannot be read or parsed are left out, so their names keep a null entry in
	 * getPageObject's map.
	 */
	private static List<SettingsPage> getPageSettings(Context ctx, List<String> pageNames) {
		PCSObject pcsPageSetting = PCSServices.start(ctx,  () -> "get page settings for " + String.join(",", pageNames));
		List<SettingsPage> pagesFound = new ArrayList<SettingsPage>();
		for (String pageName : pageNames) {
			SettingsPage pageSetting = getPageSetting(ctx, pageName);
			if (pageSetting != null) pagesFound.add(pageSetting);
		}
		PCSServices.stop(pcsPageSetting);
		return pagesFound;
	}

	private static SettingsPage getPageSetting(Context ctx, String pageName) {
		SettingsPage pageSetting = null;
		try {
			pageSetting = _getPageSetting(ctx, pageName);
		} catch (IOException | MatrixException e) {
			_log.log(Level.WARNING, "Can't find page : " + pageName, e);
		}
		return pageSetting;
	}
	
	/**
	 * A page with a "version" key is a wrapper, and its fields are unpacked. Any other JSON is
	 * taken as raw content with folder "settings" and version "0". A null content becomes an empty
	 * object. The stream is closed even on a parse failure.
	 */
	private static SettingsPage _getPageSetting(Context ctx, String pageName) throws IOException, MatrixException {
		SettingsPage ret = null;
		InputStream settingsContentInputStream = Page.getContentsAsStream(ctx, pageName);
		if (settingsContentInputStream != null) {
			try {
				JsonObject jsonObject = Json.createReader(settingsContentInputStream).readObject();
				if (jsonObject != null) {
					String localName = getFilename(pageName);
					JsonObject content = jsonObject;
					String folder = "settings";
					String version = "0";
					if (jsonObject.containsKey(PAGE_VERSION)) {
						content = JsonServices.getJsonObject(jsonObject, "content");
						folder = JsonServices.getString(jsonObject, PAGE_FOLDER);
						version = JsonServices.getString(jsonObject, PAGE_VERSION);
					}
					JsonObject pageContent = content != null ? content : Json.createObjectBuilder().build();
					ret = new SettingsPage(localName);
					ret.setContent(pageContent);
					ret.setFolder(folder);
					ret.setVersion(version);
					ret.setPage(true);
				}
			} catch (JsonParsingException jpe) {
				_log.log(Level.WARNING, "Can't parse content for page : " + pageName, jpe);
			} finally {
				settingsContentInputStream.close();
			}
		}
		return ret;
	}

	/**
	 * Only authorized pages are written, wrapped with the current server version. On success the
	 * page is stamped with that version, marked as a page and cached, and true is returned.
	 * Unauthorized pages are only cached and false is returned.
	 */
	private static boolean savePageSetting(Context ctx, SettingsPage page, boolean isCreated) {
		boolean ret = false;
		String localName = page.getName();
		if (ctx != null && pageAuthorized(page)) {
			String pageName = getPageName(localName);
			JsonObject content = page.getContent();
			JsonObjectBuilder pageObjectBuilder = Json.createObjectBuilder();
			pageObjectBuilder.add("content", content);
			pageObjectBuilder.add(PAGE_FOLDER, page.getFolder());
			pageObjectBuilder.add(PAGE_VERSION, getServerVersion(ctx));

			ContextHelper.setAdminContext(ctx);
			Page dbPage = new Page(pageName);
			try {
				if (dbPage.exists(ctx)) {
					dbPage.open(ctx);
					dbPage.setContents(ctx, pageObjectBuilder.build().toString());
					dbPage.update(ctx);
				} else {
					dbPage = Page.create(ctx, pageName, "", "", pageObjectBuilder.build().toString());
				}
			} catch (MatrixException e) {
				_log.log(Level.SEVERE, "Can't create a update a page " + pageName, e);
				dbPage = null;
			}

			// When the write fails (or Page.create returns null) the page is not cached and false
			// is returned.
			if (dbPage != null) {
				page.setVersion(getServerVersion(ctx));
				page.setPage(true);
				setStaticPage(localName, page);
				ret = true;
				_log.info(pageName + (isCreated ? " created" : " modified"));
			}
			ContextHelper.setUserContext(ctx);
		} else {
			setStaticPage(localName, page);
		}
		return ret;
	}
	
	/**
	 * Valid only when every top-level key is an authorized section; an empty object is valid.
	 */
	public static boolean isValidMaskContent(Context ctx,  JsonObject maskObject) {
		Set<String> maskSections = maskObject.keySet();
		Set<String> maskAuthorizedSections = new ENOMaskDefinition(ctx).getMaskAuthorizedSections();
		for(String maskSection : maskSections)
			if(!maskAuthorizedSections.contains(maskSection)) return false;
		return true;
	}

	/**
	 * An unauthorized key still passes when it contains every role-based section name as a
	 * substring. For example, with role sections [r1, r2], a key "r1_r2" passes and "r1" fails.
	 * With no role sections, every key passes.
	 */
	public static boolean isValidRoleBasedMaskContent(Context ctx,  JsonObject maskObject) {
		Set<String> maskSections = maskObject.keySet();
		ENOMaskDefinition maskDefinition = new ENOMaskDefinition(ctx);
		Set<String> maskAuthorizedSections = maskDefinition.getMaskAuthorizedSections();
		List<String> roleBasedMasks = maskDefinition.getRoleBasedMaskSections();
		for(String maskSection: maskSections) {
			if(!maskAuthorizedSections.contains(maskSection)) {
				List<String> missingRoleBasedSections = roleBasedMasks.stream().filter(r -> !maskSection.contains(r))
						.collect(Collectors.toList());
				if(missingRoleBasedSections.size()>0)
					return false;
			}
		}
		return true;
	}

	/**
	 * True as soon as any top-level key is an internal section.
	 */
	public static boolean isInternalKeyPresentInMaskContent(Context ctx,  JsonObject maskObject) {
		Set<String> maskSections = maskObject.keySet();
		Set<String> internalSections = new ENOMaskDefinition(ctx).getMaskInternalSections();
		for(String maskSection : maskSections)
			if(internalSections.contains(maskSection)) return true;
		return false;
	}
	
	/**
	 * Returns a builder with the internal sections removed, so callers can add further keys before
	 * building.
	 */
	public static JsonObjectBuilder removeInternalKeyFromMaskContent(Context ctx,  JsonObject maskObject) {
		Set<String> maskSections = maskObject.keySet();
		JsonObjectBuilder maskObjectBuilder = Json.createObjectBuilder();
		Set<String> internalSections = new ENOMaskDefinition(ctx).getMaskInternalSections();
		for(String maskSection : maskSections)
			if(!internalSections.contains(maskSection)) 
				maskObjectBuilder.add(maskSection,maskObject.get(maskSection));
		return maskObjectBuilder;
	}
	
	/**
	 * Keeps only the authorized sections, preserving their values.
	 */
	public static JsonObjectBuilder removeInValidSectionsFromMaskContent(Context ctx,  JsonObject maskObject) {
		Set<String> maskSections = maskObject.keySet();
		JsonObjectBuilder maskObjectBuilder = Json.createObjectBuilder();
		Set<String> maskAuthorizedSections = new ENOMaskDefinition(ctx).getMaskAuthorizedSections();
		for(String maskSection : maskSections)
			if(maskAuthorizedSections.contains(maskSection)) 
				maskObjectBuilder.add(maskSection,maskObject.get(maskSection));
		return maskObjectBuilder;
	}
	
	/**
	 * Valid content is returned unchanged; otherwise a copy with only the authorized sections is
	 * returned and a warning is logged.
	 */
	public static JsonObject sanitizeMaskContent(Context ctx, String maskName, JsonObject content) {
		JsonObject ret = Json.createObjectBuilder().build();
		if(!isValidMaskContent(ctx, content)) {

			_log.log(Level.WARNING," while creating/updating PO --> Mask Content is not valid : " + maskName);
			ret = removeInValidSectionsFromMaskContent(ctx, content).build();
		} else
			ret = content;
		return ret;
	}
	
	/**
	 * Same write as updateMaskPageObject, including the backup and revision carry-over, except
	 * that content is never sanitized, even when takeBackup is true.
	 */
	public static boolean updateMaskPageObjectwithLAFlag(Context ctx, Mask mask, String pageReplacedByOOTB, boolean takeBackup) {
		boolean ret = false;
		if (ctx != null) {
			String pageName = mask.getName();
			JsonObject content = mask.getContent();
			JsonObjectBuilder maskObjectBuilder = Json.createObjectBuilder();
			maskObjectBuilder.add("content", content);
			maskObjectBuilder.add(PAGE_FOLDER, mask.getFolder());
			maskObjectBuilder.add(PAGE_VERSION, getServerVersion(ctx));
			maskObjectBuilder.add(PAGE_REVISION, mask.getRevision());
			maskObjectBuilder.add(PAGE_REPLACED_BY_OOTB, pageReplacedByOOTB);

			ContextHelper.setAdminContext(ctx);
			Page maskPage = new Page(pageName);
			try {
				if (maskPage.exists(ctx)) {
					maskPage.open(ctx);
					
					if(takeBackup) {
						backupMaskPageObject(ctx, maskPage, pageName + "_backup"); //backup current DB version of mask
					}
					
					//Check if current mask page object has revision; 
					if(mask.getRevision()==null || mask.getRevision().isEmpty()) {
						InputStream maskPageInputStream = maskPage.getContentsAsStream(ctx);
						if (maskPageInputStream != null) {
							JsonObject dbMaskJsonObject = Json.createReader(maskPageInputStream).readObject();
							maskPageInputStream.close();
							String revision = JsonServices.getString(dbMaskJsonObject, PAGE_REVISION);
							if (revision != null) {
								maskObjectBuilder.add(PAGE_REVISION, revision); //update revision in mask object Builder; 
							}
						}
					}
					maskPage.setContents(ctx, maskObjectBuilder.build().toString());
					maskPage.update(ctx);
					ret = true;
				} else {
					Page.create(ctx, pageName, "", "", maskObjectBuilder.build().toString());
					ret = false;
				}
			} catch (MatrixException | IOException e) {
				_log.log(Level.SEVERE, "Can't update a page for " + pageName, e);
			} finally {
				ContextHelper.setUserContext(ctx);
			}
		}
		return ret;
	}


}
