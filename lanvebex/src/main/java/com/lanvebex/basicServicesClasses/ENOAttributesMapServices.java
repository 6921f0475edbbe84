/*
 * Declares an attribute lookup by physical id and attribute names whose body always returns null.
 */
package com.lanvebex.basicServicesClasses;

import jakarta.json.JsonObject;

import java.util.List;

import matrix.db.Context;

public class ENOAttributesMapServices {
    public JsonObject getIndexedAttributes(Context context, String physicalId, List<String> lstAttributeNames) {
        return null;
    }
}
