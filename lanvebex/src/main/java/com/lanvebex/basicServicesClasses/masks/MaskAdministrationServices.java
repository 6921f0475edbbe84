/*
 * Keeps the register of managed types in a settings page named ENOMaskAdministration in the
 * pageTemplates folder, read and written through ENOSettingsManager. Adding types reads the
 * current settings, copies every top-level entry into a builder, rebuilds the managedTypes object
 * with the new names stamped with the current time in milliseconds, and writes the whole object
 * back. Lookups re-read the settings on each call and treat a missing managedTypes entry as no
 * managed types.
 */
package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.ENOSettingsManager;
import com.lanvebex.basicServicesClasses.beans.SettingsPage;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import matrix.db.Context;

public class MaskAdministrationServices {
	private static final Logger _log = Logger.getLogger(MaskAdministrationServices.class.getName());
	private static final String MASK_ADMINISTRATION_NAME = "ENOMaskAdministration";
	private static final String MASK_ADMINISTRATION_FOLDER_PATH = "pageTemplates";
	

	private static JsonObject getSettings(Context context) {
		return ENOSettingsManager.getSettings(context, MASK_ADMINISTRATION_FOLDER_PATH, MASK_ADMINISTRATION_NAME);
	} 

	private static void updateSettings(Context context, JsonObject settings) {
		SettingsPage body = new SettingsPage( MASK_ADMINISTRATION_NAME, settings );
		body.setFolder( MASK_ADMINISTRATION_FOLDER_PATH );
		ENOSettingsManager.updateSettings(context, body);
	}


	public static void addManagedTypes(Context context, List<String> typesToAdd) {
		JsonObject oldSettings = getSettings(context);
		JsonObjectBuilder jsonCompute = Json.createObjectBuilder();
		JsonObject oldManagedTypes = null;
		if ( oldSettings !=null) {
			oldSettings.forEach((key, value) -> jsonCompute.add( key, value));
			// The entry must be a JSON object or the cast throws; a missing entry leaves null, so
			// the rebuild starts empty.
			oldManagedTypes = (JsonObject) oldSettings.getOrDefault("managedTypes", null);
		}
		// Adding managedTypes again replaces the copy taken from the old settings, so the other
		// entries are written back unchanged.
		jsonCompute.add("managedTypes", addManagedTypes( context, oldManagedTypes, typesToAdd));
		updateSettings(context, jsonCompute.build());
	}
	
	public static JsonObject getTypesManagedJson( Context context) {
		// Without a settings page the shipped ENOMaskAdministration.json is read; settings without
		// a "managedTypes" entry give null.
		return getSettings(context).getJsonObject("managedTypes");
	}
	
	public static boolean isTypeManaged( Context context, String type) {
		JsonObject managedTypes = getTypesManagedJson(context);
		return ( managedTypes!=null && managedTypes.containsKey(type));
	}
	
	public static Set<String> getTypesManaged( Context context) {
		JsonObject managedTypes = getTypesManagedJson(context);
		return managedTypes!=null ? managedTypes.keySet() : Collections.emptySet();

	}

	/**
	 * Keeps every existing type with its stored value, then adds each requested type with today's
	 * timestamp; a type already present has its value replaced by the new timestamp.
	 */
	private static JsonObjectBuilder addManagedTypes( Context context, JsonObject managedTypes, List<String> typesToAdd) {
		long today = Calendar.getInstance().getTimeInMillis(); 
		JsonObjectBuilder updatedTypes = Json.createObjectBuilder();
		if ( managedTypes!=null) {
			managedTypes.forEach((key, value) -> updatedTypes.add( key, value));
		}
		typesToAdd.forEach( (type) -> updatedTypes.add( type, today));
		return updatedTypes;
	} 

}
