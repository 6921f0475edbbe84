package com.lanvebex.basicServicesClasses;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.UUID;

/**
 * Static helpers to switch a context between the user and the admin agent, detect ODT runs, and
 * start, abort or shut down contexts while logging failures.
 */
public class ContextHelper {
    private static final Logger _logger = Logger.getLogger(ContextHelper.class.getName());
    private static final String userAgentName = "person_UserAgent";
    private static final String userAgentVault = "vault_eServiceProduction";

    /**
     * Per-thread caches; each thread checks the environment on its own first call.
     */
    private static ThreadLocal<Boolean> _isOdt = new ThreadLocal<>();
    private static ThreadLocal<String> _odtInfraUUID = new ThreadLocal<>();
    /**
     * Per thread, whether each open setAdminContext pushed the user agent, the latest first.
     */
    private static ThreadLocal<Deque<Boolean>> _adminPushed = ThreadLocal.withInitial(ArrayDeque::new);


    public static boolean isAdminContext(Context context) {
        // Admin is recognised only by the exact user name "User Agent".
        return context.getUser().equals("User Agent");
    }

    /**
     * Any non-empty ADL_ODT_IN means ODT; the result is cached for the thread.
     */
    public static boolean isODTContext() {
        if (_isOdt.get() == null) {
            Boolean odtIn = false;
            String sOdtIn = System.getenv("ADL_ODT_IN"); //this variable is set when context is in ODT
            if (sOdtIn != null && !sOdtIn.isEmpty()) {
                odtIn = true;
            }
            _isOdt.set(odtIn);
        }
        return Boolean.TRUE.equals(_isOdt.get());
    }

    /**
     * A null argument generates a fresh UUID, so the stored value is never null afterwards.
     */
    public static void setODTInfraUUID(String infraUUID) {
        String uuid = infraUUID;
        if (uuid == null) {
            uuid = UUID.getNewUUIDString();
        }
        _odtInfraUUID.set(uuid);
    }
    /**
     * When ADL_ODT_UUID is unset, a generated UUID is cached and returned by this and later calls.
     */
    public static String getODTInfraUUID() {
        String infraUUID = _odtInfraUUID.get();
        if (infraUUID == null) {
            infraUUID = System.getenv("ADL_ODT_UUID");
            ContextHelper.setODTInfraUUID(infraUUID);
            infraUUID = _odtInfraUUID.get();
        }

        return infraUUID;
    }


    /**
     * Pushes the user agent only when not already admin; returns false only if the push fails.
     * Pair with setUserContext, which pops only what this call pushed.
     */
    public static boolean setAdminContext(Context context) {
        boolean result = true;
        boolean pushed = false;

        if (!isAdminContext(context)) {
            result = false;
            String user = PropertyUtil.getSchemaProperty(context, userAgentName);
            String vault = PropertyUtil.getSchemaProperty(context, userAgentVault);

            try {
                ContextUtil.pushContext(context, user, null, vault);
                result = true;
                pushed = true;
            } catch (FrameworkException e) {
                _logger.log(Level.SEVERE, "Error during setting admin context", e);
            }
        }
        _adminPushed.get().push(pushed);

        return result;
    }

    /**
     * Pops only when the matching setAdminContext pushed, so calling it after one that found the
     * context already admin, or in a user context, does nothing and returns true.
     */
    public static boolean setUserContext(Context context) {
        boolean result = true;
        if (Boolean.TRUE.equals(_adminPushed.get().poll())) {
            result = false;
            try {
                ContextUtil.popContext(context);
                result = true;
            } catch (FrameworkException e) {
                _logger.log(Level.SEVERE, "Error during setting user context", e);
            }
        }

        return result;
    }

    public static void startContext(Context context, boolean withTransaction) {
        if(context != null) {
            try {
                context.start(withTransaction);
            } catch (MatrixException e) {
                _logger.log(Level.WARNING, "", e);
            }
        }
    }

    /**
     * Aborts only when a transaction is active, so calling it after commit or on null is harmless.
     */
    public static void abortContext(Context context) {
        try {
            if (context != null && context.isTransactionActive()) {
                context.abort();
            }
        } catch (MatrixException e) {
            _logger.log(Level.WARNING, "", e);
        }
    }

    public static void shutdownContext(Context context) {
        if(context != null) {
            try {
                context.shutdown();
            } catch (MatrixException e) {
                _logger.log(Level.WARNING, "", e);
            }
        }
    }
}
