/*
 * Static helpers that move data between jakarta.json objects and the collaborative model classes.
 * Readers return null for a missing key or a JSON null, so typed getters are not reached on null.
 * Writers add a field only when it has a value unless a flag asks for an explicit JSON null, and
 * they report whether anything was written.
 */
package com.lanvebex.collaborative;

import com.lanvebex.properties.models.NotificationBase;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.List;

public class XSDClassFactory {

	/**
	 * Returns null rather than an empty builder for a null or empty list, which addJsonArray then
	 * treats as absent.
	 */
	protected static JsonArrayBuilder getJsonArray(List<String> names) {
		JsonArrayBuilder ret = null;
		if (names != null && !names.isEmpty()) {
			ret = Json.createArrayBuilder();
			for (String name : names) {
				ret.add(name);
			}
		}
		return ret;
	}

	protected static String getString(JsonObject json, String key) {
		// The JsonValue.NULL check is needed because getString throws on a JSON null; a value of
		// another JSON type would still throw a ClassCastException.
		return json.containsKey(key) && json.get(key) != JsonValue.NULL ? json.getString(key) : null;

	}

	protected static Boolean getBoolean(JsonObject json, String key) {
		return json.containsKey(key) && json.get(key) != JsonValue.NULL ? json.getBoolean(key) : null;
	}

	protected static JsonArray getJsonArray(JsonObject json, String key) {
		return json.containsKey(key) && json.get(key) != JsonValue.NULL ? json.getJsonArray(key) : null;
	}

	protected static JsonObject getJsonObject(JsonObject json, String key) {
		return json.containsKey(key) && json.get(key) != JsonValue.NULL ? json.getJsonObject(key) : null;
	}

	/**
	 * Returns true when a value or an explicit null was written; with addNullValue false, a null
	 * value leaves the builder untouched.
	 */
	protected static boolean addString(JsonObjectBuilder builder, String field, String value, boolean addNullValue) {
		boolean added = false;
		if (value == null) {
			if (addNullValue) {
				added = true;
				builder.addNull(field);
			}
		} else {
			added = true;
			builder.add(field, value);
		}
		return added;
	}

	protected static boolean addBoolean(JsonObjectBuilder builder, String field, Boolean value,
			boolean addNullValue) {
		// Delegates with addFalseValue set to true, so false is written just like true.
		return addBoolean(builder, field, value, true, addNullValue);
	}

	protected static boolean addBoolean(JsonObjectBuilder builder, String field, Boolean value, boolean addFalseValue,
			boolean addNullValue) {
		boolean added = false;
		if (value == null) {
			if (addNullValue) {
				added = true;
				builder.addNull(field);
			}
		} else {
			// With addFalseValue false, only true is written and a false flag is left out of the
			// object.
			if (addFalseValue || value == Boolean.TRUE) {
				added = true;
				builder.add(field, value);
			}
		}
		return added;
	}

	protected static boolean addInt(JsonObjectBuilder builder, String field, Integer value, boolean addNullValue) {
		boolean added = false;
		if (value == null) {
			if (addNullValue) {
				added = true;
				builder.addNull(field);
			}
		} else {
			added = true;
			builder.add(field, value);
		}
		return added;
	}

	protected static boolean addLong(JsonObjectBuilder builder, String field, Long value, boolean addNullValue) {
		boolean added = false;
		if (value == null) {
			if (addNullValue) {
				added = true;
				builder.addNull(field);
			}
		} else {
			added = true;
			builder.add(field, value);
		}
		return added;
	}

	protected static boolean addJsonArray(JsonObjectBuilder builder, String field, JsonArrayBuilder value,
			boolean addEmptyArray) {
		boolean added = false;
		if (value == null) {
			// Here addEmptyArray also governs null: a null builder becomes JSON null only with the
			// flag set, and with the flag false both a null builder and an empty array are
			// omitted.
			if (addEmptyArray) {
				added = true;
				builder.addNull(field);
			}
		} else {
			// Built here so that its size can be tested before anything is written.
			JsonArray array = value.build();
			if (array.size() != 0 || addEmptyArray) {
				added = true;
				builder.add(field, array);
			}
		}
		return added;
	}

