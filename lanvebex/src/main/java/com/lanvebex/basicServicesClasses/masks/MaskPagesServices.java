package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.basicServicesClasses.beans.TypeDetails;
import com.lanvebex.basicServicesClasses.masks.MaskConstant.ObjectTypeModeler;
import com.lanvebex.properties.models.ExceptionBase;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Static entry points for mask pages: each call builds a fresh MaskPagesImpl, so no state is
 * shared between calls apart from USE_LEGACY.
 */
public class MaskPagesServices {
  public static final String       KEY_COMPILED = "compiled";
  public static final String       KEY_CUSTO    = "customized";

  /**
   * Read once when the class loads: legacy mode is on only in an ODT context and only when
   * ODT_USE_LEGACY is exactly "true", so changing the variable later needs a restart.
   */
  protected static final boolean    USE_LEGACY   = ContextHelper.isODTContext()
      && "true".equals(System.getenv("ODT_USE_LEGACY"));

  /**
   * Get (compiled) Mask based on type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param typeModeler typeModeler : type, derived type, or interface
   * @param elementType class or package
   * @return jsonObject with object definition
   * @throws ExceptionBase Exception in case of issue during the mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static JsonObject getResourceFromType(final Context context, final String type, final ObjectTypeModeler typeModeler,
      final ElementType elementType) throws ExceptionBase {
    return new MaskPagesImpl(context, type, typeModeler, elementType).getJsonFromType();
  }

  /**
   * Remove the compiled pages of the type's children and recompile the mask of the given type
   * 
   * @param context context used for the call
   * @param type type to be recompiled
   * @param elementType class or package
   * @return recompiled page in Json
   * @throws ExceptionBase Exception in case of issue during the mask page call
   */
  public static JsonObject recompileMask(final Context context, final String type, final ElementType elementType) throws ExceptionBase {
    TypeDetails typeDetails = MQLServices.getDetailsFromType(context, type, elementType);
    // The database's element type is used here too, so the recompiled page matches how the type is
    // actually stored.
    MaskPagesImpl maskPageImpl = new MaskPagesImpl(context, type, typeDetails.getTypeModeler(), typeDetails.getElementType());
    // Purge first: getJsonFromType then rebuilds from the current data-standard and customized
    // pages instead of serving cached compiled ones.
    maskPageImpl.removeAllChildrenCompiledPages();
    return maskPageImpl.getJsonFromType();
  }

  /**
   * Get (compiled) Mask based on type without the customized page
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param typeModeler typeModeler : type, derived type, or interface
   * @param elementType class or package
   * @return jsonObject with object definition
   * @throws ExceptionBase Exception in case of issue during the mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static JsonObject getResourceFromTypeWithoutCusto(final Context context, final String type, final ObjectTypeModeler typeModeler,
      final ElementType elementType) throws ExceptionBase {
    return new MaskPagesImpl(context, type, typeModeler, elementType).getJsonWithoutCusto();
  }

  /**
   * Get all customized pages for all type contained in Enovia
   * 
   * @param context context used for the call
   * @return a collection of all custom page
   * @see MaskPagesImpl
   * @see MaskPage
   */
  public static Collection<MaskPage> getAllCustoPages(final Context context) {
    // Only the context is needed to list customized pages across all types, so type, modeler and
    // element type are left null.
    return new MaskPagesImpl(context, null, null, null).getAllCustoPage(context);
  }

  /**
   * Delete the custom page for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param elementType class or package
   * @return new compiled page in Json
   * @throws ExceptionBase Exception in case of issue during the customized mask page call
   * 
   * @see MaskUtils
   */
  public static JsonObject removeCustoPage(final Context context, final String type, final ElementType elementType) throws ExceptionBase {
    // Removal comes before recompilation so the returned compiled page no longer includes the
    // deleted customization.
    MaskUtils.removeCustoMaskPage(context, type, elementType);
    return recompileMask(context, type, elementType);
  }

