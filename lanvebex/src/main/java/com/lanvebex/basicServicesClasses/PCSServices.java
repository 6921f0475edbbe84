/*
 * Times labelled operations per thread while tracing is on. startMeasure stores a PCSObject by
 * label in a thread-local map, and stopMeasure with the same label on the same thread finds and
 * stops it; start and stop instead hand the object to the caller.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.PCSObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class PCSServices {
	private static ThreadLocal<Boolean> isActive= new ThreadLocal<Boolean>();
	private static ThreadLocal<Map<String,PCSObject>> lMeasure = new ThreadLocal<Map<String,PCSObject>>();
	private static final Logger _log = Logger.getLogger("com.lanvebex.basicServicesClasses.PCSServices");
	
	/**
	 * Affects only the calling thread.
	 */
	public static void activeTraces(Boolean enable) {
		isActive.set(enable);
	}

	public static boolean isTraceActive(Context context) {
		// Tracing is on if this thread's flag is set, FINE logging is enabled here, or the
		// PCS_TRACES environment variable exists; the context is unused.
		return isActive.get() == Boolean.TRUE || _log.isLoggable(Level.FINE) || System.getenv("PCS_TRACES") != null;
	}
	
	private static Map<String,PCSObject> getListMeasures() {
		Map<String,PCSObject> listMeasure= lMeasure.get();
		
		if (listMeasure==null) {
			listMeasure=new HashMap<String,PCSObject>();
			lMeasure.set(listMeasure);
		}
		return listMeasure;
	}
	
	public static PCSObject start(Context context, String label) {
		PCSObject pcs = null;
		if (isTraceActive(context)) {
			pcs = new PCSObject(label);
		}
		return pcs;
	}
	
	public static PCSObject start(Context context, Callable<String> callable) {
		PCSObject pcs = null;
		if (isTraceActive(context)) {
			pcs = new PCSObject(callable);
		}
		return pcs;
	}
	
	public static void stop(PCSObject pcs) {
		if (null != pcs) {
			pcs.stop();
		}
	}
	
	public static void startMeasure(Context context, String label) {
		if (isTraceActive(context)) {
			// Starting the same label again on this thread replaces the earlier measure.
			getListMeasures().put(label, new PCSObject(label));
		}
	}
	
	public static void stopMeasure(Context context, String label) {
		stopMeasure(context, label, label);
	}
	
	public static void stopMeasure(Context context, String label, String extraTime) {
		stopMeasure(context,label, extraTime, false);
	}
	
	public static void stopMeasure(Context context, String label, Callable<String> callable) {
		if (isTraceActive(context)) {
			String extraTime = label;
			try {
				// The callable runs only while tracing is on, so its text is not built otherwise;
				// if it throws, the plain label is used.
				extraTime = callable.call();
			} catch (Exception e) {
				_log.log(Level.INFO, "Can't call method", e);
			}
			stopMeasure(context, label, extraTime, true);
		}
	}
	
	public static void stopMeasure(Context context, String label, String extraTime, boolean cached) {
		if (isTraceActive(context)) {
			PCSObject pcs=getListMeasures().get(label);
			// A label never started on this thread is ignored.
			if (null != pcs) {
				pcs.stop(extraTime, cached);
			}
		}
	}
}