	protected static boolean addJsonObject(JsonObjectBuilder builder, String field, JsonObjectBuilder value,
			boolean addNullObject) {
		boolean added = false;
		if (value == null) {
			if (addNullObject) {
				added = true;
				builder.addNull(field);
			}
		} else {
			added = true;
			builder.add(field, value);
		}
		return added;
	}

	protected static boolean addJsonObject(JsonObjectBuilder builder, String field, JsonObject value,
			boolean addNullObject) {
		boolean added = false;
		if (value == null) {
			if (addNullObject) {
				added = true;
				builder.addNull(field);
			}
		} else {
			added = true;
			builder.add(field, value);
		}
		return added;
	}
	
	/**
	 * Returns null for a null notification; otherwise message, code and type are all present, with
	 * JSON null for missing values, because each addString call passes true. The severity's
	 * value() text is written under "type".
	 */
	public static JsonObjectBuilder createCollabNotification(NotificationBase notif) {
		JsonObjectBuilder ret = null;
		if(notif != null) {
			ret = Json.createObjectBuilder();
			addString(ret, "message", notif.getMessage(), true);
			addString(ret, "code", notif.getCode(), true);
			String severity = notif.getSeverityBase() != null ? notif.getSeverityBase().value() : null;
			addString(ret, "type", severity, true);
			
		}
		return ret;
	}
	
	/**
	 * Reads back the same three keys; a missing or null type leaves the severity null, while any
	 * other text is mapped through createSeverity.
	 */
	protected static CollabNotification createCollabNotification(JsonObject obj) {
		
		String msg = null;
		Severity severity = null;
		
		String message = getString(obj, "message");
		if(message != null) {
			msg = message;
		}
		String type = getString(obj, "type");
		if(type != null) {
			severity = createSeverity(type);
		}
		
		CollabNotification collabNotification = new CollabNotification(severity, msg);
		
		String code = getString(obj, "code");
		if(code != null) {
			collabNotification.setCode(code);
		}
		
		return collabNotification;
	}
	
	   /**
	    * Matches exact ERROR and INFORMATION names and maps everything else, including lower-case
	    * "error" or unknown text, to WARNING.
	    */
	   private static Severity createSeverity(String category) {
	    	Severity severity = Severity.WARNING;
	    	if(Severity.ERROR.value().equals(category)) {
	    		severity = Severity.ERROR;
	    	}
	    	else if(Severity.INFORMATION.value().equals(category)) {
	    		severity = Severity.INFORMATION;
	    	}
	    	return severity;
	    }
	    
	    
	    /**
	     * Each create method returns a new object even when its key is absent, leaving that field
	     * unset rather than returning null.
	     */
	    public static Organization createOrganization(JsonObject obj) {
	    	Organization organization = new Organization();
	    	String orgID = getString(obj, "orgID");
	    	if(orgID != null) {
	    		organization.setOrgID(orgID);
	    	}
	    	return organization;
	    }
	    
	    public static CollabSpace createCollabSpace(JsonObject obj) {
	    	CollabSpace col = new CollabSpace();
	    	String collabSpaceID = getString(obj, "collabSpaceID");
	    	if(collabSpaceID != null) {
	    		col.setCollabSpaceID(collabSpaceID);
	    	}
	    	return col;
	    }
	    
	    /**
	     * Copies the four person keys independently, so partial JSON yields a partly filled
	     * Person.
	     */
	    public static Person createPerson(JsonObject obj) {
	    	Person pers = new Person();
	    	String personID = getString(obj, "personID");
	    	if(personID != null) {
	    		pers.setPersonID(personID);
	    	}
	    	String pFullName = getString(obj, "personFullName");
	    	if(pFullName != null) {
	    		pers.setPersonFullName(pFullName);
	    	}
	    	String pFirstName = getString(obj, "personFirstName");
	    	if(pFirstName != null) {
	    		pers.setPersonFirstName(pFirstName);
	    	}
	    	String pLastName = getString(obj, "personLastName");
	    	if(pLastName != null) {
	    		pers.setPersonLastName(pLastName);
	    	}
	    	return pers;
	    }
	    
}
