/*
 * Holds one mask page: its category, type, element type, modification date, raw JSON content and a
 * set of origin names. The JSON is parsed into a MaskContent only on the first getMaskContent call
 * and then cached, and saveInitialsValues works on that cached object. Origins are kept as a set
 * and can be written to and read from one "@"-separated string.
 */
package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.ENONavUtils;

import jakarta.json.JsonObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MaskPage {
	
	private final String ORIGIN_SEPARATOR = "@";

	private MaskPagesImpl.MaskCategory maskCategory;
	private String type;
	private Date modified;
	private JsonObject content;
	private MaskContent maskContent;
	private Set<String> origins;
	private ENONavUtils.ElementType elementType;
	
	/**
	 * Starts in the DS category with no JSON content; getMaskContent then builds an empty
	 * MaskContent, since the converter skips a null object.
	 */
	protected MaskPage(String name){
		origins = new HashSet<String>();
		maskCategory =MaskPagesImpl.MaskCategory.DS;
		type = name;
	}
	
	public MaskPage (MaskPagesImpl.MaskCategory category,ENONavUtils.ElementType elementType, String typeMask, Date modified, JsonObject pageContentJsonObject){
		this.maskCategory = category;
		this.modified = modified;
		this.content = pageContentJsonObject;
		this.type = typeMask;
		this.setElementType(elementType);
		origins = new HashSet<String>();
	}
	
	/**
	 * Takes category, date, type and the origins set itself from the given page, so later origin
	 * changes show in both pages.
	 */
	public MaskPage (MaskPage emptyPage, JsonObject pageContentJsonObject){
		this.maskCategory = emptyPage.getMaskCategory();
		this.modified = emptyPage.getModified();
		this.content = pageContentJsonObject;
		this.type = emptyPage.getType();
		this.origins =  emptyPage.getOrigins();
	}
	
	public MaskPage(MaskPage maskPage) {
		this.maskCategory = maskPage.getMaskCategory();
		this.modified = maskPage.getModified();
		this.content = maskPage.getContent();
		this.type = maskPage.getType();
		this.origins =  maskPage.getOrigins();
		this.elementType = maskPage.getElementType();
	}

	public String getPageName(){
		return MaskUtils.getPageName(maskCategory, elementType,type);
	}
	
	public String getType() {
		return type;
	}

	public MaskPagesImpl.MaskCategory getMaskCategory() {
		return maskCategory;
	}

	/**
	 * Parses on the first call only; later calls return the same cached object, so edits made to
	 * it persist.
	 */
	public MaskContent getMaskContent() {
		if(maskContent == null)
			maskContent = MaskJsonConverter.getMaskElements(content);
		return maskContent;
	}

	public Date getModified() {
		return modified;
	}

	public JsonObject getContent() {
		return content;
	}

	public Set<String> getOrigins() {
		return origins;
	}
	
	public String getOriginsString() {
		return String.join(ORIGIN_SEPARATOR, origins);
	}
	
	/**
	 * Adds to the current origins rather than replacing them: "a@b" adds "a" and "b", and
	 * duplicates collapse in the set.
	 */
	public void setOrigins(String originsEncodeString) {
		for ( String s: originsEncodeString.split(ORIGIN_SEPARATOR))
			origins.add(s);
	}
	
	public void addOrigin(String origin) {
		origins.add(origin);
	}
	
	public void addOrigins(Set<String> origins) {
		this.origins.addAll(origins);
	}

	protected void saveInitialsValues(String elemType){
		MaskContent mc = getMaskContent();
		if(mc != null)
			mc.saveInitialsValues(elemType);
	}
	
	public ENONavUtils.ElementType getElementType() {
		return elementType;
	}
	
	public void setElementType(ENONavUtils.ElementType elementType) {
		this.elementType = elementType;
	}
}
