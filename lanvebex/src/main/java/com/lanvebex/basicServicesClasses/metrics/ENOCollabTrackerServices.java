/*
 * Maps object types to their out-of-the-box ancestor type and caches the answers in two static
 * structures shared by all threads. One is a set of types known to be out-of-the-box, the other a
 * per-tenant map from a custom type to its out-of-the-box type. get_OOTB_Type_From_Types_Cache
 * answers from these caches alone. enrichTypesCacheIfNecessary and enrichTypesCache fill them by
 * opening a database context and walking each type's parent chain in the dictionary. Every public
 * method is synchronized on the class, so cache reads and writes never interleave.
 */
package com.lanvebex.basicServicesClasses.metrics;

import com.matrixone.apps.domain.util.ContextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENOCollabTrackerServices {

    /**
     * Types whose dictionary lookup returned the type itself, kept for every tenant alike.
     */
    private static HashSet<String> ootbTypes = new HashSet<String>();
    /**
     * Maps a tenant name to its custom-type-to-out-of-the-box-type map; a tenant's inner map is
     * created on its first custom type and nothing here removes entries.
     */
    private static Map<String, Map<String, String>> map_tenant_customType_ootbType = new HashMap<String, Map<String, String>>();

    static final Logger _logger = LoggerFactory.getLogger(ENOCollabTrackerDaemon.class);
    static final SimpleDateFormat _formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");

    // debug tracing is disabled
    private static void TraceDebug(String message) {
    }

    private static void TraceUnexpectedException(String requester, Exception ex) {
        // Only the requester name reaches the logger; the exception text goes to the disabled
        // TraceDebug and the stack trace to standard error.
        _logger.info(requester + " Unexpected Exception ");
        TraceDebug(
                _formatter.format(new Date()) + " [" + Thread.currentThread().getName() + "] ENOCollabTrackerDaemon "
                        + requester + " Unexpected Exception " + ex.toString());
        ex.printStackTrace();
    }

    /**
     * @return void, static type cache is updated
     */
    synchronized static public void enrichTypesCacheIfNecessary(
            String context_tenant_name,
            HashSet<String> payload_object_types) {

        // This holds the class lock while it reads ootbTypes, and it mutates the caller's set.
        payload_object_types.removeAll(ootbTypes);
        enrichTypesCache(context_tenant_name, payload_object_types);
    }

    /**
     * @return void, static type cache is updated
     */
    synchronized static public void enrichTypesCache(
            String context_tenant_name,
            HashSet<String> payload_object_types) {

        // A null tenant or a null set returns with the caches unchanged; an empty set still opens
        // and connects a context.
        if (context_tenant_name == null || payload_object_types == null) {
            return;
        }
        TraceDebug("enrichTypesCache with " + payload_object_types.size() + " types of tenant " + context_tenant_name);
        // try-with-resources closes the context on every exit, including after an exception caught
        // below.
        try (Context context = new Context("")) {

            // The context logs in as the tenant user only when no simulated tenant name is set,
            // e.g. tenant tenantA gives user @@tenantA; otherwise no user is set here.
            if (ENOCollabTrackerDaemon.GetSimulatedTenantName_OdtMode() == null) {
                String tenant_user = "@@" + context_tenant_name;
                TraceDebug("Context set with user:" + tenant_user);
                context.setPassword("");
                context.setUser(tenant_user);
            }
            context.connect();
            ContextUtil.pushContext(context);

            for (String type_to_analyze : payload_object_types) {
                String ootb_type = _get_OOTB_Type_From_Dictionnary(context, type_to_analyze);

                // An unchanged result means the type is out-of-the-box or that the lookup fell
                // back to its input, so unresolvable types also join ootbTypes.
                if (type_to_analyze.equals(ootb_type)) {
                    TraceDebug("Add to ootb cache - type " + type_to_analyze);
                    ootbTypes.add(type_to_analyze);
                } else {

                    Map<String, String> tenant_map = map_tenant_customType_ootbType.get(context_tenant_name);

                    if (tenant_map == null) {
                        tenant_map = new HashMap<String, String>();
                        map_tenant_customType_ootbType.put(context_tenant_name, tenant_map);
                    }
                    TraceDebug("Add to tenant cache - tenant " + context_tenant_name + " type " + type_to_analyze
                            + " ootb type " + ootb_type);
                    tenant_map.put(type_to_analyze, ootb_type);
                }
            }
        } catch (Exception ex) {
            // One failure abandons the remaining types, but entries added before it stay cached.
            TraceUnexpectedException("enrichCache ", ex);
            ex.printStackTrace();
        }
    } // end of method

    /**
     * Counts out-of-the-box entries plus every tenant's entries, so a custom type cached under two
     * tenants counts twice.
     */
    synchronized static public int numberCachedTypes() {
        int total_number = 0;

        total_number = total_number + ootbTypes.size();

        for (Map.Entry<String, Map<String, String>> tenant_map_entry : map_tenant_customType_ootbType.entrySet()) {
            total_number = total_number + tenant_map_entry.getValue().size();
        }

        return total_number;
    }

    synchronized static public String dumpTypesCache() {
        int total_number = 0;
        int total_number_ootb = 0;
        int total_number_customer = 0;
        int total_number_tenant = 0;

        total_number_ootb = ootbTypes.size();

        for (Map.Entry<String, Map<String, String>> tenant_map_entry : map_tenant_customType_ootbType.entrySet()) {
            total_number_tenant = total_number_tenant + 1;
            total_number_customer = total_number_customer + tenant_map_entry.getValue().size();
        }

        total_number = total_number_ootb + total_number_customer;

        // e.g. 3 out-of-the-box types and two tenants holding 2 and 1 custom types give "Cached
        // Types - Total:6 - OOTB:3 - Customer:3 - Tenants:2".
        String message = "Cached Types - Total:" + total_number +
                " - OOTB:" + total_number_ootb +
                " - Customer:" + total_number_customer +
                " - Tenants:" + total_number_tenant;

        return message;
    }

    /**
     * @return String
     */
    synchronized static public String get_OOTB_Type_From_Types_Cache(
            String context_tenant_name,
            String object_type_to_test) {

        String ootb_type = null;

        // The out-of-the-box set is checked first, so it wins over any tenant mapping; a null
        // tenant skips the tenant map, and null means neither cache knows the type.
        if (ootbTypes.contains(object_type_to_test)) {
            ootb_type = object_type_to_test;
        } else if (context_tenant_name != null) {
            Map<String, String> tenant_map = map_tenant_customType_ootbType.get(context_tenant_name);
            if (tenant_map != null) {
                ootb_type = tenant_map.get(object_type_to_test);
            }
        }
        return ootb_type;
    }

    /**
     * @return String ootb type
     */
    private static String _get_OOTB_Type_From_Dictionnary(
            Context context,
            String iType) {
        TraceDebug(
                "_get_OOTB_Type_From_Dictionnary - Input iType:" +
                        iType);

        // Walks up the derivation chain until it reaches a type whose package has custom FALSE and
        // returns that type; e.g. MyPart in a custom package deriving from Part in a non-custom
        // package returns Part after two passes.
        String ootb_type_result = null;

        if (iType == null) {
            TraceDebug("unexpected situation 1");
            return null;
        }

        try {
            String type_to_analyze = iType;

            while (ootb_type_result == null) {
                TraceDebug("type_to_analyze:" + type_to_analyze);
                String is_custom_type_to_analyze = null;
                String parent_type_to_analyze = null;
                String package_type_to_analyze = null;
                Map<String, String> result_type = null;
                Map<String, String> result_package = null;

                StringList selects = StringList.create("derived");
                selects.add("package");

                try {
                    // If print type throws, the same name is tried with print rel; if both throw,
                    // result_type stays null.
                    result_type = MQLCommand.execWithBind(
                            context,
                            "print type $1",
                            StringList.create(type_to_analyze), selects);
                } catch (MatrixException ex) {
                    TraceDebug("print type exception");
                }

                try {
                    if (result_type == null) {
                        result_type = MQLCommand.execWithBind(
                                context,
                                "print rel $1",
                                StringList.create(type_to_analyze), selects);
                    }
                } catch (MatrixException ex) {
                    TraceDebug("print rel exception");
                }

                if (result_type != null) {
                    parent_type_to_analyze = result_type.get("derived");
                    package_type_to_analyze = result_type.get("package");
                }

                if (package_type_to_analyze != null) {
                    // A MatrixException here is not caught locally, so it ends the walk in the
                    // outer catch, which returns iType.
                    result_package = MQLCommand.execWithBind(
                            context,
                            "print package $1",
                            StringList.create(package_type_to_analyze),
                            StringList.create("custom"));
                    if (result_package != null) {
                        is_custom_type_to_analyze = result_package.get("custom");
                    }
                }

                TraceDebug("parent_type_to_analyze " + parent_type_to_analyze);
                TraceDebug("package_type_to_analyze " + package_type_to_analyze);
                TraceDebug("is_custom_type_to_analyze " + is_custom_type_to_analyze);

                if (is_custom_type_to_analyze != null && is_custom_type_to_analyze.equals("FALSE")) {
                    ootb_type_result = type_to_analyze;
                }

                // A name found by neither query ends the walk with the original input, not with
                // the last name tried.
                if (result_type == null) {
                    TraceDebug("type not found");
                    ootb_type_result = iType;
                }

                // A custom type missing its parent, package or custom flag also falls back to
                // iType, which stops the loop instead of following a null parent.
                if (ootb_type_result == null && (parent_type_to_analyze == null || is_custom_type_to_analyze == null
                        || package_type_to_analyze == null)) {
                    TraceDebug("unexpected situation 2");
                    ootb_type_result = iType;
                }

                // Only a custom type with all three values reaches the next pass with its parent;
                // once a result is set the loop exits, so this assignment has no effect then.
                type_to_analyze = parent_type_to_analyze;
            }
        } catch (MatrixException ex) {
            ootb_type_result = iType;
            TraceUnexpectedException("_get_OOTB_Type_From_Dictionnary", ex);
        }

        TraceDebug(
                "_get_OOTB_Type_From_Dictionnary - Output ootb_type:" +
                        ootb_type_result);

        return ootb_type_result;
    }

} // end of class
