/*
 * Builds the list of attributes that a mask describes for one or more types and one action,
 * reading JSON mask definitions from either settings pages or mask files, depending on the mask
 * options. Each addDescription call resolves an action entry, falling back from role-derived keys
 * to ancestor types and finally to a default mask. It then merges that entry's attributes and
 * details into state shared across calls: the ordered _attributes list, the by-name _mapAttributes
 * index, the _groups table and the _typeUsed record. A later call therefore merges an attribute it
 * has already seen instead of adding it twice, and callers read the result through getAttribute,
 * getAttributes and the list getters.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.MaskedType;
import com.lanvebex.basicServicesClasses.beans.PCSObject;
import com.lanvebex.basicServicesClasses.masks.MaskAttribute;
import com.lanvebex.basicServicesClasses.masks.MaskConstant;
import com.lanvebex.basicServicesClasses.masks.MaskPagesServices;
import com.lanvebex.properties.models.ExceptionBase;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class ENOMaskDefinition
{
  /**
   * Selects where addDescriptionJson reads the type's mask: FILES goes through
   * ENOMaskUtils.getMaskPageObject with an ancestor fallback, PAGES goes through MaskPagesServices
   * with no ancestor walk.
   */
  private enum JSON_SOURCE {
    FILES, PAGES
  };

  private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices");

  private static final String PCS_MASK_COMPUTATION        = "MaskComputation";
  private static final String PCS_MASK_COMPUTE_MASKS      = "Mask compute Attributes";

  /**
   * getMaskAuthorizedSections returns these constant names as strings, so renaming a constant
   * changes the section names it returns.
   */
  private  enum MASK_SECTIONS {NewBranch, Revise, Duplicate, Write, Create, details, groups, indexmode_write, indexmode_groups}
  private  enum MASK_INTERNAL_SECTIONS {revision}
  private  enum ROLE_BASED_MASK_SECTIONS{Write}

  public static final String actionWrite = "Write";

  /**
   * Mask attribute that also carries the owning type, set by addDescriptionJson, and a used flag
   * that getAttribute(key, true) checks; it is an inner class with private constructors, so only
   * an ENOMaskDefinition creates instances.
   */
  public class Attribute extends MaskAttribute {
    private boolean _used = false;
    private String  _owner = null;
    private String  _fullName = null;

    private Attribute(String name, JsonObject object) {
      super(name, object);
    }

    private Attribute(JsonObject object) {
      super(object);
    }
    private Attribute(String name) {
      super(name);
    }

    @Override
    protected void setName(String name) {
      super.setName(name);
    };

    private Attribute(String name, boolean mandatory) {
      super(name, mandatory);
    }

    public String getFullName() {
      // Computed once and then cached: with owner "T" and name "a" it becomes "T.a". With no owner
      // it caches "", and because "" is not null a later setOwner does not change it, so the owner
      // must be set before the first call.
      _fullName = _fullName != null ? _fullName : (_owner != null ? (_owner + "." + getName()) : "");
      return _fullName;
    }

    public boolean isUsed() {
      return _used;
    }

    public void setUsed(boolean used) {
      this._used = used;
    }

    public String getOwner() {
      return _owner;
    }

    public void setOwner(String owner) {
      this._owner = owner;
    }

  }

  /**
   * _attributes keeps insertion order and is what callers see; _mapAttributes indexes the same
   * objects by name across every addDescription call, so a name met again is merged into the first
   * object rather than listed twice.
   */
  private List<Attribute>           _attributes     = new ArrayList<>();
  private HashMap<String, Attribute> _mapAttributes = new HashMap<>();
  /**
   * Group definitions keyed by group name, collected from every mask read; a later mask with the
   * same key replaces the earlier object.
   */
  private HashMap<String, JsonObject> _groups        = new HashMap<>();
  /**
   * Each addDescriptionJson run that reaches mask selection sets this to false, and to true only
   * when it falls back to the default mask, so isDefault reflects the last such call.
   */
  private boolean		    _bDefault        = true;
  /**
   * Maps a requested type, and for interfaces also the ancestor that supplied the mask, to the
   * MaskedType built from the mask actually applied.
   */
  private Map<String, MaskedType> _typeUsed      = new HashMap<>();
  /**
   * When true, addDescription adds nothing, because both next-generation branches are skipped.
   */
  private boolean            _forceOldGen     = false;

  public ENOMaskDefinition(Context ctx) {
  }

  public void forceOldGen(boolean force) {
    _forceOldGen = force;
  }

  public void prepareMasks(Context ctx, List<String> types, ENONavUtils.ElementType elementType) {
    ENONavUtils.getAllParents(ctx, types, elementType);
  }

  public void addDescription(Context ctx, String typename, String actionName, boolean withinheritance) {
    addDescription(ctx,  typename, actionName, null, withinheritance);
  }

  public void addDescription(Context ctx, String typename, String actionName, UObjectWithSelect select, boolean withinheritance) {
    addDescription(ctx,  typename, actionName, select, withinheritance, null);
  }

  public void addDescription(Context ctx, String typename, String actionName, UObjectWithSelect select, boolean withinheritance, String concatOption) {
    addDescription(ctx,  typename, actionName, select, withinheritance, concatOption, new ENOMaskOptions(withinheritance));
  }

  /**
   * Derives the element type from the arguments and overrides any type already in options:
   * inheritance gives INTERFACE, otherwise a relationship select gives RELATIONSHIP, otherwise
   * BUSINESSOBJECT. The modeler becomes IRPC only when select reports it.
   */
  public void addDescription(Context ctx, String typename, String actionName, UObjectWithSelect select, boolean withinheritance, String concatOption, ENOMaskOptions options) {

  	ENONavUtils.ElementType elementType = ENONavUtils.ElementType.BUSINESSOBJECT;
  	if(withinheritance) elementType = ENONavUtils.ElementType.INTERFACE;
  	else if (select != null && select.isRelationship()) elementType = ENONavUtils.ElementType.RELATIONSHIP;

  	options.setElementType(elementType);
  	MaskConstant.ObjectTypeModeler modeler = MaskConstant.ObjectTypeModeler.ER;
  	if (select != null && select.isIRPC(ctx)) modeler = MaskConstant.ObjectTypeModeler.IRPC;
  	options.setModeler(modeler);
  	addDescription(ctx, typename, actionName, concatOption, options);
  }

  public void addDescription(Context ctx, String typename, String actionName, String concatOption, ENOMaskOptions options) {
      // Page mode is checked first, so a "page" setting wins. When neither mode is active, or
      // _forceOldGen is set, the call leaves all state unchanged.
      if (ENOMaskUtils.isPageNextGenMaskActive(ctx) && !_forceOldGen) {
        addDescriptionPage(ctx, typename, actionName, concatOption, options);
      } else if (ENOMaskUtils.isNextGenMaskActive(ctx) && !_forceOldGen) {
        addDescriptionJson(ctx, typename, actionName, concatOption, options);
      }
  }

  // Resolves an action entry; a string value refers to another action, followed until an object is found or a cycle is hit
  private JsonObject getAttributeMaskFromResouce(JsonObject masks, String actionName, Collection<String> actionsProcessed) {
    JsonObject maskActionAttr = null;
    JsonValue maskAction = masks.getOrDefault(actionName, null);
    if(maskAction != null) {
      if(maskAction.getValueType() == JsonValue.ValueType.STRING) {
        String refaction = JsonServices.getString(maskAction);
        // The list is created on the first string hop and holds the action names already followed.
        // With "A" -> "B" and "B" -> "A", resolving "A" records A, follows to B, finds A already
        // recorded and returns null. Values that are neither a string nor an object also yield
        // null.
        if(actionsProcessed == null) {
          actionsProcessed = new ArrayList<String>();
        }else if(actionsProcessed.contains(refaction)) {
          maskActionAttr = null;
          return maskActionAttr;
        }
        actionsProcessed.add(actionName);
        maskActionAttr = getAttributeMaskFromResouce(masks, JsonServices.getString(maskAction), actionsProcessed);
      }
      else if(maskAction.getValueType() == JsonValue.ValueType.OBJECT) maskActionAttr = (JsonObject)maskAction;
    }
    return maskActionAttr;
  }

  /**
   * Tries the keys in the given order and returns the first one that resolves to an object, so the
   * more specific role keys win over the bare action name; returns null when none match or the
   * list is empty.
   */
  private JsonObject getAttributeMaskFromResource(JsonObject masks, Collection<String> actionNames) {
    JsonObject maskActionAttr = null;
    for(String actionName : actionNames) {
      maskActionAttr = getAttributeMaskFromResouce(masks, actionName, null);
      if(maskActionAttr != null) break;
    }
    return maskActionAttr;
  }




  private void addDescriptionPage(Context ctx, String typename, String actionName,  String concatOption,  ENOMaskOptions options) {
    addDescriptionJson(ctx, typename, actionName, concatOption, JSON_SOURCE.PAGES, options);
  }

  private void addDescriptionJson(Context ctx, String typename, String actionName,  String concatOption,  ENOMaskOptions options) {
    addDescriptionJson(ctx, typename, actionName, concatOption, JSON_SOURCE.FILES, options);
  }

  private void addDescriptionJson(Context ctx, String typename, String actionName,  String concatOption,  JSON_SOURCE source, ENOMaskOptions options) {
    // An empty type returns before any measurement starts; a null type starts and stops the
    // measurement but changes nothing.
    if("".equals(typename)) return;
    PCSServices.startMeasure(ctx, PCS_MASK_COMPUTATION);

    String TypeDef = typename;
    JsonObject masks = null;
    JsonObject maskAttributes = null;
    JsonArray attributes = null;
    String attributesName;

    // concatOption names both the JSON array read from the action entry and the object read from
    // the details section; without it, both use "attributes".
    if(concatOption != null) attributesName = concatOption;
    else attributesName = "attributes";
    if ( TypeDef != null ) {
      String  Type = TypeDef;
      boolean Interface = false;
      String role = ctx.getRole().replaceFirst("ctx::", "");
      PCSObject keyListMeasure = PCSServices.start(ctx, () -> "create mask key list");
      // A role of the form vault.role.group, optionally prefixed with "ctx::", gives five
      // role-specific keys before the bare action. For role "V.Designer.G" and action "Write" the
      // order is "V.Designer.G.Write", "V.Write", "Designer.G.Write", "G.Write", "Designer.Write",
      // "Write". The middle group is greedy, so "V.A.B.C" gives role "A.B" and group "C". A role
      // that does not match yields only the bare action.
      Pattern pattern = Pattern.compile("(ctx::)?([^\\.]+)\\.(.+)\\.(.+)");
      Matcher roleMatcher = pattern.matcher(role);
      List<String> actionsNames = new ArrayList<String>(6);
      if(roleMatcher.find()) {
        String vault = roleMatcher.group(2);
        String businessRole = roleMatcher.group(3);
        String group = roleMatcher.group(4);
        actionsNames.add(role + "." + actionName);
        actionsNames.add(vault + "." + actionName);
        actionsNames.add(businessRole + "." + group + "." + actionName);
        actionsNames.add(group + "." + actionName);
        actionsNames.add(businessRole + "." + actionName);
      }
      actionsNames.add(actionName);
      PCSServices.stop(keyListMeasure);

      if(source == JSON_SOURCE.FILES) {
        masks = ENOMaskUtils.getMaskPageObject(ctx, options.getElementType(), Type);
        PCSObject resourceMeasure = PCSServices.start(ctx, () -> "get mask from resource");
        maskAttributes = masks != null ? getAttributeMaskFromResource(masks, actionsNames) : null;
        PCSServices.stop(resourceMeasure);

        // The ancestor walk runs only for the files source, and only when nothing matched,
        // inheritance was requested and the ActiveInheritance setting is "true".
        if(maskAttributes == null && options.isWithInheritance() && ENOMaskUtils.isInheritanceTypeActive(ctx)) {
          PCSObject parentsMeasure = PCSServices.start(ctx, () -> "GetDerivedParents");
          List<String> listOfAncestor = ENONavUtils.getDerivedParents(ctx,  typename, options.getElementType());
          PCSServices.stop(parentsMeasure);
          int idx = 0;
          while(null == maskAttributes)
          {
            String sAncestor = null;
            if (listOfAncestor != null && idx < listOfAncestor.size()) {
              sAncestor = listOfAncestor.get(idx);
            }
            // The loop stops when the ancestors run out or an ancestor equals the type just tried.
            // Type is left at the last ancestor tried, and that type becomes the owner of the
            // attributes read.
            if (sAncestor == null || Type.equals(sAncestor)) break;
            Type = sAncestor;

            masks = ENOMaskUtils.getMaskPageObject(ctx, options.getElementType(), Type);

            maskAttributes = masks != null ? getAttributeMaskFromResource(masks, actionsNames) : null;
            idx++;
          }
        }
      } else {
        // Page-based masks are read for the type alone, with no ancestor walk; a lookup failure is
        // logged and ends the call before any shared state changes.
        try {
          masks = MaskPagesServices.getResourceFromType(ctx, Type,
              options.getModeler(), options.getElementType());
          maskAttributes = masks != null ? getAttributeMaskFromResource(masks, actionsNames) : null;

        } catch (ExceptionBase e) {
          _log.log(Level.SEVERE, "Can't get resource for Mask", e);
          PCSServices.stopMeasure(ctx, PCS_MASK_COMPUTATION);
          return;
        }
      }

      Interface = options.getElementType() == ENONavUtils.ElementType.INTERFACE;
      _bDefault = false;

      // Only non-interface element types fall back to the modeler's default mask. An interface
      // with no match adds nothing from an action entry, although the details section of a mask it
      // did find is still read.
      if(!Interface && maskAttributes == null ) {
        masks = ENOMaskUtils.getDefaultMaskFileObjectContent(ctx, options.getModeler().getDefaultMaskType());
        maskAttributes = masks != null ? getAttributeMaskFromResource(masks, actionsNames) : null;
        _bDefault = true;
      }


      if ( maskAttributes != null ) {
        attributes = JsonServices.getArray(maskAttributes, attributesName);
      }


      List<Attribute> newAttrs = new ArrayList<>();

      JsonObject detailsAttrs = null;
      int weight =0;
      // Details and weight come from the same mask object as the action entry, or from the default
      // mask after the fallback; weight is 0 when it is absent.
      if(masks != null) {
        JsonObject details = JsonServices.getJsonObject(masks, MaskConstant.DETAILS_ELEMENT);
        if (details != null) {
        detailsAttrs = JsonServices.getJsonObject(details, attributesName);
        weight = details.getInt("weight", 0);}
      }

      PCSServices.startMeasure(ctx, PCS_MASK_COMPUTE_MASKS);


      if(masks != null) {
        // Named after the default mask type when the fallback was used, otherwise after the type
        // whose mask was read; an interface that inherited from an ancestor gets the same record
        // stored under both names.
        MaskedType maskedType = new MaskedType(_bDefault ? options.getModeler().getDefaultMaskType() : Type);
        maskedType.setWeight(weight);
        _typeUsed.put(typename, maskedType);
        if(Interface && !Type.equals(typename)) _typeUsed.put(Type, maskedType);
      }


      // Each array element is cast to a JSON object. A name not yet known is appended in order,
      // and a repeated name is merged into the first attribute through concatenateAttribute.
      if(attributes != null) {
	for ( Iterator<JsonValue> itr=attributes.iterator(); itr.hasNext();) {
	  JsonValue attribute = itr.next();

	  Attribute newAttribute = new Attribute((JsonObject)attribute);
	  newAttribute.setMaskType(options.getElementType());
	  newAttribute.setOwner(Type);
	  Attribute attr = _mapAttributes.get(newAttribute.getName());
	  if ( attr == null) {
	    newAttrs.add(newAttribute);
	    _mapAttributes.put(newAttribute.getName(), newAttribute);
	  } else {
	    attr.concatenateAttribute(newAttribute, false, false, false);
	  }
	}
      }
      if(detailsAttrs != null) {
        // Copied into a local that does not change so the lambda can use it; Type itself is
        // reassigned above.
        String owner = Type;
        // Details entries are keyed by attribute name. One not already known from the action entry
        // or from earlier calls is added hidden through setDisplay(false); otherwise it is merged.
        detailsAttrs.forEach((name, attribute)->{
          Attribute newAttribute = new Attribute(name, (JsonObject)attribute);
          newAttribute.setMaskType(options.getElementType());
          newAttribute.setOwner(owner);
          Attribute attr = _mapAttributes.get(name);
          if ( attr == null) {
            newAttribute.setDisplay(false);
            newAttrs.add(newAttribute);
            _mapAttributes.put(name, newAttribute);
          } else {
            attr.concatenateAttribute(newAttribute, false, false, false);
          }

        });
      }

      if(masks != null) {
        // Ceci permet d'init tous les champs groups
        JsonObject groups = JsonServices.getJsonObject(masks, MASK_SECTIONS.groups.toString());
        if(groups != null)
          groups.forEach((key, group)->_groups.put(key, (JsonObject) group));
      }
      // on recombine avec les ref de groupe
      _mapAttributes.forEach((key, attr)->{
        // Runs over every attribute known so far, not only this call's, so groups defined by a
        // later mask also reach attributes from earlier calls; a group name missing from _groups
        // sets a null group.
        if(! attr.getGroupName().equals("Default")) {attr.setGroup(_groups.get(attr.getGroupName()));}
      });

      // RETAIN keeps only the list entries that are also among this call's new attributes; any
      // other option appends the new attributes after those from earlier calls.
      if (options.getConcatOption() == ENOMaskConcat.RETAIN)
        _attributes.retainAll(newAttrs);
      else
        _attributes.addAll(newAttrs);

      PCSServices.stopMeasure(ctx, PCS_MASK_COMPUTE_MASKS);
    }
    PCSServices.stopMeasure(ctx, PCS_MASK_COMPUTATION);
  }


  public boolean isDefault() {
    return _bDefault;
  }

  public List<String> getListOfAttribute() {
    List <String> listAttr = new ArrayList<>();
    for(Attribute attr : _attributes) listAttr.add(attr.getName());
    return listAttr;
  }

  /**
   * Returns a new array, so changing it does not change the list, but the Attribute objects
   * themselves are shared.
   */
  public Attribute[] getAttributes() {
    return _attributes.toArray(new Attribute[_attributes.size()]);
  }

  public Attribute getAttribute(String key) {
    return getAttribute(key, false);
  }

  /**
   * Scans the list in order, matching either the plain name or the owner-qualified full name; with
   * usedOnly true, attributes already flagged as used are skipped. The match gets its 1-based
   * index in _attributes as its position, with skipped entries counted, so the third entry gets 3.
   * A null key or no match returns null.
   */
  public Attribute getAttribute(String key, boolean usedOnly) {
    Attribute attr = null;
    if(key!= null) {
      int position = 1;
      for (Attribute val : _attributes) {
        if((!usedOnly || !val.isUsed())
           && (key.equals(val.getName()) || (!val.getFullName().isEmpty() && key.equals(val.getFullName())))) {
          val.setPosition(position);
          attr = val;
          break;
        }
        position++;
      }
    }
    return attr;
  }

  /**
   * True only when a record exists for the type and its recorded mask name equals the type; a type
   * with no record gives false.
   */
  public boolean isMaskUsed(String type) {
    MaskedType maskedType = _typeUsed != null ? _typeUsed.get(type) : null;
    boolean used = false;
    if(maskedType != null) {
      used = type.equals(maskedType.getMaskname());
    }
    return used;
  }

  public MaskedType getMaskedType(String type) {
    return _typeUsed.get(type);
  }

  /**
   * Same result as getListOfAttribute: the names in list order, in a new list.
   */
  public List<String> asList() {
    List <String> listAttr = new ArrayList<>();
    for(Attribute attr : _attributes) listAttr.add(attr.getName());
    return listAttr;
  }

  /**
   * Each call builds a new set from the enum constant names, so callers may change it freely.
   */
  public Set<String> getMaskAuthorizedSections(){
    Set<String> values = new HashSet<String>();
    EnumSet.allOf(MASK_SECTIONS.class)
      .forEach(sections -> values.add(sections.toString()));
    return values;
  }

  public Set<String> getMaskInternalSections(){
    Set<String> values = new HashSet<String>();
    EnumSet.allOf(MASK_INTERNAL_SECTIONS.class)
      .forEach(sections -> values.add(sections.toString()));
    return values;
  }

  /**
   * Returned as a list in enum declaration order, unlike the set-based section getters.
   */
  public List<String> getRoleBasedMaskSections(){
    List<String> values = new ArrayList<String>();
    EnumSet.allOf(ROLE_BASED_MASK_SECTIONS.class)
      .forEach(sections -> values.add(sections.toString()));
    return values;
  }

}
