/*
 * Shared string constants for the metrics tracking code: event field keys, web service status and
 * category values, and other action and request keys. They hold no logic. ENOCollabTracker reads
 * the status and category values when it fills a tracker object.
 */
package com.lanvebex.basicServicesClasses.metrics;

public class ENOCollabTrackerConstant {

    /**
     * Event field keys. As final String literals they are compile-time constants inlined into any
     * class that uses them, so changing a value needs those classes recompiled.
     */
    public static final String r_schemaName = "r_schemaName";
    public static final String r_schemaVersion = "r_schemaVersion";
    public static final String r_timestamp = "r_timestamp";
    public static final String r_service = "r_service";
    public static final String event__start = "event__start";
    public static final String event__id = "event__id";
    public static final String event__value = "event__value";
    public static final String event__label = "event__label";
    public static final String event__action = "event__action";
    public static final String tenant__id = "tenant__id";
    public static final String source__address = "source__address";
    public static final String user__hash = "user__hash";

    public static final String web_service__category = "web_service__category";
    public static final String web_service__name = "web_service__name";
    public static final String web_service__status = "web_service__status";
    public static final String web_service__error = "web_service__error";
    public static final String web_service__duration = "web_service__duration";
    public static final String web_service__duration_per_object = "web_service__duration_per_object";

    public static final String client__app__domain = "client__app__domain";
    public static final String client__app__name = "client__app__name";
    public static final String object__type = "object__type";
    public static final String object__types = "object__types";

    public static final String daemon__id = "daemon__id";
    public static final String daemon__task_id = "daemon__task_id";
    public static final String daemon__event__category = "daemon__event__category";
    public static final String daemon__event__elapsed = "daemon__event__elapsed";
    public static final String daemon__event__number = "daemon__event__number";

    public static final String personal_value__pv1 = "personal_value__pv1";

    /**
     * Status values. ENOCollabTracker writes success on normal finishes, failure on the Failure
     * and CAA error paths, and failure_unexpected_exception on the Exception path.
     */
    public static final String success = "success";
    public static final String failure = "failure";
    public static final String failure_unexpected_exception = "failure_unexpected_exception";

    public static final String sulifecyclewebservices = "sulifecyclewebservices";
    /**
     * Every constant in this class equals its own name character for character, except these two
     * fixed values.
     */
    public static final String service_name = "3DSpace";
    public static final String event_version = "1.3";
    /**
     * Category values: initEvent passes UXService and initCAAEvent passes CAAService, and the
     * chosen one is stored as serviceCategory.
     */
    public static final String UXService = "UXService";
    public static final String CAAService = "CAAService";
    public static final String Monitor = "Monitor";
    public static final String Init = "Init";
    public static final String Compute = "Compute";
    public static final String Upload = "Upload";
    public static final String Task = "Task";
    public static final String Flush = "Flush";
    public static final String Update = "Update";

    public static final String emptyType = "emptyType";
    public static final String multiType = "multiType";

    public static final String validation = "validation";

    public static final String activate = "activate";
    public static final String deactivate = "deactivate";

    /**
     * Plain request keys. The single-underscore client_app_domain and client_app_name differ from
     * the double-underscore client__app__ event keys above.
     */
    public static final String metrics = "metrics";
    public static final String UXName = "UXName";
    public static final String client_app_domain = "client_app_domain";
    public static final String client_app_name = "client_app_name";
    public static final String errorReport = "errorReport";
    public static final String errorCode = "errorCode";

    public static final String requests = "requests";
    public static final String data = "data";
    public static final String create = "create";
    public static final String type = "type";
    public static final String error = "error";
    public static final String errors = "errors";
    public static final String status = "status";

} // end of class