  /**
   * Modify the custom page for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param jsonModifiedPages modified pages in Json
   * @param withCompiled boolean to know if a compiled pages must also be returned
   * @param elementType class or package
   * @return customized page (and compiled page if asked) in Json, or null if the type details are not found
   * @throws ExceptionBase Exception in case of issue during the customized mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static JsonObject modifyCustoPage(final Context context, final String type, final JsonObject jsonModifiedPages,
      final boolean withCompiled, final ElementType elementType) throws ExceptionBase {
    TypeDetails typeDetails = MQLServices.getDetailsFromType(context, type, elementType);
    // An unknown type yields null rather than an exception; callers must check the result.
    if (typeDetails != null) {
      return modifyCustoPage(context, type, typeDetails.getTypeModeler(), typeDetails.getElementType(), jsonModifiedPages, withCompiled);
    }
    return null;
  }

  /**
   * Modify the custom page for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param typeModeler typeModeler : type, derived type, or interface
   * @param elementType class or package
   * @param jsonModifiedPages modified pages in Json
   * @param withCompiled boolean to know if a compiled pages must also be returned
   * @return customized page (and compiled page if asked) in Json
   * @throws ExceptionBase Exception in case of issue during the customized mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  private static JsonObject modifyCustoPage(final Context context, final String type, final ObjectTypeModeler typeModeler,
      final ElementType elementType, final JsonObject jsonModifiedPages, final boolean withCompiled) throws ExceptionBase {
    final MaskPagesImpl maskPagesImpl = new MaskPagesImpl(context, type, typeModeler, elementType);
    // The modification is saved before any output is built, so the customized part of the response
    // is the stored result.
    final MaskPage modifiedCustoPage = maskPagesImpl.modifiedCustoPage(jsonModifiedPages);
    JsonObjectBuilder output = Json.createObjectBuilder();
    // Must run before getJsonFromType so the compiled output reflects the modification just saved
    // rather than previously cached children pages.
    maskPagesImpl.removeAllChildrenCompiledPages();
    if (withCompiled) {
      output.add(KEY_COMPILED, maskPagesImpl.getJsonFromType());
    }
    output.add(KEY_CUSTO,
        MaskJsonConverter.getMaskElements(modifiedCustoPage.getMaskContent(), MaskJsonConverter.CompileState.CONCATENATION));
    return output.build();
  }

  /**
   * Get the data-standard pages for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param elementType class or package
   * @return the data-standard page in Json, or null if the type has none
   * @throws ExceptionBase Exception in case of issue during the mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static JsonObject getDSPage(final Context context, final String type, final ElementType elementType) throws ExceptionBase {
    TypeDetails typeDetails = MQLServices.getDetailsFromType(context, type, elementType);
    // The modeler and element type come from the database details, not from the caller's
    // elementType, which only serves the lookup.
    MaskPagesImpl maskPageImpl = new MaskPagesImpl(context, type, typeDetails.getTypeModeler(), typeDetails.getElementType());
    // The second argument to getDSMaskPage is true here, matching the read-back in
    // createOrReplaceDSPage; a type without a data-standard page gives null.
    MaskPage dsPage = maskPageImpl.getDSMaskPage(type, true);
    return dsPage != null ? MaskJsonConverter.getMaskElements(dsPage.getMaskContent(), MaskJsonConverter.CompileState.CONCATENATION).build() : null;
  }

  /**
   * Get or create the customized page for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param withCompiled boolean to know if a compiled pages must also be returned
   * @param elementType class or package
   * @return customized page (and compiled page if asked) in Json
   * @throws ExceptionBase Exception in case of issue during the mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static JsonObject getOrCreateCustoPage(final Context context, final String type, final boolean withCompiled,
      final ElementType elementType) throws ExceptionBase {
    return createOrReplaceCustoPage(context, type, null, withCompiled, elementType);
  }

  /**
   * Creation or replace customized page for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param customizedPages customized pages to be saved
   * @param withCompiled boolean to know if a compiled pages must also be returned
   * @param elementType class or package
   * @return customized page (and compiled page if asked) in Json, or null if the type details are not found
   * @throws ExceptionBase Exception in case of issue during the mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static JsonObject createOrReplaceCustoPage(final Context context, final String type, final JsonObject customizedPages,
      final boolean withCompiled, final ElementType elementType) throws ExceptionBase {
    TypeDetails typeDetails = MQLServices.getDetailsFromType(context, type, elementType);
    // As in modifyCustoPage, a type with no details returns null instead of throwing.
    if (typeDetails != null) {
      return createOrReplaceCustoPage(context, type, typeDetails.getTypeModeler(), typeDetails.getElementType(), customizedPages,
          withCompiled);
    }
    return null;
  }

  /**
   * Creation or replace customized page for a given type
   * 
   * @param context context used for the call
   * @param type type to be searched
   * @param typeModeler typeModeler : type, derived type, or interface
   * @param customizedPages customized pages to be saved
   * @param withCompiled boolean to know if a compiled pages must also be returned
   * @param elementType class or package
   * @return customized page (and compiled page if asked) in Json
   * @throws ExceptionBase Exception in case of issue during the mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  private static JsonObject createOrReplaceCustoPage(final Context context, final String type, final ObjectTypeModeler typeModeler,
      final ElementType elementType, JsonObject customizedPages, final boolean withCompiled) throws ExceptionBase {
    MaskPage createdCustoPage = null;
    final MaskPagesImpl maskPagesImpl = new MaskPagesImpl(context, type, typeModeler, elementType);
    // A null customizedPages means "get or create": an existing customized page is returned as
    // stored, and only a missing one is replaced by an empty JSON object so that it gets created.
    if (customizedPages == null) {
      createdCustoPage = maskPagesImpl.getCustoMaskPage(type);
      if (createdCustoPage == null) {
        customizedPages = Json.createObjectBuilder().build();
      }
    }
    // Reached only when something is written, either the caller's pages or the empty default; a
    // plain read of an existing page leaves children's compiled pages untouched.
    if (customizedPages != null) {
      createdCustoPage = maskPagesImpl.createOrReplaceCustoPage(customizedPages);
      // Children compile on top of this type's customized page, so their compiled pages must be
      // dropped after every write, and before the compiled output below is built, or stale results
      // would be returned.
      maskPagesImpl.removeAllChildrenCompiledPages();
    }
    JsonObjectBuilder output = Json.createObjectBuilder();
    // When withCompiled is false only the customized page is returned under KEY_CUSTO, and
    // KEY_COMPILED is absent from the output.
    if (withCompiled) {
      output.add(KEY_COMPILED, maskPagesImpl.getJsonFromType());
    }
    output.add(KEY_CUSTO,
        MaskJsonConverter.getMaskElements(createdCustoPage.getMaskContent(), MaskJsonConverter.CompileState.CONCATENATION));
    return output.build();
  }

  /**
   * Generate data-standards (or data-standards-directed) masks
   * 
   * @param context context used for the call
   * @param legacyMaskLocation if not null, the legacy mask file the masks are converted from; empty for the default file
   * @param childrenMaskToRegenerate types whose masks are to be regenerated
   * @param elementType class or package
   * @return the map : Key = type, value : data-standard mask page
   * @throws ExceptionBase Exception in case of issue during the data-standards mask generation
   */
  private static Map<String, MaskPage> generateDSMasks(final Context context, final String legacyMaskLocation,
      final Collection<String> childrenMaskToRegenerate, final ElementType elementType) throws ExceptionBase {
    final ArrayList<String> generatedTypes = new ArrayList<>();
    final Map<String, MaskPage> mapDSCompiledPages = MaskUtils.generateDSMasks(context, legacyMaskLocation, childrenMaskToRegenerate, elementType,
        generatedTypes);
    final Map<String, MaskPage> outputMapDSCompiledPages = new HashMap<>();
    for (MaskPage currDSPage : mapDSCompiledPages.values()) {
      // Null entries from generation are skipped and do not appear in the returned map.
      if (currDSPage != null) {
        ElementType elType = currDSPage.getElementType();
        // Element type is resolved in order: the page's own, then the caller's, and only as a last
        // resort a database lookup for that page's type.
        if (elType == null) {
          elType = elementType;
        }
        if (elType == null) {
          TypeDetails typeDetails = MQLServices.getDetailsFromType(context, currDSPage.getType(), null);
          elType = typeDetails.getElementType();
        }
        // The generated content is converted with DSCompilation and stored through the same path
        // as an explicit data-standard save, which also purges children's compiled pages.
        final MaskPage createdDSPage = MaskPagesServices.createOrReplaceDSPage(context, currDSPage.getType(),
            MaskJsonConverter.getMaskElements(currDSPage.getMaskContent(), MaskJsonConverter.CompileState.DSCompilation).build(), elType);
        // Keyed by page type; if two generated pages share a type, the later one replaces the
        // earlier in the output.
        outputMapDSCompiledPages.put(currDSPage.getType(), createdDSPage);
      }
    }
    // generatedTypes is filled as a side effect of MaskUtils.generateDSMasks, so this call
    // must stay after generation to register every type produced.
    MaskAdministrationServices.addManagedTypes(context, generatedTypes);
    return outputMapDSCompiledPages;
  }

