package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.PCSServices;
import com.lanvebex.basicServicesClasses.beans.AttributeElementProperties;
import com.lanvebex.collaborative.XSDClassFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converter for json mask
 */
public class MaskJsonConverter extends XSDClassFactory
{
    /**
     * CONCATENATION, DSCompilation and LastCompilation are all compared by identity; only
     * LastCompilation strips options, edit hints (position, remove, after) and removed attributes,
     * and only it adds the "init" snapshot.
     */
    public enum CompileState {CONCATENATION , DSCompilation, LastCompilation}

    protected static final String DETAILS_NAME = "details";   

    /**
     * convert json object (element part of json) to MaskElements
     * @param jsonObjectMask Json Object with element of mask (element := attributes, [header, views etc...])
     * @return element part as MaskElements
     */
    public static MaskContent getMaskElements(JsonObject jsonObjectMask) 
    {
    	PCSServices.startMeasure(null, "create mask from json");
    	String key;
    	JsonValue jsonValue;
    	Map<String, MaskElementBase> maskElements = new HashMap<>();
    	MaskOptions maskOptions = null;
    	
    	// A null mask yields an empty MaskContent with no options rather than null, so
    	// MaskPage.getMaskContent never caches null for a page without content.
    	if (jsonObjectMask != null)
    	for (Map.Entry<String, JsonValue> e : jsonObjectMask.entrySet())
        {    		
        	key = e.getKey();
        	jsonValue = e.getValue();
        	// Non-object members such as strings, numbers or arrays at the top level are ignored
        	// silently, so they never become mask elements.
        	if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT)
        	{
        		// "options" is read as the mask-level options and is not stored as an element;
        		// "details" gets its own reader because its attributes are a keyed object, not an
        		// array.
        		if (key.equals("options"))
        			maskOptions = getMaskOption((JsonObject)jsonValue);
        		else if (key.equals(DETAILS_NAME))
        			maskElements.put(key, getMaskDetails((JsonObject)jsonValue));
        		else
        			maskElements.put(key, getMaskElement(key, (JsonObject) jsonValue));
        	}
        }        
    	MaskContent content = new MaskContent(maskElements);
    	content.setMaskOptions(maskOptions);
    	PCSServices.stopMeasure(null, "create mask from json");
        return content;        
    }


   
    public static JsonObjectBuilder getMaskElements(MaskContent maskContent, CompileState compState)
    {
        return getMaskElements(maskContent, compState, null, null, null, false);
    }

    public static JsonObjectBuilder getMaskElements(MaskContent maskContent, CompileState compState, Map<String, AttributeElementProperties> elementsProperties)
    {
        return getMaskElements(maskContent, compState, null, elementsProperties, null, false);
    }

    /**
     * convert maskElements (Header, Routing view etc...) to json object
     * <br><br>
     * Note that when there's no details in the maskPage and createEmptyDetails is true, we set an empty details: "details":{"attributes":{}}
     * @param maskContent Content of the Mask
     * @param compState state of compilation
     * @param filters list of element type to use in the conversion, set a filter on list of element like Routing view. 
     * Set null if you want to use all MaskElements available in mask
     * @param elementsProperties attributes properties : key=attribute name
     * @param forceEmptyAttribute list of names of elements which have to be exported even if they are not in the maskContent
     * @param createEmptyDetails true to force to export an empty details if not already defined in maskContent
     * @return json object builder which will contain all element format Json
     */
    public static JsonObjectBuilder getMaskElements(MaskContent maskContent, CompileState compState, List<String> filters,
                                                    Map<String, AttributeElementProperties> elementsProperties,
                                                    List<String> forceEmptyAttribute, boolean createEmptyDetails)
    {
    	PCSServices.startMeasure(null, "create json from mask");
    	Set<Map.Entry<String, MaskElementBase>> entries = maskContent.getMaskElements().entrySet();
        JsonObjectBuilder maskElements = Json.createObjectBuilder();
        String key;
        MaskElementBase val;
        JsonObjectBuilder detailsItem = null;
        // Options are written only before the last compilation, so the final compiled JSON carries
        // no merge hints.
        if  (compState != CompileState.LastCompilation )
        {
        	MaskOptions maskOptions = maskContent.getMaskOptions();
        	if (maskOptions != null)
        		maskElements.add("options", getMaskOption(maskOptions));
        }
        
        // emptyDetails starts true when no empty details were asked for, so the synthetic details
        // are added only when createEmptyDetails is true and no MaskDetails value is among the
        // entries.
        boolean emptyDetails = !createEmptyDetails;
        for(Map.Entry<String, MaskElementBase> e : entries)
        {
        	key = e.getKey();
            val = e.getValue();
            // This check comes before the null test and the filter, so a MaskDetails that is
            // filtered out still suppresses the synthetic empty details.
            emptyDetails = emptyDetails || val instanceof MaskDetails;
            if (val != null && (filters == null || filters.contains(key)))
            {
                JsonObjectBuilder job = getMaskElement(val, compState, elementsProperties);
                // Details are held back and added after the loop, so "details" is written once,
                // after every other element, including forced ones.
                if(val instanceof MaskDetails)
                    detailsItem = job;
                else 
                	maskElements.add(key, job);           
            }
        }
        
		if (forceEmptyAttribute != null)
        {					 
			forceEmptyAttribute.forEach(elt -> {
				
				// Forced elements are written with an empty attribute list only when the content
				// has no entry of that name, not even a filtered-out or null one.
				if (!maskContent.getMaskElements().containsKey(elt))
					maskElements.add(elt, getMaskElement(new MaskElement(elt), compState, elementsProperties ));
			});
		}
        // Example: createEmptyDetails true and no details entry gives "details":{"attributes":{}},
        // plus nothing else, because a new MaskDetails has no options.
        if (!emptyDetails)
        	detailsItem = getMaskDetails(new MaskDetails(), compState, elementsProperties);
        if(detailsItem != null)
        	maskElements.add(DETAILS_NAME, detailsItem);            
        PCSServices.stopMeasure(null, "create json from mask");
        return maskElements;
    }
    
    /**
     * Returns null for any other subtype of MaskElementBase; the JSON builder add then fails for
     * that key.
     */
    private static JsonObjectBuilder getMaskElement(MaskElementBase maskElement, CompileState compState, Map<String, AttributeElementProperties> elementsProperties)
    {
        JsonObjectBuilder jsonMaskElement = null;
        if (maskElement instanceof MaskElement)
        	jsonMaskElement = getMaskElement((MaskElement)maskElement, compState, elementsProperties);
        else if (maskElement instanceof MaskDetails)
        	jsonMaskElement = getMaskDetails((MaskDetails)maskElement, compState, elementsProperties);
        return jsonMaskElement;
    }
    
    private static JsonObjectBuilder getMaskElement(MaskElement maskElement, CompileState compState, Map<String, AttributeElementProperties> elementsProperties)
    {
        JsonObjectBuilder jsonElement  = Json.createObjectBuilder();
        JsonArrayBuilder attributes = Json.createArrayBuilder();
        JsonObjectBuilder job;
        for(MaskAttribute attribute : maskElement.getAttributes())
        {
        	// Properties are looked up by attribute name here but by map key inside details; the
        	// two can differ.
        	job = getAttribute(attribute, compState, elementsProperties != null ? elementsProperties.get(attribute.getName()) : null);
            if (job != null)
                attributes.add(job);
        }
        jsonElement.add("attributes", attributes);
        // The "attributes" array is always written, even when empty or when every attribute was
        // dropped as removed.
        if (compState != CompileState.LastCompilation && maskElement.getMaskOptions() != null)
    		jsonElement.add("options", getMaskOption(maskElement.getMaskOptions()));    	        	
        return jsonElement;
    }
    
    protected static JsonObjectBuilder getAttribute(MaskAttribute ma, CompileState compState, AttributeElementProperties elementProperties)
    {
    	return getAttribute(ma, compState, false, elementProperties);
    }
    
    
    /**
     * program is like there's 2 levels of attributes
     * the first one is with header, view, etc name to attributes,, then details of the page to attributes
     * the second one is only attributes
     * 
     * note that if the attribute is flagged as removed, and we're in last compilation mode, nothing will be added
     * @param ma attribute to convert
     * @param inDetails true if we're converting attributes as details
     * @return the json attribute, or null if nothing was added
     */
    protected static JsonObjectBuilder getAttribute(MaskAttribute ma, CompileState compState, boolean inDetails, AttributeElementProperties elementProperties)
    {
    	// A removed attribute vanishes from the last compilation; earlier states keep it with
    	// "remove" so later layers can merge it.
    	if (compState == CompileState.LastCompilation && ma.isRemoved())
    		return null;
    	// empty stays true until some helper reports that it wrote a value; an attribute that
    	// writes nothing is returned as null and left out by callers.
    	boolean empty = true;
        JsonObjectBuilder job = Json.createObjectBuilder();
        
		// Element attributes carry identity and placement (name, status, position, after); details
		// attributes carry value rules. The two field sets never mix.
		if (!inDetails)
		{
			empty &= !addString(job, "name", ma.getName(), false);
			
			MaskAttribute.Permission status = ma.getPermission();
			if (status != null && status != MaskAttribute.Permission.NOT_DEFINED)
				empty &= !addString(job, "status", status.toString(), false);
				
			if (compState != CompileState.LastCompilation)
			{
				empty &= !addInt(job, "position", ma.getPosition(), false);
				empty &= !addBoolean(job, "remove", ma.isRemoved(), false, false);
				empty &= !addString(job, "after", ma.getAfter(), false);
			}
		}
		else
		{
			empty &= !addBoolean(job, "applysort", ma.isApplySortOnValueON(), true, false);
			// The fourth argument is passed as true only in CONCATENATION, so "mandatory" is then
			// handled differently from the other compile states.
			empty &= !addBoolean(job, "mandatory", ma.isMandatory(), compState == CompileState.CONCATENATION, false);
			empty &= !addString(job, "forbiddenChar", ma.getForbiddenChar(), false);
			empty &= !addString(job, "defaultValue", ma.getDefaultValue(), false);	
			empty &= !addBoolean(job, "authorized_required", ma.isAuthorized_required(), false, false);
			empty &= !addJsonArray(job, "authorizedValues", getJsonArray(ma.getAuthorizedValues()), false);
			empty &= !addBoolean(job, "remove", ma.isRemoved(), false, false);
		}
		
		if (elementProperties != null)
		{
			Map<String, String> properties = elementProperties.getProperties();
			if (properties != null)
			for (Map.Entry<String, String> e : properties.entrySet())
				empty &= !addString(job, e.getKey(), e.getValue(), false);
		}
		// The init attribute is converted with no element properties. If it converts to nothing,
		// an empty "init":{} is still written, so the parent is never treated as empty once it has
		// an init attribute.
		if (compState == CompileState.LastCompilation && ma.getInitAttr() != null)
		{
			JsonObjectBuilder initJson = getAttribute(ma.getInitAttr(), CompileState.LastCompilation, inDetails, null);
			if (initJson == null)
				initJson = Json.createObjectBuilder();			
			empty &= !addJsonObject(job, "init", initJson, false);
		}
		
		if (empty)
			job = null;
        return job;
    }

    /**
     * conversion from json to a element Mask (json more complex than MaskElemnt)
     * <br>
     * reads the attributes and the options of the element
     * @param elementName name of the element
     * @param jsonObjectMask json of the element
     * @return the mask element
     */
    private static MaskElement getMaskElement(String elementName, JsonObject jsonObjectMask)
    {
        MaskElement maskElement = new MaskElement(elementName);
        JsonArray jsonArrayAttr = getJsonArray(jsonObjectMask, "attributes");
        JsonObject jsonObjectOption = null;
        if (jsonArrayAttr != null)
        	 for (JsonValue item : jsonArrayAttr)
        	{
        		// Non-object array items are skipped.
        		if (item.getValueType() == JsonValue.ValueType.OBJECT)
        			maskElement.addAttributes((JsonObject)item);
        	}
        jsonObjectOption = getJsonObject(jsonObjectMask, "options");
        if (jsonObjectOption != null)
        	maskElement.setMaskOptions(getMaskOption(jsonObjectOption));
        
        return maskElement;
	}


	private static MaskOptions getMaskOption(JsonObject jsonObjectMaskOption) {
		MaskOptions options = new MaskOptions();
	    String mergeOption = getString(jsonObjectMaskOption, "mergeOption");
	    if (mergeOption != null)
	    	options.setMergeOption(MaskOptions.MergeOption.fromString(mergeOption));
		return options;
	}
	
	private static JsonObjectBuilder getMaskOption(MaskOptions maskOption) {
		JsonObjectBuilder jsonObjectMaskOption = Json.createObjectBuilder();
	    // Options read without "mergeOption" have a null option here and are written empty.
	    if (maskOption.getMergeOption() != null)
	    	jsonObjectMaskOption.add("mergeOption", maskOption.getMergeOption().toString());
		return jsonObjectMaskOption;
	}

    private static JsonObjectBuilder getMaskDetails(MaskDetails maskDetails, CompileState compState, Map<String, AttributeElementProperties> elementsProperties)
    {
        	JsonObjectBuilder jsonDetails = Json.createObjectBuilder();
    		Map<String, MaskAttribute> attributes =  maskDetails.getAttributes();
            JsonObjectBuilder attributesJson=Json.createObjectBuilder();
        	if (attributes != null)
        	{
	        	for(Map.Entry<String, MaskAttribute> elt : attributes.entrySet())
				{
	        		MaskAttribute value = elt.getValue();
	        		String key = elt.getKey();
	        		JsonObjectBuilder job = getAttribute(value, compState, true, elementsProperties != null ? elementsProperties.get(key) : null);
	            	if (job != null)
	                    attributesJson.add(key, job);
				}
        	}
        	jsonDetails.add("attributes", attributesJson);       
        	if (compState != CompileState.LastCompilation && maskDetails.getMaskOptions() != null)
        		jsonDetails.add("options", getMaskOption(maskDetails.getMaskOptions()));    	        	
    	return jsonDetails;
    }
    
    // ************************************************************************
    // methods for converting json to mask attribute
    // ************************************************************************  
    private static MaskDetails getMaskDetails(JsonObject jsonObjectMask)
    {
    	// attributes stays null, not empty, when "attributes" is missing, so the value that is set
    	// can be null.
    	Map<String, MaskAttribute> attributes =  null;
    	MaskOptions maskOptions  = null;
    	MaskDetails maskdetail = null;
        JsonObject jsonObjectAttr = getJsonObject(jsonObjectMask, "attributes");
        if (jsonObjectAttr != null)
        {
        	  Set<Map.Entry<String,JsonValue>> setAttrElements = jsonObjectAttr.entrySet(); 
        
	          attributes =  new HashMap<>();
	          for (Map.Entry<String,JsonValue> elt : setAttrElements)
	          {
	        	  // Each attribute value is cast to JsonObject; a non-object value throws
	        	  // ClassCastException here.
	        	  attributes.put(elt.getKey(),new MaskAttribute(elt.getKey(), (JsonObject) elt.getValue()));
	          }         
        }
        JsonObject jsonObjectOption = getJsonObject(jsonObjectMask, "options");
        if (jsonObjectOption != null)
        	maskOptions = getMaskOption(jsonObjectOption);
        // Details with neither attributes nor options yield null instead of an empty MaskDetails.
        if (attributes !=null || maskOptions !=null)
        {
	    	maskdetail = new MaskDetails();
	    	maskdetail.setAttributes(attributes);
	    	maskdetail.setMaskOptions(maskOptions);
        }
        return maskdetail;
    }
    
}
