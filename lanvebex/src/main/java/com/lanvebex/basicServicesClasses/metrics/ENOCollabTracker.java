/*
 * Collects tracking data for one web service request and hands it off for recording. A request
 * starts with initEvent or initCAAEvent, which get a tracker object from
 * ENOCollabTrackerDaemon.InitObject and copy in the user, URI, forwarding headers and category.
 * The caller may then attach the input with setInputMessage. It ends with one finalyze method,
 * which stamps elapsed time, output and status and passes the object to
 * ENOCollabTrackerDaemon.AddObject. Every method accepts a null tracker, and exceptions are
 * printed rather than thrown.
 */
package com.lanvebex.basicServicesClasses.metrics;

import com.matrixone.json.JSONObject;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class ENOCollabTracker {

    /**
     * public API used for UXService category
     * so can help establishing request details by expanding the request URI
     * and forwarding headers from the request object
     *
     * @return ENOCollabTrackerObject object that contains the tracked data
     */
    public static ENOCollabTrackerObject initEvent(HttpServletRequest request, Context context) {
        return _initEvent(ENOCollabTrackerConstant.UXService, request, null, null, context);
    }

    /**
     * jakarta.json input goes to requestInputMessage; the JSONObject overload below fills
     * requestInputMessage2 instead.
     */
    public static void setInputMessage(ENOCollabTrackerObject info, JsonObject requestMessage) {
        if (null != info) {
            info.requestInputMessage = requestMessage;
        }
    }

    public static void setInputMessage(ENOCollabTrackerObject info, JSONObject requestMessage) {
        if (null != info) {
            info.requestInputMessage2 = requestMessage;
        }
    }

    /**
     * The category was fixed at init, so this method and finalyzeCheckSendCAAEvent with the same
     * argument type record identical data.
     */
    public static void finalyzeCheckSendEvent(ENOCollabTrackerObject info, JsonObject outputMessage) {
        _PrivateFinalyzeCheckSendEvent(info, outputMessage, null, ENOCollabTrackerConstant.success, null);
    }

    public static void finalyzeCheckSendEvent(ENOCollabTrackerObject info, JSONObject outputMessage) {
        _PrivateFinalyzeCheckSendEvent(info, null, outputMessage, ENOCollabTrackerConstant.success, null);
    }

    /**
     * The error text is stored before the failure status is applied, so serviceError is written
     * before the tracker is passed to ENOCollabTrackerDaemon.AddObject.
     */
    public static void finalyzeCheckSendEventFailure(ENOCollabTrackerObject info, String error) {
        if (null != info) {
            info.serviceError = error;
        }
        _PrivateFinalyzeCheckSendEvent(info, null, null, ENOCollabTrackerConstant.failure, null);

    }

    public static void finalyzeCheckSendEventException(ENOCollabTrackerObject info) {
        _PrivateFinalyzeCheckSendEvent(info, null, null, ENOCollabTrackerConstant.failure_unexpected_exception, null);
    }

    /**
     * public API used for CAAService category
     * so can help establishing request details by expanding the request URI
     * and forwarding headers from the request object
     *
     * @return ENOCollabTrackerObject object that contains the tracked data
     */
    public static ENOCollabTrackerObject initCAAEvent(HttpServletRequest request, Context context) {
        return _initEvent(ENOCollabTrackerConstant.CAAService, request, null, null, context);
    }

    public static void finalyzeCheckSendCAAEvent(ENOCollabTrackerObject info, JsonObject outputMessage) {
        _PrivateFinalyzeCheckSendEvent(info, outputMessage, null, ENOCollabTrackerConstant.success, null);
    }

    /**
     * Unlike finalyzeCheckSendEventFailure, the CAA error paths keep the output message and leave
     * serviceError unchanged.
     */
    public static void finalyzeCheckSendCAAEventError(ENOCollabTrackerObject info, JsonObject outputMessage) {
        _PrivateFinalyzeCheckSendEvent(info, outputMessage, null, ENOCollabTrackerConstant.failure, null);
    }

    public static void finalyzeCheckSendCAAEvent(ENOCollabTrackerObject info, JSONObject outputMessage) {
        _PrivateFinalyzeCheckSendEvent(info, null, outputMessage, ENOCollabTrackerConstant.success, null);
    }

    public static void finalyzeCheckSendCAAEventError(ENOCollabTrackerObject info, JSONObject outputMessage) {
        _PrivateFinalyzeCheckSendEvent(info, null, outputMessage, ENOCollabTrackerConstant.failure, null);
    }

    /**
     * private method
     *
     * @return ENOCollabTrackerObject data object
     */
    private static ENOCollabTrackerObject _initEvent(String serviceCategory, HttpServletRequest request,
            JsonObject requestMessage, JSONObject requestMessage2, Context context) {
        ENOCollabTrackerObject info = null;
        try {
            // A null result skips all copying, and every later method just passes the null along
            // without touching it.
            info = ENOCollabTrackerDaemon.InitObject(serviceCategory, request, context);
            if (null != info) {
                // If a call below throws, for example on a null context, the catch still returns
                // the partly filled object because info is already assigned.
                info.contextUser = context.getUser();
                // Both public init methods pass null messages, so these lines clear any input
                // InitObject may have set.
                info.requestInputMessage = requestMessage;
                info.requestInputMessage2 = requestMessage2;
                info.requestURI = request.getRequestURI();
                // getHeader returns null for an absent header, so either forwarding field may be
                // null.
                info.requestHeaderXForwardedHost = request.getHeader("X-Forwarded-Host");
                info.requestHeaderXForwardedFor = request.getHeader("X-Forwarded-For");
                info.serviceCategory = serviceCategory;
            }
        } catch (Exception ex) {
            System.out.println(
                    "ENOCollabTracker initEvent Exception " + ex.toString());
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * private method
     */
    private static void _PrivateFinalyzeCheckSendEvent(
            ENOCollabTrackerObject info,
            JsonObject outputMessage,
            JSONObject outputMessage2,
            String status,
            String error) {

        try {
            if (info != null) {
                // Milliseconds since initTime, which this class does not set itself; e.g. initTime
                // 1000 and a clock of 1250 give 250.
                info.elapsedTime = System.currentTimeMillis() - info.initTime;
                // Both outputs are overwritten, so the field for the other JSON library ends up
                // null.
                info.requestOutputMessage = outputMessage;
                info.requestOutputMessage2 = outputMessage2;
                info.serviceStatus = status;
                // The object is handed over only after every field is set; an exception from
                // AddObject is just printed.
                ENOCollabTrackerDaemon.AddObject(info);
            }
        } catch (Exception ex) {
            System.out.println("ENOCollabTracker _PrivateFinalyzeCheckSendEvent Exception" + ex.toString());
            ex.printStackTrace();
        }
    }

} // end of class
