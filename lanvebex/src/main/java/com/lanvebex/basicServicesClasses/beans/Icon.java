/*
 * Describes an icon by type, optional subtype and small and large image names, and builds their
 * full type label and URLs.
 */
package com.lanvebex.basicServicesClasses.beans;

public class Icon {
	String type;
	String subType;
	String fullType;
	String tempType;
	String large;

	String small;

	public Icon(String type) {
		setType(type);
	}

	/**
	 * Computed once and kept in fullType, and setTempType clears it. For type "Part" with subType
	 * "Std" the result is "Part[Std]"; a tempType "X" replaces the type, giving "X[Std]".
	 */
	public String getFullType() {
		this.fullType = this.fullType != null ? this.fullType : ((this.tempType != null ? this.tempType : this.type) + (this.subType != null ? "[" + this.subType + "]" : ""));
		return this.fullType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subtype) {
		this.subType = subtype;
	}

	public String getLarge() {
		return large;
	}

	public void setLarge(String large) {
		this.large = large;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getTempType() {
		return tempType;
	}

	public void setTempType(String tempType) {
		this.tempType = tempType;
		this.fullType = null;
	}

	public void setFullType(String fullType) {
		this.fullType = fullType;
	}

	public String getSmallUrl(String urlPrefix) {
		return this.getUrl(urlPrefix, this.getSmall());
	}

	public String getLargeUrl(String urlPrefix) {
		return this.getUrl(urlPrefix, this.getLarge());
	}

	/**
	 * Null or empty gives null. The prefix is skipped for values starting with "http"; ".png" is
	 * appended when the last path segment has no dot, e.g. "icons/a" gives "icons/a.png".
	 */
	private String getUrl(String urlPrefix, String url) {
		String ret = null;
		if(url!=null && !url.isEmpty()) {
			if(urlPrefix != null && !url.startsWith("http")) {
				url = urlPrefix + url;
			}
			// With no slash, lastIndexOf gives -1, so the whole string is checked; "a.b/icon"
			// still gets ".png" because only "icon" is examined.
			if(!url.substring(url.lastIndexOf('/') + 1).contains(".")) {
				ret = url + ".png";
			}else {
				ret = url;
			}
		}
		return ret;
	}
}
