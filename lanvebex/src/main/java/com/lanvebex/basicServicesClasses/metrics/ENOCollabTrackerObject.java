/*
 * Holds the data tracked for one web service request, filled through package-private fields by
 * ENOCollabTracker and then passed to ENOCollabTrackerDaemon.
 */
package com.lanvebex.basicServicesClasses.metrics;

import com.matrixone.json.JSONObject;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.HashSet;

public class ENOCollabTrackerObject {

    String serviceCategory = null;

    String action = null;
    String requestURI = null;
    String requestHeaderXForwardedHost = null;
    String requestHeaderXForwardedFor = null;
    JsonObject requestInputMessage = null;
    JsonObject requestOutputMessage = null;

    String contextUser = null;
    String contextTenantName = null;
    String serviceStatus = null;
    String serviceError = null;

    String objectType = null;

    JsonArray objectTypes = null;
    HashSet<String> payload_types_not_yet_in_cache = null;

    /**
     * Long fields start at DEFAULT_LONG_VALUE, -1, which marks them as not yet set.
     */
    long numberObjects = DEFAULT_LONG_VALUE;
    long initTime = DEFAULT_LONG_VALUE;
    long elapsedTime = DEFAULT_LONG_VALUE;

    long numberTypes = DEFAULT_LONG_VALUE;

    /**
     * JSONObject counterparts of the jakarta.json messages above; the finish methods fill at most
     * one output of each pair.
     */
    JSONObject requestInputMessage2 = null;
    JSONObject requestOutputMessage2 = null;

    static final long DEFAULT_LONG_VALUE = -1;

} // end of class
