/*
 * Describes a modeler by its path and two permission flags, connect and change, both false unless
 * set.
 */
package com.lanvebex.basicServicesClasses.beans;

import com.lanvebex.basicServicesClasses.JsonServices;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

public class ModelerBean {
	String path;
	boolean connectAllowed = false;
	boolean changeAllowed = false;
	
	/**
	 * A JSON string gives only the path. Any other value is cast to an object that supplies
	 * "path", "connect" and "change", with a missing flag read as false.
	 */
	public ModelerBean(JsonValue jsonValue) {
		if(jsonValue.getValueType() == JsonValue.ValueType.STRING) {
			path = JsonServices.getString(jsonValue);
		}else{
			JsonObject jsonObject = (JsonObject) jsonValue;
			path = JsonServices.getString(jsonObject, "path");
			connectAllowed = jsonObject.getBoolean("connect", false);
			changeAllowed = jsonObject.getBoolean("change", false);
		}
	}
		
	public ModelerBean(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public boolean isConnectAllowed() {
		return connectAllowed;
	}
	public void setConnectAllowed(boolean connectAllowed) {
		this.connectAllowed = connectAllowed;
	}
	public boolean isChangeAllowed() {
		return changeAllowed;
	}
	public void setChangeAllowed(boolean changeAllowed) {
		this.changeAllowed = changeAllowed;
	}
}
