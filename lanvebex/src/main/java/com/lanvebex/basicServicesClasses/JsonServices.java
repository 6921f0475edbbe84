package com.lanvebex.basicServicesClasses;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * class containing usefull Json methodes
 *
 */
public class JsonServices {

	/**
	 * create a Json Objet Builder with the same content of another one
	 * @param object the object use to create the new one
	 * @return the new Json Object Builder
	 */
	public static JsonObjectBuilder getJsonBuilder(JsonObject object) {
	    final JsonObjectBuilder builder = Json.createObjectBuilder();
	    // Values are added as they are, so the new object shares nested values with the source.
	    object.forEach((key, value) -> builder.add(key, value));
	    return builder;
	}
	
	private static JsonReader getJsonReader(String content) {
	    final Map<String, Object> config = new HashMap<String, Object>();
	    // raise the Johnzon string length limit to the size of the content
	    config.put("org.apache.johnzon.max-string-length", content.length());

	    final JsonReaderFactory jsonReaderFactory = Json.createReaderFactory(config);
	    return jsonReaderFactory.createReader(new StringReader(content));
	}
	
	/**
	 * convert a string into a Json Object
	 * @param js the string with the Json content
	 * @return the json Object corresponding to the string
	 */
	public static JsonObject getJsonObject(String js) {
		JsonObject object = null;
		try (final JsonReader jsonReader = getJsonReader(js)) {
			// Throws if the content is not a JSON object; the reader is closed all the same.
			object = jsonReader.readObject();
		}
		return object;
	}
	
	/**
	 * get in a json document (jo) a json object (key)
	 * @param jo the document
	 * @param key the jsonobject key
	 * @return the json object, or null if the key is missing or not an object
	 */
	public static JsonObject getJsonObject(JsonObject jo, String key) {
		return getObject(getValue(jo, key));
	}
	
	/**
	 * convert a string into a Json Array
	 * @param js the string with the Json content
	 * @return the json Array corresponding to the string
	 */
	public static JsonArray getJsonArray(String js) {
		JsonArray array = null;
		try (final JsonReader jsonReader = getJsonReader(js)) {
			// Throws if the content is not a JSON array; the reader is closed all the same.
			array = jsonReader.readArray();
		}
		return array;
	}
	
	public static String getString(final JsonObject jsonObject, final String key, final String defaultValue) {
		// A missing key or a JSON null gives defaultValue; a present non-string value makes
		// getString throw.
		return jsonObject.containsKey(key) && jsonObject.get(key).getValueType() != JsonValue.ValueType.NULL ? jsonObject.getString(key) : defaultValue;
	}
	
	public static String getString(final JsonObject jsonObject, final String key) {
		return getString(jsonObject, key, null);
	}
	
	/**
	 * get the string from a JsonValue
	 * @param jsonValue the value
	 * @return String corresponding to the value
	 */
	public static String getString(JsonValue jsonValue)
    {
        String res = null;

        if (jsonValue != null)
        {
        	// a string gives its text, any other value its JSON text
        	res = jsonValue.getValueType() == ValueType.STRING ? ((JsonString) jsonValue).getString() : jsonValue.toString();
        }
        return res;
    }
	
	
	/**
	 * get a Json Array from a Json document object
	 * @param jo the json document object
	 * @param key the key to search for
	 * @return the JsonArray 
	 */
	public static JsonArray getArray(JsonObject jo, String key) {
		return getArray(getValue(jo, key));
	}
	
	/**
	 * get a Json object from a Json Value
	 * @param jv the value
	 * @return JsonObject, or null if the value is not an object
	 */
	public static JsonObject getObject(JsonValue jv) {
		JsonObject object = null;
		
		if (jv != null) {
			if (jv.getValueType() == ValueType.OBJECT) {
				 object = (JsonObject) jv;
			}
		}
		return object;
	}
	
	/**
	 * get a Json Array from a Json Value
	 * @param jv the value
	 * @return JsonArray
	 */
	public static JsonArray getArray(JsonValue jv) {
		JsonArray array = null;
		
		if (jv != null) {
			if (jv.getValueType() == ValueType.ARRAY) {
				array = (JsonArray) jv;
			}else {
				JsonArrayBuilder builder = Json.createArrayBuilder();
				builder.add(jv);
				array = builder.build();
			}
		}
		return array;
	}
	
	/**
	 * get the value of a key in a JsonDocument
	 * @param jo the document
	 * @param key the key to search for
	 * @return the value
	 */
	public static JsonValue getValue(JsonObject jo, String key) {
		JsonValue jv = null;
		
		// Returns null for a missing key; a key mapped to JSON null returns the NULL value, not
		// null.
		if (jo.containsKey(key)) {
		    jv = jo.get(key);
		}
		return jv;
	}
	