  /**
   * Generate data-standards masks for a list of type : To be used to generate compiled pages for masks
   * 
   * @param context context used for the call
   * @param childrenMaskToRegenerate types whose masks are to be regenerated
   * @param elementType class or package
   * @return the map of regenerated masks ({@link MaskPage}) by type
   * @throws ExceptionBase Exception in case of issue during the data-standards mask generation
   */
  public static Map<String, MaskPage> generateDSMasks(final Context context, final Collection<String> childrenMaskToRegenerate,
      final ElementType elementType) throws ExceptionBase {
    // In legacy mode an empty legacyMaskLocation is passed, so the masks are converted from the
    // default legacy file; otherwise null is passed and only the listed children are regenerated.
    return generateDSMasks(context, USE_LEGACY ? "" : null, childrenMaskToRegenerate, elementType);
  }

  /**
   * Creation or replace data-standard pages for a given type
   * 
   * @param context context used for the call
   * @param type type of the page
   * @param dsPages data-standard pages to be saved
   * @param elementType class or package
   * @return the {@link MaskPage} object
   * @throws ExceptionBase Exception in case of issue during the data-standards mask page call
   * 
   * @see MaskPagesImpl
   * @see MaskUtils
   * @see MaskAdministrationServices
   * @see MaskPage
   */
  public static MaskPage createOrReplaceDSPage(final Context context, final String type, final JsonObject dsPages,
      final ElementType elementType) throws ExceptionBase {
    // The type modeler is not needed for saving or reading a data-standard page, so null is
    // passed.
    final MaskPagesImpl maskPagesImpl = new MaskPagesImpl(context, type, null, elementType);
    maskPagesImpl.saveDSPage(new MaskCompilerObject(dsPages, "DS_compiled", type));
    // Saving the data-standard page invalidates every child compiled from it, so their compiled
    // pages are removed before the page is read back.
    maskPagesImpl.removeAllChildrenCompiledPages();
    // The page is re-read after saving, so the caller receives what was stored, not the input
    // object.
    return maskPagesImpl.getDSMaskPage(type, true);
  }
}
