/*
 * Describes a settings page by name, JSON content, version and folder, with a flag marking it as a
 * page.
 */
package com.lanvebex.basicServicesClasses.beans;

import jakarta.json.JsonObject;

import java.util.Arrays;
import java.util.List;

public class SettingsPage {
	private static final List<String> folderForPage = Arrays.asList("compareProfiles", "settings" ,"pageTemplates");
	
	String name;
	JsonObject content;
	String version;
	String folder;
	boolean isPage;
	Boolean authorized = null;
	
	boolean forceCreation = false;

	public boolean isForceCreation() {
		return forceCreation;
	}

	public void setForceCreation(boolean forceCreation) {
		this.forceCreation = forceCreation;
	}

	/**
	 * Computed on the first call and cached, so a later setFolder does not change it. It is true
	 * when the folder contains any listed name; for example "user/settings" gives true, and a null
	 * folder gives false.
	 */
	public Boolean getAuthorized() {
		if(authorized == null){
			authorized = false;
			for(String f : folderForPage){
				if(this.getFolder()!=null&&this.getFolder().contains(f)){
					authorized = true;
					break;
				}
			}
		}
		
		return authorized;
	}

	public SettingsPage(String name) {
		this.name = name;
		isPage = false;
	}
	
	public SettingsPage(String name, boolean isPage) {
		this(name);		
		this.isPage = isPage;
		// Page folders default to "settings", which makes getAuthorized true.
		if(isPage) {
			this.folder = "settings";
		}
	}
	
	public SettingsPage(String name, JsonObject content) {
		this(name);
		this.content = content;
	}

	/**
	 * Copies name, content, version, folder and isPage only, so authorized is worked out again on
	 * demand and forceCreation starts false.
	 */
	public SettingsPage(SettingsPage settingPage) {
		this.name = settingPage.name;
		this.content = settingPage.content;
		this.version = settingPage.version;
		this.folder = settingPage.folder;
		this.isPage = settingPage.isPage;
	}

	public JsonObject getContent() {
		return content;
	}

	public void setContent(JsonObject content) {
		this.content = content;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getName() {
		return name;
	}
	
	public boolean isPage() {
		return isPage;
	}

	public void setPage(boolean isPage) {
		this.isPage = isPage;
	}

}