	/**
	 * get a list (of String) from a Json value 
	 * @param jo the Json file
	 * @param key the key to search for
	 * @return a List of string corresponding to all values which can be catch, or null is the value is not find
	 */
	public static List<String> getArrayToList(JsonObject jo, String key) {
		return getArrayToList(getValue(jo, key));
	}
	
	public static List<String> getList(final JsonObject jo, final String key, final boolean createIfNull) {
		final JsonArray array = getArray(jo, key);
		List<String> list = null;
		
		// array is only null when the key is absent; a present scalar is already wrapped in a
		// one-element array.
		if (array != null) list = getArrayToList(array);
		if (createIfNull && list == null) list = new ArrayList<String>();
			
		return list;
	}
	
	/**
	 * get a list (of String) from a Json value 
	 * @param value the Json value
	 * @return a List of string 
	 */
	public static List<String> getArrayToList(JsonValue value) {
		List<String> list = null;
		if (value != null) {
			// Any non-null value gives a list; a scalar becomes a single-element list.
			list = new ArrayList<String>();
			if (value.getValueType() == ValueType.ARRAY) {
				JsonArray values = (JsonArray) value;
				for (JsonValue element : values) {
					// Numbers keep their full text; other values go through getString, so "abc"
					// becomes abc and true stays true.
					if (element.getValueType() == ValueType.NUMBER) {
						list.add(element.toString());
					}else {
						list.add(getString(element));
					}
				}
			}else {
				list.add(getString(value));
			}
		}
		
		return list;
	}
	
	public static List<String> jsonArrayToList(JsonArray array) {
		return getArrayToList(array);
	}
	
	/**
	 * convert a list of string to a json array
	 * @param strings the string list
	 * @return the json array builder
	 */
	public static JsonArrayBuilder getJsonArray(Collection<String> strings) {
		JsonArrayBuilder jab = Json.createArrayBuilder();
		// Null elements in the collection make the builder throw.
		strings.forEach(jab::add);
		return jab;
	}

	public static JsonValue concatJsonValue(JsonValue first, JsonValue second) {
		JsonValue result = second != null ? second : first;

		// Only two objects or two arrays are merged; for any other pair, including mismatched
		// types, the second value wins and a null second value falls back to the first.
		if (second != null && first != null && first.getValueType() == second.getValueType()) {
			switch (first.getValueType()) {
				case OBJECT:
					result = concatJsonObjects((JsonObject) first, (JsonObject) second);
					break;
				case ARRAY:
					result = concatJsonArray((JsonArray) first, (JsonArray) second);
					break;
				default:
					break;
			}
		}

		return result;
	}
	
	/**
	 * concat all keys of two json objects into a final json object. Keys of the second object override
	 * (or are merged with) the keys of the first one
	 * @param first the first object
	 * @param second the second object
	 * @return the concatenated object
	 */
	public static JsonObject concatJsonObjects(JsonObject first, JsonObject second) {
		JsonObjectBuilder builder = Json.createObjectBuilder();

		for (Map.Entry<String, JsonValue> firstEntry : first.entrySet()) {
			builder.add(firstEntry.getKey(), firstEntry.getValue());
		}

		// A key present in both objects is merged recursively and added again, and the later add
		// replaces the copy taken from the first object.
		for (Map.Entry<String, JsonValue> secondEntry : second.entrySet()) {
			JsonValue value = secondEntry.getValue();
			JsonValue firstValue = first.get(secondEntry.getKey());

			if (firstValue != null) {
				value = concatJsonValue(firstValue, secondEntry.getValue());
			}
			builder.add(secondEntry.getKey(), value);
		}

		return builder.build();
	}
	
