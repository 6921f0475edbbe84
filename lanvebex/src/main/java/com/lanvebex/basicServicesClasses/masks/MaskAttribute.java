/*
 * Holds the rules one mask applies to a single attribute: permission, mandatory flag, default and
 * authorized values, forbidden characters, placement, visibility, group and optional navigation
 * details. An attribute is built from a JSON object, from a compact "name,perm" string, from a
 * name, or as a copy, and masks are then layered by concatenateAttribute, which merges another
 * attribute's settings into this one field by field. Before a merge, createInitAttr can snapshot
 * the current values into a separate attribute kept as the initial state, and a JSON "init" entry
 * can supply that snapshot directly.
 */
package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.properties.models.NavigationDetails;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaskAttribute {

	/**
	 * Permission codes as written in mask data; NOT_DEFINED marks that no status was given, and
	 * merging treats it as unset.
	 */
	public enum Permission {
		READ_WRITE("RW"), READ_ONLY("RO"), WRITE_ONLY("WO"), NOT_DEFINED("NA");

		private final String permissionTxt;

		Permission(String statusText) {
			permissionTxt = statusText;
		}

		@Override
		public String toString() {
			return this.permissionTxt;
		}

		/**
		 * Matches the code case-insensitively, so "ro" and "RO" both give READ_ONLY; null or
		 * unknown text gives null rather than NOT_DEFINED.
		 */
		public static Permission fromString(String text) {
			if (text != null) {
				for (Permission perm : Permission.values()) {
					if (text.equalsIgnoreCase(perm.toString())) {
						return perm;
					}
				}
			}
			return null;
		}

	};

	private ENONavUtils.ElementType _maskType = null;

	private String _name = null;

	private Permission _permission = Permission.NOT_DEFINED;
	private Boolean _mandatory = null;
	private Boolean _applySortOnValue = null;
	private String _forbiddenChar = null;
	private String _defaultValue = null;
	private Integer _position = null;
	private String _after = null;
	/**
	 * Not read or written by concatenateAttribute, so it stays as set on this instance.
	 */
	private boolean _softAfter = false;
	private List<String> _authorizedValues = null;
	private Boolean _authorized_required = null;
	private Boolean _hidden = null;
	private boolean _removed = false;
	private MaskAttribute _initAttr = null;

	private NavigationDetails navigationDetails = null;
	
	private String groupName = "Default";
	private JsonObject group = null;
	

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public JsonObject getGroup() {
		return group;
	}

	public void setGroup(JsonObject group) {
		this.group = group;
	}

	private boolean display = true;

	public String getName() {
		return _name;
	}

	protected void setName(String name) {
		_name = name;
	}

	public Permission getPermission() {
		return _permission;
	}

	public void setPermission(Permission permission) {
		_permission = permission;
	}

	/**
	 * An attribute with no defined permission counts as readable but not writable.
	 */
	public boolean isReadable() {
		return _permission == Permission.READ_WRITE || _permission == Permission.READ_ONLY
				|| _permission == Permission.NOT_DEFINED;
	}

	public boolean isWritable() {
		return _permission == Permission.READ_WRITE || _permission == Permission.WRITE_ONLY;
	}

	public boolean isReadOnly() {
		return _permission == Permission.READ_ONLY;
	}

	public Integer getPosition() {
		return _position;
	}

	public void setPosition(Integer position) {
		_position = position;
	}


	public Boolean isMandatory() {
		return _mandatory;
	}

	public void setMandatory(Boolean mandatory) {
		_mandatory = mandatory;
	}

	public Boolean isApplySortOnValueON() {
		return _applySortOnValue;
	}

	public void setApplySortOnValue(Boolean _applySortOnValue) {
		this._applySortOnValue = _applySortOnValue;
	}

	public String getForbiddenChar() {
		return _forbiddenChar;
	}

	public void setForbiddenChar(String forbiddenChar) {
		_forbiddenChar = forbiddenChar;
	}

	public Boolean isAuthorized_required() {
		return _authorized_required;
	}

	public void setAuthorized_required(Boolean authorized_required) {
		_authorized_required = authorized_required;
	}

	public List<String> getAuthorizedValues() {
		return _authorizedValues;
	}

	public void setAuthorizedValues(List<String> authorizedValues) {
		_authorizedValues = authorizedValues;
	}

	public String getDefaultValue() {
		return _defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		_defaultValue = defaultValue;
	}

	public String getAfter() {
		return _after;
	}

	public void setAfter(String after) {
		_after = after;
	}

	public Boolean isHidden() {
		return _hidden;
	}

	public void setHidden(Boolean hidden) {
		_hidden = hidden;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isRemoved() {
		return _removed;
	}

	public void setRemoved(boolean removed) {
		_removed = removed;
	}

	public MaskAttribute getInitAttr() {
		return _initAttr;
	}

	// first = false -> last = true
	public void concatenateAttribute(MaskAttribute mask, boolean saveInitAttr, boolean override, boolean priority) {
		// Merges mask into this attribute field by field. With override false, a null or
		// NOT_DEFINED preferred value falls back to the other side; with override true, the
		// preferred value is taken even when unset. Example: this has defaultValue "A", mask has
		// none, priority true: override false keeps "A", override true sets null. The name,
		// softAfter, the group object and the initial snapshot are not touched.
		if (saveInitAttr) {
			createInitAttr(override);
		}
		// With priority true, values from mask (preferred) win; with priority false, this attribute's
		// own values win and mask only fills gaps.
		MaskAttribute fallback = priority ? this : mask;
		MaskAttribute preferred = priority ? mask : this;
		this._forbiddenChar = (!override && preferred.getForbiddenChar() == null) ? fallback._forbiddenChar
				: preferred.getForbiddenChar();
		this._defaultValue = (!override && preferred.getDefaultValue() == null) ? fallback._defaultValue
				: preferred.getDefaultValue();
		this._authorizedValues = (!override && preferred.getAuthorizedValues() == null) ? fallback._authorizedValues
				: preferred.getAuthorizedValues();
		this._after = (!override && preferred.getAfter() == null) ? fallback._after : preferred.getAfter();
		this._mandatory = (!override && preferred.isMandatory() == null) ? fallback._mandatory : preferred.isMandatory();
		this._applySortOnValue = (!override && preferred.isApplySortOnValueON() == null) ? fallback._applySortOnValue : preferred.isApplySortOnValueON();
		this._hidden = (!override && preferred.isHidden() == null) ? fallback._hidden : preferred.isHidden();
		this._authorized_required = (!override && preferred.isAuthorized_required() == null) ? fallback._authorized_required
				: preferred.isAuthorized_required();
		// Removed and display combine with OR: the result is removed if either side is removed,
		// and it stays displayed if either side is displayed.
		this._removed = preferred.isRemoved() || fallback._removed;
		this._permission = (!override && preferred.getPermission() == Permission.NOT_DEFINED) ? fallback._permission : preferred.getPermission();
		this._position = (!override && preferred.getPosition() == null) ? fallback._position : preferred.getPosition();
		this.display = preferred.isDisplay() || fallback.isDisplay();
		this._maskType = (!override && preferred.getMaskType() == null) ? fallback._maskType : preferred.getMaskType();
		this.navigationDetails = (!override && preferred.getNavigationDetails() == null) ? fallback.navigationDetails : preferred.getNavigationDetails();
	
		
		// The preferred group name wins unless it is null or "Default" in any letter case; in that
		// case the fallback's group name is kept.
		this.groupName = preferred.getGroupName()==null || preferred.getGroupName().equalsIgnoreCase("Default") ? fallback.getGroupName() : preferred.getGroupName();
		
	}

	/**
	 * Defaults priority to true, so mask's values win over this attribute's.
	 */
	public void concatenateAttribute(MaskAttribute mask, boolean saveInitAttr, boolean override) {
		concatenateAttribute(mask, saveInitAttr, override, true);
	}

	protected void saveInitialsValues() {
		createInitAttr(false);
	}

	/**
	 * The snapshot starts blank and merges this attribute in with priority, so it takes this
	 * attribute's merged fields but not its name; its display flag ends true because the blank's
	 * default is true.
	 */
	public void createInitAttr(boolean override) {
		MaskAttribute initAttr = new MaskAttribute();
		initAttr.concatenateAttribute(this, false, override);
		_initAttr = initAttr;
	}

	/**
	 * Private; creates the blank target that createInitAttr merges into.
	 */
	private MaskAttribute() {
	}

	/**
	 * Copies the name first, then every merged field with override true, so unset values are
	 * copied as unset rather than filled.
	 */
	protected MaskAttribute(MaskAttribute mask) {
		_name = mask.getName();
		concatenateAttribute(mask, false, true);
	}

	protected MaskAttribute(String name, boolean mandatory) {
		_name = name;
		_mandatory = mandatory;
	}

	protected MaskAttribute(JsonObject attributeJSON) {
		this(null, attributeJSON);
	}

	/**
	 * Reads only the keys that are present; baseName is used unless the JSON carries its own
	 * "name". Boolean and integer keys must hold matching JSON types, or the getters throw.
	 */
	protected MaskAttribute(String baseName, JsonObject attributeJSON) {
		if (baseName != null) {
			_name = baseName;
		}
		if (attributeJSON != null) {
			if ( attributeJSON.containsKey("name"))
				_name = attributeJSON.getString("name");
			if ( attributeJSON.containsKey("forbiddenChar"))
				setForbiddenChar(attributeJSON.getString("forbiddenChar"));
			if ( attributeJSON.containsKey("defaultValue"))
				setDefaultValue(attributeJSON.getString("defaultValue"));
			if ( attributeJSON.containsKey("authorizedValues"))
				setAuthorizedValues(JsonServices.getArrayToList(attributeJSON.getJsonArray("authorizedValues")));
			if ( attributeJSON.containsKey("status")) {
				// Status is upper-cased before matching; an unknown code leaves the permission at
				// NOT_DEFINED.
				Permission status = Permission.fromString(attributeJSON.getString("status").toUpperCase());
				if (status != null) {
					_permission = status;
				}
			}
			if (attributeJSON.containsKey("mandatory"))
				_mandatory = attributeJSON.getBoolean("mandatory");
			if (attributeJSON.containsKey("applysort"))
				_applySortOnValue = attributeJSON.getBoolean("applysort");
			if (attributeJSON.containsKey("authorized_required"))
				_authorized_required = attributeJSON.getBoolean("authorized_required");
			if ( attributeJSON.containsKey("position"))
				_position = attributeJSON.getInt("position");
			if ( attributeJSON.containsKey("remove"))
				_removed = attributeJSON.getBoolean("remove");
			if ( attributeJSON.containsKey("after"))
				_after = attributeJSON.getString("after");
			if ( attributeJSON.containsKey("hidden"))
				_hidden = attributeJSON.getBoolean("hidden");
			// An "init" object becomes the initial-state snapshot directly, instead of one derived
			// by createInitAttr.
			if ( attributeJSON.containsKey("init"))
				_initAttr = new MaskAttribute(attributeJSON.getJsonObject("init"));
			// Navigation details are built only when "relation" holds a string. An explicit "type"
			// is appended to the "type" rule list, which is created if the rules lack one; for
			// example, type "Part" with rules {"type":["Doc"]} gives type rules Doc then Part.
			if ( attributeJSON.containsKey("relation")) {
				String typeRead = attributeJSON.getString("type", null);
				String relationRead = attributeJSON.getString("relation", null);
				JsonObject rulesValue =  JsonServices.getJsonObject( attributeJSON, "rules");
				Map<String, List<String>> rules = new HashMap<String, List<String>>();
				if ( rulesValue!=null) {
					rulesValue.forEach( (key, value) -> rules.put(key, JsonServices.getArrayToList(value)));
				}
				if ( typeRead!=null) {
					List<String> types =rules.get(    "type"   );
					if ( types ==null) {
						types = new ArrayList<String>() ;
						rules.put("type",  types);
					}
					types.add( typeRead );
				}
				
				// Direction defaults to true when "from" is absent; the multivaluated flag is
				// honoured only in an ODT context and is false otherwise.
				boolean fromRead = attributeJSON.getBoolean( "from", true);
				boolean multi = ContextHelper.isODTContext() ? attributeJSON.getBoolean( "multivaluated", false) : false;
				
				if ( relationRead!=null) {
					navigationDetails =  new NavigationDetails( _name, fromRead, relationRead, typeRead, multi, rules);
				}
			}
			if ( attributeJSON.containsKey("group"))
				groupName = attributeJSON.getString("group");
			


		}
	}

	/**
	 * Parses the compact form "name[,permission]", where a trailing "*" on the name marks it
	 * mandatory. Example: "Title*,ro" gives name Title, READ_ONLY and mandatory true, while
	 * "Title,xx" keeps NOT_DEFINED. Text after a second comma is ignored.
	 */
	protected MaskAttribute(String maskElement) {
		if (maskElement != null) {
			String[] maskAttrParsing = maskElement.split(",");
			_name = maskAttrParsing[0];
			if (maskAttrParsing.length > 1) {
				Permission permission = Permission.fromString(maskAttrParsing[1]);
				if (permission != null) {
					_permission = permission;
				}
			}
			if (_name != null && !_name.isEmpty() && _name.charAt(_name.length() - 1) == '*') {
				_name = _name.substring(0, _name.length() - 1);
				_mandatory = true;
			}
		}
	}

	public ENONavUtils.ElementType getMaskType() {
		return _maskType;
	}

	public void setMaskType(ENONavUtils.ElementType _maskType) {
		this._maskType = _maskType;
	}

	public boolean isSoftAfter() {
		return _softAfter;
	}

	public void setSoftAfter(boolean softAfter) {
		_softAfter = softAfter;
	}

	public NavigationDetails getNavigationDetails() {
		return navigationDetails;
	}

	public void setNavigationDetails(NavigationDetails navigationDetails) {
		this.navigationDetails = navigationDetails;
	}

	/**
	 * Two attributes are equal when their names are equal; every other field is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if ( obj!=null && obj instanceof MaskAttribute) {
			equal = this.getName().equals( ((MaskAttribute) obj).getName() );
		}
		return equal;
	}



}
