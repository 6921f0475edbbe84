/*
 * Static helpers that read mask JSON and mask switches from settings. Mask content is looked up
 * per element type, with the page store tried before the mask file. The next-generation and
 * inheritance switches are read from the enoMaskOptions settings object under the settings path.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.Mask;
import com.lanvebex.basicServicesClasses.masks.MaskJsonConverter;
import com.lanvebex.basicServicesClasses.masks.MaskPage;
import com.lanvebex.basicServicesClasses.masks.MaskPagesImpl;

import jakarta.json.JsonObject;

import matrix.db.Context;

public class ENOMaskUtils {

  private static String OPTIONS_FILE_PATH = "settings";
  private static String OPTIONS_FILE      = "enoMaskOptions";

  /**
   * A non-empty ADL_ODT_IN environment variable selects the alternate map. The default is returned
   * when the looked-up text starts with the map name, or when anything throws, which includes a
   * null result reaching indexOf.
   */
  public static String getSettingProperty(Context ctx, String key, String defaultValue) {
  	String odtg = "";

  	try {
  		String mapname = "emxEditPropMask";
  		// get env variable
  		String toto=System.getenv("ADL_ODT_IN");
  		if (toto!=null && toto.length()>0) {
  		 mapname = "emxEditPropMaskODT";
  		}
  		odtg = PropertiesServices.getSettingProperty(null, mapname, key);
  		if (odtg.indexOf(mapname)==0) odtg=defaultValue;
		} catch (Exception e) {
			odtg = defaultValue;

		}
  	return odtg;
  }

  public static MaskPage getDSMaskPage(Context ctx, String strName, ENONavUtils.ElementType elementType ) {
  	MaskPage page = null;

    // Returns null unless the settings object exists and yields mask elements.
    JsonObject resource = getMaskObject(ctx, elementType, strName);
    if(resource !=null && MaskJsonConverter.getMaskElements(resource) != null) {
    	page = new MaskPage(MaskPagesImpl.MaskCategory.DS, elementType,  strName, null, resource);
    }
    return page;
  }

  public static  JsonObject getMaskObject(Context ctx, ENONavUtils.ElementType elementType, String physicalid) {
    String path = null;
    // Element types map to the suffixes /bus, /itf and /rel under "masks", and a null or other
    // type reads "masks" itself; getContent is called directly on the returned settings object.
    if(elementType != null && elementType == ENONavUtils.ElementType.BUSINESSOBJECT)
      path = "/bus";
    else if(elementType != null && elementType == ENONavUtils.ElementType.INTERFACE)
      path = "/itf";
    else if(elementType != null && elementType == ENONavUtils.ElementType.RELATIONSHIP)
      path = "/rel";
    else
      path = "";

    return ENOSettingsManager.getSettingsObject(ctx, "masks" + path, physicalid).getContent();
  }

  public static  JsonObject getMaskPageObject(Context ctx, ENONavUtils.ElementType elementType, String physicalid) {
    // An element type other than bus, itf or rel leaves targetType null and passes it as is.
    String targetType = null;
    if (elementType != null && elementType == ENONavUtils.ElementType.BUSINESSOBJECT)
      targetType = "bus";
    else if (elementType != null && elementType == ENONavUtils.ElementType.INTERFACE)
      targetType = "itf";
    else if (elementType != null && elementType == ENONavUtils.ElementType.RELATIONSHIP)
      targetType = "rel";

    // The page store is tried first. When it has no content the mask file is read, and a file with
    // content is passed to updateMaskPageObject with "TRUE"; null is returned when neither source
    // has content.
    JsonObject content = ENOSettingsManager.getMaskPageObject(ctx, "masks", targetType, physicalid).getContent();
    if (content == null) {
      Mask mo = ENOSettingsManager.getMaskFileObject(ctx, "masks", targetType, physicalid);
      content = mo.getContent();
      if (content != null) {
        ENOSettingsManager.updateMaskPageObject(ctx, mo, "TRUE");
      }
    }

    return content;
  }

  public static  JsonObject getDefaultMaskFileObjectContent(Context ctx, String name) {
  	return ENOSettingsManager.getDefaultMaskFileObjectContent(ctx, name);
    }

  public static boolean isInheritanceTypeActive(Context ctx) {
    // Only the exact string "true" enables this; a missing settings object or key gives false.
    return "true".equals(getAttributeOptions(ctx, "maskOptions.ActiveInheritance"));
  }

  public static boolean isNextGenMaskActive(Context ctx) {
    return "true".equals(getAttributeOptions(ctx, "maskOptions.activeNextGenMask"));
  }

  public static boolean isPageNextGenMaskActive(Context ctx) {
    // Shares its key with isNextGenMaskActive; the value "page" selects the page source, which
    // addDescription checks first.
    return "page".equals(getAttributeOptions(ctx, "maskOptions.activeNextGenMask"));
  }

  public static String getAttributeOptions(Context ctx, String key) {

    JsonObject options = getSettings(ctx);
    // Null when the settings object cannot be loaded.
    return options == null ? null : JsonServices.getString(options, key);
  }

  private static JsonObject getSettings(Context ctx) {
    return ENOSettingsManager.getSettings(ctx, OPTIONS_FILE_PATH, OPTIONS_FILE);
  }
}