	/**
	 * test if two JSonArray are the same 
	 * tested are done on the value and its texts (for an object)
	 * @param template The template Array to tests
	 * @param compared the reference Array to test with
	 * @param options the tests options
	 * @return true if each element of template is found in compared
	 */
	private static boolean arrayAreSame(JsonArray template, JsonArray compared, JsonServicesOptions options) {
		boolean res = false;
		
		if (template.size() == compared.size()) {
			res = true;
			// A null options object means arrays are compared position by position.
			if (options != null && options.isIgnoreArrayOrder()) {
				for (JsonValue element : template) {
					// With ignored order each template element only has to appear somewhere in
					// compared, so [1,1] and [1,2] compare as the same because the sizes
					// match and 1 is found twice.
					res = valueIsInArray (element, compared, options);
					if (!res) {
						break;
					}
				}
			}else {
				int asize = template.size();
				
				for (int i = 0; i < asize; i++) {
					JsonValue element = template.get(i);
					res = valuesAreSame (element, compared.get(i), options);
					if (!res) {
						break;
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * test if two JsonObject are the same 
	 * tested are done on the value and its texts (for an object)
	 * @param template The template to tests
	 * @param compared the reference to test with
	 * @param options the tests options
	 * @return true if each entry of template has the same value in compared
	 */
	private static boolean objectAreSame(JsonObject template, JsonObject compared, JsonServicesOptions options) {
		boolean res = false;
		
		// Equal sizes plus every template key matching means both objects hold the same key set; a
		// key missing in compared gives a null value and so false.
		if (template.size() == compared.size()) {
			res = true;
			
			Iterator<Map.Entry<String, JsonValue>> it = template.entrySet().iterator();
			
			while(it.hasNext()) {
				Map.Entry<String, JsonValue> entry = it.next();
				String key = entry.getKey();
				JsonValue keyValue = entry.getValue();
				
				res = valuesAreSame (keyValue, compared.get(key), options);
				if (!res) {
					break;
				}
			}
		}

		return res;
	}
	
	/**
	 * test if two JSonValue are the same 
	 * tested are done on the value and its texts (for an object)
	 * @param template The value to test
	 * @param compared the compared value
	 * @return  true if the two values are the same
	 */
	public static boolean valuesAreSame(JsonValue template, JsonValue compared) {
		return valuesAreSame(template, compared, null);
	}
	
	
	/**
	 * test if two JSonValue are the same 
	 * tested are done on the value and its texts (for an object)
	 * @param template The value to test
	 * @param compared the compared value
	 * @param options the tests options
	 * @return  true if the two values are the same
	 */
	public static boolean valuesAreSame(JsonValue template, JsonValue compared, JsonServicesOptions options) {
		// A null template throws; a null compared value, or a different value type, gives false
		// without recursing.
		boolean res = compared != null && compared.getValueType() == template.getValueType();
		
		if (res) {
			switch (template.getValueType()) {
				case OBJECT:
					res = objectAreSame((JsonObject) template, (JsonObject) compared, options);
					break;
				case ARRAY:
					res = arrayAreSame((JsonArray) template, (JsonArray) compared, options);
					break;
				default:
						// Scalars, strings and null compare with equals. In an ODT context
						// "<NOT_EMPTY>" on either side matches any non-empty string text of the
						// other side, so ("<NOT_EMPTY>", "abc") is true but ("<NOT_EMPTY>", "") is
						// false.
						res = template.equals(compared)					
								// in ODT context <NOT_EMPTY> matches any non empty value
								|| (ContextHelper.isODTContext() && ("<NOT_EMPTY>".equals(getString(template)) && !getString(compared).isEmpty()
									|| "<NOT_EMPTY>".equals(getString(compared)) && !getString(template).isEmpty()));
				break;
			}
		}
		
		return res;
	}
	

	/*
	 * test if a value is contened in a json array
	 * by default the tests are done on the value and its texts (for an object)
	 * @param value The value to test
	 * @param array the json array to test with
	 * @return  true if the value is contened in the json array
	 */
	public static boolean valueIsInArray(JsonValue value, JsonArray array) {
		return valueIsInArray(value, array, null);
	}
	
	
	
	/*
	 * test if a value is contened in a json array, controll can varie from options
	 * @param value The value to test
	 * @param array the json array to test with
	 * @param options the tests options
	 * @return true if the value is contened in the json array
	 */ 
	public static boolean valueIsInArray( JsonValue value, JsonArray array, JsonServicesOptions options) {
		boolean res = false;
		
		for (JsonValue av : array) {
			res = valuesAreSame (av, value, options);
			if (res) {
				break;
			}
		}
		
		return res;
	}

	/**
	 * concantene two Json Array
	 * values of b already contained in a are not added again
	 * @param a the first array (the value will be the first in the new arry)
	 * @param b the second array 
	 * @return the concatenated array
	 */
	public static JsonArray concatJsonArray(JsonArray a, JsonArray b) {
		JsonArrayBuilder builder = Json.createArrayBuilder();

		for (JsonValue av : a) {
			builder.add(av);
		}

		for (JsonValue bv : b) {
			// Duplicate check is against a only, so repeated values inside b are all kept: [1] and
			// [2,2] give [1,2,2].
			if (!valueIsInArray(bv, a)) {
				builder.add(bv);
			}
		}

		return builder.build();
	}

	public static JsonObject convertOwnerObjToPropertiesObj(JsonObject ob) {

		final JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();

		for (final Map.Entry<String, JsonValue> entry : ob.entrySet()) {
			String key = entry.getKey();
			JsonValue value = entry.getValue();
			
			JsonValue converted = value;
			// Scalars other than the url entry are wrapped as {"value": x}; arrays, objects and
			// url are copied as they are.
			if (value.getValueType() != JsonValue.ValueType.ARRAY && value.getValueType() != JsonValue.ValueType.OBJECT && !"url".equals(key)) 
			{
				final JsonObjectBuilder  wrapper = Json.createObjectBuilder();
				wrapper.add("value", value);
				converted = wrapper.build();
			}

			jsonObjectBuilder.add(key, converted);
		}
		
		return jsonObjectBuilder.build();
	}

}
