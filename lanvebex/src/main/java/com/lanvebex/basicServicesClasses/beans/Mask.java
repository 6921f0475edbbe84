package com.lanvebex.basicServicesClasses.beans;

/**
 * A mask page: a settings page with its revision ("" until set) and whether the OOTB mask replaced
 * it ("FALSE" until set).
 */
public class Mask extends SettingsPage {

	private String revision = "";
	private String OOTBReplaced = "FALSE";

	/**
	 * With only a name, the page is not a page and has no folder, so getAuthorized stays false
	 * until a folder is set.
	 */
	public Mask(String name) {
		super(name);
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getOOTBReplaced() {
		return OOTBReplaced;
	}

	public void setOOTBReplaced(String OOTBReplaced) {
		this.OOTBReplaced = OOTBReplaced;
	}
}
