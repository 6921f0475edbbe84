/*
 * Builds, merges, lists and deletes mask pages, which are stored as page admin objects, and
 * converts a line-based legacy mask file into them. Page names are a category prefix, an element
 * type and an object type. The listing methods turn object types into name patterns, query page
 * fields through MQLServices, and the getMask* readers take one string field from each returned
 * JSON row. The concatMask overloads merge an add-in into a target in place, going from page to
 * content to element to attribute list. Legacy conversion fills MaskEntity objects and turns each
 * into a DS page through createJSON, which merges it with the page from ENOMaskUtils.
 */
package com.lanvebex.basicServicesClasses.masks;

import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.ENOMaskUtils;
import com.lanvebex.basicServicesClasses.ENONavUtils.ElementType;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.basicServicesClasses.MQLServices.MQLAdminTypes;
import com.lanvebex.basicServicesClasses.PCSServices;
import com.lanvebex.basicServicesClasses.PropertiesServices;
import com.lanvebex.basicServicesClasses.masks.MaskAttribute.Permission;
import com.lanvebex.basicServicesClasses.masks.MaskJsonConverter.CompileState;
import com.lanvebex.basicServicesClasses.masks.MaskOptions.MergeOption;
import com.lanvebex.basicServicesClasses.masks.MaskPagesImpl.MaskCategory;
import com.lanvebex.properties.models.ExceptionBase;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * Holds only static helpers; the logger is its only field.
 */
public class MaskUtils {

	private static final Logger _log = Logger.getLogger(MaskUtils.class.getName());

	/**
	 * Uses the COMPILED category, so both getMaskPageMQL and clearMaskPages(Context) address
	 * compiled pages.
	 */
	protected static String getPageName(ElementType elementType, String objectType) {
		return getPageName(MaskCategory.COMPILED, elementType, objectType);
	}

	/**
	 * The name is the category prefix, then the element type's text and an underscore, then the
	 * object type. With no element type a "*" takes that place and no underscore is added. With no
	 * category the prefix comes from MaskCategory.getPrefixMask("*").
	 */
	protected static String getPageName(MaskCategory maskCategory, ElementType elementType, String objectType) {
		String elementTypePart = (elementType == null) ? "*" : elementType.toString() + "_";
		String prefixMask = (maskCategory == null) ? MaskCategory.getPrefixMask("*") : maskCategory.getPrefixMask();
		return prefixMask + elementTypePart + objectType;
	}

	/**
	 * These readers take their field through extractProperty, so a field missing from the row
	 * reaches the converter as null.
	 */
	protected static MaskCategory getMaskCategory(JsonObject maskPageJo) {
		return MaskCategory.fromString(extractProperty(maskPageJo, MaskConstant.MASK_PROPERTY_CATEGORY_SELECT));
	}

	protected static ElementType getMaskElementType(JsonObject maskPageJo) {
		return ElementType.fromString(extractProperty(maskPageJo, MaskConstant.MASK_PROPERTY_ELEMENTTYPE_SELECT));
	}

	protected static String getMaskObjectType(JsonObject maskPageJo) {
		return extractProperty(maskPageJo, MaskConstant.MASK_PROPERTY_TYPE);
	}

	protected static String getMaskOrigins(JsonObject maskPageJo) {
		return extractProperty(maskPageJo, MaskConstant.MASK_PROPERTY_ORIGINS_SELECT);
	}

	/**
	 * The modified field is a string in the row and is parsed by MQLServices.parseDate.
	 */
	protected static Date getMaskModified(JsonObject maskPageJo) {
		return MQLServices.parseDate(extractProperty(maskPageJo, MaskConstant.MASK_MODIFIED));
	}

	/**
	 * The content field holds JSON text, which is parsed here into an object; a row without
	 * content gives null.
	 */
	protected static JsonObject getMaskContent(JsonObject maskPageJo) {
		String maskPageContent = extractProperty(maskPageJo, MaskConstant.MASK_CONTENT);
		JsonObject maskPageContentJo = null;
		if (maskPageContent != null) {
			JsonReader jsonReader = Json.createReader(new StringReader(maskPageContent));
			maskPageContentJo = jsonReader.readObject();
			jsonReader.close();
		}
		return maskPageContentJo;
	}

	/**
	 * Returns null only when the key is absent; a present key is read with getString.
	 */
	private static String extractProperty(JsonObject maskPageJo, String property) {
		return maskPageJo.containsKey(property) ? maskPageJo.getString(property) : null;
	}

	/**
	 * Keys the result by object type only, so when two compiled pages share an object type with
	 * different element types, the later row replaces the earlier one. Content is never loaded
	 * here; each MaskPage gets null JSON.
	 */
	public static Map<String, MaskPage> getCompiledMasksMapping(Context context) {
		JsonArray masksListJa = getAllCompiledMasks(context);
		Map<String, MaskPage> maskListPage = new HashMap<>();
		masksListJa.forEach(v -> {
			JsonObject maskPageJo = (JsonObject) v;
			String maskobjectType = getMaskObjectType(maskPageJo);
			Date maskmodified = getMaskModified(maskPageJo);
			ElementType elementTypeMask = getMaskElementType(maskPageJo);

			MaskPage maskPage = new MaskPage(MaskCategory.COMPILED, elementTypeMask, maskobjectType, maskmodified, null);
			maskListPage.put(maskobjectType, maskPage);
		});
		return maskListPage;
	}

	/**
	 * Passes no object types, which selects the category-wide pattern, and asks for no content.
	 */
	private static JsonArray getAllCompiledMasks(Context context) {
		return getListOfPagesFromTypes(context, MaskCategory.COMPILED, null, null, false);
	}

	/**
	 * Builds one page name per object type, e.g. ["A", "B"] gives two names with the same prefix
	 * and element type. With null object types a single pattern, prefix plus "*", is used; the
	 * element type is then ignored, and maskCategory must not be null.
	 */
	public static JsonArray getListOfPagesFromTypes(Context context, MaskCategory maskCategory, List<String> objectTypes, ElementType elementType,
			boolean collectContent) {
		List<String> pageNames = new ArrayList<String>();
		if (objectTypes != null) {
			objectTypes.forEach(v -> {
				pageNames.add(getPageName(maskCategory, elementType, v));
			});
		} else {
			pageNames.add(maskCategory.getPrefixMask() + "*");
		}
		return getListOfPagesFromTypes(context, pageNames, collectContent);
	}

	/**
	 * Content, category and origins are fetched only on request. Modified date, element type, type
	 * and "name" are always fetched, and clearMaskPages reads "name" from these rows.
	 */
	protected static JsonArray getListOfPagesFromTypes(Context context, List<String> pageNames, boolean collectContent) {
		List<String> fieldList = new ArrayList<String>();
		if (collectContent) {
			fieldList.add(MaskConstant.MASK_CONTENT);
			fieldList.add(MaskConstant.MASK_PROPERTY_CATEGORY_SELECT);
			fieldList.add(MaskConstant.MASK_PROPERTY_ORIGINS_SELECT);
		}
		fieldList.add(MaskConstant.MASK_MODIFIED);
		fieldList.add(MaskConstant.MASK_PROPERTY_ELEMENTTYPE_SELECT);
		fieldList.add(MaskConstant.MASK_PROPERTY_TYPE);
		fieldList.add("name");
		return MQLServices.getListOfObject(context, MQLAdminTypes.TYPE_PAGE, pageNames, fieldList);
	}



	/**
	 * Does nothing for a null add-in. Otherwise it merges contents, then records the add-in page
	 * as "pageName(elementType)", which shows "(null)" when all element types were merged, and
	 * then copies the add-in's own origins.
	 */
	public static void concatMask(MaskPage target, MaskPage addin, String elementType, MaskConcatOptions mergeOptions) {
		if (addin != null) {
			MaskContent maskContentAddin = addin.getMaskContent();
			MaskContent maskContentTarget = target.getMaskContent();
			concatMask(maskContentTarget, maskContentAddin, elementType, mergeOptions);
			target.addOrigin(addin.getPageName() + "(" + elementType + ")");
			target.addOrigins(addin.getOrigins());
		}
	}

	/**
	 * A null elemType merges every element key of the add-in; otherwise only that one key is
	 * merged. An add-in element that is absent is never saved.
	 */
	public static void concatMask(MaskContent target, MaskContent addin, String elemType, MaskConcatOptions mergeOptions) {
		if (addin != null) {
			Set<String> listElemType = null;
			if (elemType == null) {
				listElemType = addin.getMaskElements().keySet();
			} else {
				listElemType = new HashSet<String>();
				listElemType.add(elemType);
			}
			for (String elementType : listElemType) {
				MaskElementBase maskElemAddin = addin.getMaskElements().get(elementType);
				MaskElementBase maskElemTarget = target.getMaskElements().get(elementType);
				boolean saveAddin = false;
				if (maskElemAddin != null) {
					// Outside DS compilation, a replace-authorized merge whose add-in has no MERGE
					// option for this element overwrites the target. Otherwise both elements are
					// merged when both exist, and the add-in element is saved when the target has
					// none.
					if (mergeOptions.getCompileState() != CompileState.DSCompilation) {
						if (mergeOptions.isAuthorizeReplace() && !hasMergeOptions(addin, elementType)) {
							saveAddin = true;
						} else if (maskElemTarget != null && maskElemAddin != null) {
							concatMask(maskElemTarget, maskElemAddin, mergeOptions);
						} else {
							saveAddin = true;
						}
					} else {
						// In DS compilation every present add-in element is saved, except for the
						// details rule below.
						saveAddin = true;
					}
				}
				// during DS compilation the details element is always merged, never replaced; a
				// target without details takes the add-in's
				if (mergeOptions.getCompileState() == CompileState.DSCompilation) {
					if (MaskConstant.DETAILS_ELEMENT.equals(elementType)) {
						// The flag stays true only when the target has no details element yet.
						saveAddin = saveAddin && maskElemTarget == null;
						if (!saveAddin)
							concatMask(maskElemTarget, maskElemAddin, mergeOptions);
					}
				}

				if (saveAddin) {
					MaskElementBase saveElement = maskElemAddin;
					// In the last compilation a fresh MaskElement receives the add-in through the
					// merge, so the add-in element object itself is not stored in the target.
					if (mergeOptions.getCompileState() == CompileState.LastCompilation) {
						saveElement = new MaskElement(elementType);
						concatMask(saveElement, maskElemAddin, mergeOptions);
					}
					target.addMaskElement(elementType, saveElement);
				}
			}
		}
	}

	/**
	 * Dispatches on the runtime kind. If either side is a MaskElement both are cast to
	 * MaskElement; if either is MaskDetails the details merge is used. Any other pair is left
	 * unchanged.
	 */
	public static void concatMask(MaskElementBase target, MaskElementBase addin, MaskConcatOptions mergeOptions) {
		if(target instanceof MaskElement || addin instanceof MaskElement)
			concatMask((MaskElement)target, (MaskElement)addin, mergeOptions);
		else if (target  instanceof MaskDetails ||addin instanceof MaskDetails) 
		{
			((MaskDetails)target).concatMaskDetail((MaskDetails) addin);
		}
	}

	/**
	 * Merges add-in attributes into the target list in two passes. First, matching target
	 * attributes are merged or removed, and the attributes are grouped by an "after" anchor, by an
	 * explicit position, or as unplaced. Second, the list is rebuilt from unplaced, positioned and
	 * anchored groups, then reordered once more. The element ends with the add-in's mask options.
	 */
	public static void concatMask(MaskElement target, MaskElement addin, MaskConcatOptions mergeOptions) {
		List<MaskAttribute> targetAttributes = target.getAttributes();

		List<MaskAttribute> unplacedAttributes = new ArrayList<MaskAttribute>();

		// Each group begins with an attribute that has a position, followed by the unplaced
		// attributes that came after it in the add-in list.
		List<List<MaskAttribute>> positionGroups = new ArrayList<List<MaskAttribute>>();
		
		// Keyed by anchor name; each list holds the attributes to insert after that anchor, in
		// add-in order.
		Map<String, List<MaskAttribute>> afterGroups = new HashMap<String, List<MaskAttribute>>();
		// The group opened last, so an attribute with no placement of its own joins the placed
		// attribute just before it.
		List<MaskAttribute> groupAttr = null;
		// Maps a root anchor to the ordered chain of names that follow it; see
		// addAttributeInHierarchy.
		Map<String, List<String>> hierarchy = new HashMap<String, List<String>>();
				

		// Holds the highest position seen; negative positions are shifted from it below.
		int lastIndex = 0;
		// Becomes false on any position of zero or less, but only negative positions are then
		// changed.
		boolean positionPositive = true;

		List<MaskAttribute> addinAttributes = addin.getAttributes();

		// sort addin attributes into groups: placed "after" another attribute, placed at a position, or unplaced
		attrLoop: for (MaskAttribute addinAttr : addinAttributes) {
			
			// Removing from targetAttributes inside this loop is only possible because "continue
			// attrLoop" leaves the loop right after the change.
			for (MaskAttribute targetAttr : targetAttributes) {
				if (addinAttr.getName() != null && addinAttr.getName().equals(targetAttr.getName())) {
					if (addinAttr.isRemoved()) {
						targetAttributes.remove(targetAttr);
					} else {
						// A matched attribute is merged and then, if it has an anchor, a position
						// or an open group, it is taken out of the target list so it is placed
						// again with the add-in attributes. Without any of these it stays where it
						// was.
						targetAttr.concatenateAttribute(addinAttr, false, mergeOptions.isIncludeNull());

						String attrAfter = targetAttr.getAfter();
						if (attrAfter != null && attrAfter.isEmpty()==false) {
							groupAttr = afterGroups.get(attrAfter);
							if (groupAttr==null) {
								groupAttr = new ArrayList<MaskAttribute>();
								afterGroups.put(attrAfter, groupAttr);
							}
							groupAttr.add(targetAttr);
							addAttributeInHierarchy(hierarchy, targetAttr);
							targetAttributes.remove(targetAttr);
						}
						else if (targetAttr.getPosition() != null) {
							lastIndex = Math.max(lastIndex, targetAttr.getPosition());
							positionPositive = positionPositive && targetAttr.getPosition()>0;
							
							groupAttr = new ArrayList<MaskAttribute>();
							groupAttr.add(targetAttr);							
							positionGroups.add(groupAttr);
							targetAttributes.remove(targetAttr);
						}
						else if (groupAttr!=null) {
							groupAttr.add(targetAttr);
							targetAttributes.remove(targetAttr);
						
							// Marks an attribute placed only through the group it joined; the
							// reorder pass treats it like an anchored one.
							targetAttr.setSoftAfter(true);
						}
						// Created only when missing, so one made by an earlier merge is kept.
						if (targetAttr.getInitAttr()==null) {
							targetAttr.createInitAttr(mergeOptions.isIncludeNull());
						}
							
					}
					continue attrLoop;
				}
			}
			// A removal with no matching target attribute, and any nameless attribute, is dropped.
			if (addinAttr.isRemoved())
				continue attrLoop;
			if (addinAttr.getName()==null)
				continue attrLoop;
			
			String attrAfter = addinAttr.getAfter();
			if (attrAfter != null && attrAfter.isEmpty()==false) {
				groupAttr = afterGroups.get(attrAfter);
				if (groupAttr==null) {
					groupAttr = new ArrayList<MaskAttribute>();
					afterGroups.put(attrAfter, groupAttr);
				}
				groupAttr.add(addinAttr);
				addAttributeInHierarchy(hierarchy, addinAttr);				
			}
			else if (addinAttr.getPosition() != null) {
				lastIndex = Math.max(lastIndex, addinAttr.getPosition());
				positionPositive = positionPositive && addinAttr.getPosition()>0;
				
				groupAttr = new ArrayList<MaskAttribute>();
				groupAttr.add(addinAttr);
				positionGroups.add(groupAttr);				
			}
			else if (groupAttr!=null) {
				groupAttr.add(addinAttr);
			} else {
				
				// Reached only while no group is open, that is before the first placed attribute
				// of the add-in list.
				unplacedAttributes.add(addinAttr);
			}
		}
		// Target attributes left untouched by the add-in get the same one-time initialization.
		for (MaskAttribute ma : targetAttributes) {
			if (ma.getInitAttr()==null) {
				ma.createInitAttr(mergeOptions.isIncludeNull());
			}
		}
		// negative positions are counted from the highest position found
		if (positionPositive == false) {
			// Example: with lastIndex 3, position -1 becomes 3 - (-1) = 4 and -2 becomes 5, so
			// negative positions land after every explicit one.
			for(List<MaskAttribute> group : positionGroups) {
				MaskAttribute ma = group.get(0);
				Integer p = ma.getPosition();
				if (p<0)
					p = lastIndex - p;
				ma.setPosition(p);
			}
			
		}
		// Orders the groups by the position of their first attribute, ascending, so each insertion
		// sees the shifts made by the ones before it.
		Collections.sort(positionGroups, new Comparator<List<MaskAttribute>>() {

			@Override
			public int compare(List<MaskAttribute> o1, List<MaskAttribute> o2) {
				MaskAttribute ma1 = o1.get(0);
				MaskAttribute ma2 = o2.get(0);
				Integer pos1 = ma1.getPosition();
				Integer pos2 = ma2.getPosition();
				return pos1-pos2;
			}
		});
		
		
		// Unplaced attributes go to the end first. Each positioned group is then inserted at its
		// position as a 0-based index, e.g. position 2 in a list of 5 goes before the current
		// third entry, and a group whose position is past the end is appended.
		targetAttributes.addAll(unplacedAttributes);
		for (List<MaskAttribute> group : positionGroups) {
			int target_ix = group.get(0).getPosition();
			if (targetAttributes.size()>target_ix && target_ix>=0) {
				targetAttributes.addAll(target_ix, group);
			} else {
				targetAttributes.addAll(group);
			}
		}
		
		// Flattens each chain after its root, so an anchor is placed before the attributes
		// anchored to it, and they can serve as anchors in turn.
		List<String> anchorNames = new ArrayList<String>();		
		for(Map.Entry<String, List<String>> entry : hierarchy.entrySet()) {
			String key = entry.getKey();
			List<String> val = entry.getValue();
			anchorNames.add(key);			
			anchorNames.addAll(val);
		}

		// Each anchor is handled once and then dropped from afterGroups. The break below is needed
		// because the list was just modified and the for-each would fail if it went on.
		for (String anchorName : anchorNames) {
			List<MaskAttribute> inAfterAttributes = afterGroups.get(anchorName);
			if (inAfterAttributes != null) {
				int targetIndex = 0;
				for (MaskAttribute ma : targetAttributes) {
					targetIndex++;
					// insert the group right behind the attribute it follows
					if (anchorName.equals(ma.getName())) {
						targetAttributes.addAll(targetIndex, inAfterAttributes);
						break;
					}
				
				}
			}
			afterGroups.remove(anchorName);
		}
		 // Appends any group still left in afterGroups.
		 for (List<MaskAttribute> inAfterAttributes : afterGroups.values() ) {
			 targetAttributes.addAll(inAfterAttributes);
		 }
		
		
		// The second pass moves a positioned attribute back when unplaced attributes pushed it
		// past its index. following collects that attribute and the anchored ones after it, and
		// sub_index is how far back the block goes. Example: at index 5 with position 3 and four
		// unplaced attributes just before it, sub_index is min(5 - 3, 4) = 2, so the block goes in
		// two places before the current end.
		List<MaskAttribute> targetAttributesNew = new ArrayList<MaskAttribute>();
		List<MaskAttribute> following = null;
		List<MaskAttribute> toadd = null;
		int ix = 0;
		int sub_index = 0;
		int nb_no_pos = 0;

		int tasize = targetAttributes.size();
		for (MaskAttribute ma : targetAttributes) {
			
			boolean nextone = false;
			// Attributes with an anchor or the soft flag count as followers of whatever block is
			// open.
			boolean haspos = (ma.getAfter()!=null) || ma.isSoftAfter();
			boolean nopos  = !haspos && ma.getPosition() == null;
		
			if (following != null && haspos) {
				following.add(ma);

			} else if (following != null && nopos) {
				nextone = true;
			} else if (following == null && haspos) {
				// A follower with no open block ends the run of unplaced attributes.
				nb_no_pos=0;
			} else if ( ma.getAfter()==null && ma.getPosition() != null) {
				if (following!=null) {
					nextone = true;
				}
				// A block opens only when the attribute sits past its position and unplaced
				// attributes came just before it.
				if (ma.getPosition()<ix && nb_no_pos>0) {
					sub_index = Math.min(ix-ma.getPosition(), nb_no_pos);
					toadd = new ArrayList<MaskAttribute>();
					toadd.add(ma);
				}				
			} 
			
			if (nopos) {
				nb_no_pos++;
			}

									
			// The previous block is flushed before a new one replaces it, and also at the last
			// attribute so nothing stays pending.
			if (following != null && ((nextone) || tasize == ix+1)) {
				targetAttributesNew.addAll(targetAttributesNew.size()-sub_index, following);
				following = null;
			}
			if (toadd!= null) {
				following = toadd;
				toadd = null;
			}
			if (following == null)
				targetAttributesNew.add(ma);
			
			// Flushes a block that opened on the very last attribute.
			if (following != null && tasize == ix+1) {
				targetAttributesNew.addAll(targetAttributesNew.size()-sub_index, following);
				following = null;
			}	
			ix++;
		}

		target.setAttributes(targetAttributesNew);
		// The add-in's options replace the target's, even when they are null.
		target.setMaskOptions(addin.getMaskOptions());
	}
	
	/**
	 * Puts the attribute's name directly after its anchor. The anchor is looked up as a root key
	 * (insert at index 0) or as a member of a chain, and a new root is made when neither exists.
	 * If the attribute was itself a root, its chain is spliced in after it and its root entry
	 * removed. Example: B after A gives {A:[B]}; C after B gives {A:[B,C]}; then A after X gives
	 * {X:[A,B,C]}.
	 */
	public static void addAttributeInHierarchy(Map<String,List<String>> hierarchy, MaskAttribute ma) {
		String after = ma.getAfter();
		List<String> parentChain = hierarchy.get(after);
		int index=-1;
		List<String> childChain = hierarchy.get(ma.getName());
		if (parentChain==null) {
			
			for(List<String> chain : hierarchy.values()) {
				index = chain.indexOf(after);
				if (index >=0) { 
					parentChain = chain;
					break;
				}
			}		
		}
		if (parentChain==null) {
			parentChain = new ArrayList<String>();
			hierarchy.put(after, parentChain);
		}
		if (childChain != null) {
			parentChain.addAll(index+1, childChain);
			hierarchy.remove(ma.getName());
		}
		parentChain.add(index+1, ma.getName());

						
	}

	/**
	 * A null page is handled like null content.
	 */
	public static boolean hasMergeOptions(MaskPage maskPage, String elementType) {
		MaskContent cnt = maskPage != null ? maskPage.getMaskContent() : null;
		return hasMergeOptions(cnt, elementType);
	}

	public static boolean hasMergeOption(MaskContent cnt) {
		boolean ret = false;
		if (cnt != null) {
			MaskOptions options = cnt.getMaskOptions();
			ret = hasMergeOption(options);
		}
		return ret;
	}

	/**
	 * The element's options decide when the element exists and has options. Otherwise the
	 * content's options decide, e.g. a content MERGE with element options of any other kind gives
	 * false.
	 */
	public static boolean hasMergeOptions(MaskContent cnt, String elementType) {
		boolean contentMerge = hasMergeOption(cnt);
		boolean ret = contentMerge;

		if (cnt != null) {
			MaskElementBase me = cnt.getMaskElements().get(elementType);
			if (me != null) {
				MaskOptions options = me.getMaskOptions();
				boolean elementMerge = hasMergeOption(options);
				// element options win, otherwise fall back to the content options
				ret = (options != null && elementMerge) || (options == null && contentMerge);
			}
		}
		return ret;

	}

	/**
	 * True only for a non-null option set to MERGE.
	 */
	public static boolean hasMergeOption(MaskOptions mo) {
		boolean ret = false;
		if (mo != null && mo.getMergeOption() == MergeOption.MERGE) {
			ret = true;
		}
		return ret;
	}


	/**
	 * Runs all deletions in admin context and returns to user context afterwards. Entries that are
	 * not objects are skipped, and each object needs a string "name".
	 */
	public static void clearMaskPages(Context context, JsonArray pageLists) {
		ContextHelper.setAdminContext(context);

		for (Iterator<JsonValue> itm = pageLists.iterator(); itm.hasNext();) {
			JsonValue jo = itm.next();
			if (jo.getValueType() == JsonValue.ValueType.OBJECT) {
				JsonObject jopa = (JsonObject) jo;
				String pageName = jopa.getString("name");
				clearMaskPage(context, pageName);
			}
		}
		ContextHelper.setUserContext(context);
	}

	/**
	 * Looks up compiled page names built from the given element type and object type, fetching
	 * only the requested fields.
	 */
	private static JsonArray getMaskPageMQL(Context context, ElementType elementType, String objectType, List<String> fieldList) {
		String pageName = getPageName(elementType, objectType);
		return MQLServices.getListOfObject(context, MQLAdminTypes.TYPE_PAGE, Arrays.asList(pageName), fieldList);
	}

	protected static void removeCustoMaskPage(Context context, String objectType, ElementType elementType) {
		removeMaskPage(context, MaskCategory.CUSTO, elementType, objectType);
	}

	protected static void removeDSMaskPage(Context context, String objectType, ElementType elementType) {
		removeMaskPage(context, MaskCategory.DS, elementType, objectType);
	}

	protected static void removeCompiledMaskPage(Context context, String objectType, ElementType elementType) {
		removeMaskPage(context, MaskCategory.COMPILED, elementType, objectType);
	}

	/**
	 * Switches to admin context for the deletion and back to user context afterwards.
	 */
	private static void removeMaskPage(Context context, MaskCategory maskCategory, ElementType elementType, String objectType) {
		ContextHelper.setAdminContext(context);
		String pageName = MaskUtils.getPageName(maskCategory, elementType, objectType);
		clearMaskPage(context, pageName);
		ContextHelper.setUserContext(context);
	}

	/**
	 * Does not switch context; the callers above do. The prefix check keeps this from deleting
	 * pages that are not mask pages.
	 */
	protected static void clearMaskPage(Context context, String pageName) {
		// only mask pages may be deleted
		if (pageName.startsWith(MaskConstant.PREFIX_MASK)) {
			// A failed removal is logged and not rethrown, so a bulk clear goes on with the next
			// page.
			try {
				MQLServices.execCreateCommand(context, MaskConstant.REMOVE_PAGE_CMD, Arrays.asList(pageName));
			} catch (Exception e) {
				_log.log(Level.SEVERE, "MASK ERROR : page " + pageName + " can't be removed.", e);
			}
		}
	}

	/**
	 * Lists compiled pages matching "*" for both element type and object type, reading only their
	 * names, and deletes them.
	 */
	protected static void clearMaskPages(Context context) {
		clearMaskPages(context, getMaskPageMQL(context, null, "*", Arrays.asList("name")));
	}


	/**
	 * Returns null when building fails with ExceptionBase, and callers store that null in their
	 * result maps; other exceptions propagate.
	 */
	private static MaskPage createJSON(Context context, MaskEntity me, ElementType _elementType) {
		MaskPage ret = null;
		String objectType = me.getName();
		try {
			ret = _createJSON(context, me, _elementType);
			_log.info(" Json from created for " + objectType);
		} catch (ExceptionBase e) {
			_log.log(Level.INFO, " Can't create form for " + objectType, e);
		}
		return ret;
	}

	/**
	 * When no element type is given it is looked up from the object type. An entity with its own
	 * elements becomes a DS page, which is merged with the page from ENOMaskUtils across all
	 * element types in DS compilation. Otherwise that page is returned as it is.
	 */
	private static MaskPage _createJSON(Context context, MaskEntity me, ElementType _elementType) throws ExceptionBase {
		MaskPage dsMaskPage = null;
		MaskPage defMaskPage = null;

		String objectType = me.getName();
		ElementType elementType = _elementType;
		if (_elementType == null) {
			elementType = MQLServices.getDetailsFromType(context, objectType, elementType).getElementType();
		}
		if (me.getMaskElements() != null) {
			JsonObject maskJson = MaskJsonConverter.getMaskElements(me, CompileState.DSCompilation).build();
			dsMaskPage = new MaskPage(MaskCategory.DS, elementType, objectType, new Date(), maskJson);
		}
		defMaskPage = ENOMaskUtils.getDSMaskPage(context, objectType, elementType);


		if (dsMaskPage == null) {
			dsMaskPage = defMaskPage;
		} else {
			MaskConcatOptions mergeOptions = new MaskConcatOptions();
			mergeOptions.setCompileState(CompileState.DSCompilation);
			MaskUtils.concatMask(dsMaskPage, defMaskPage, null, mergeOptions);
		}
		return dsMaskPage;
	}

	/**
	 * Returns null for null content, for missing elements, or when the details entry is not a
	 * MaskDetails.
	 */
	public static MaskDetails getMaskDetails(MaskContent me) {
		MaskDetails ret = null;
		MaskElementBase mb = (me != null && me.getMaskElements() != null) ? me.getMaskElements().get(MaskConstant.DETAILS_ELEMENT)
				: null;
		if (mb instanceof MaskDetails) {
			ret = (MaskDetails) mb;
		}
		return ret;
	}


	/**
	 * A null location builds a page for each requested type from an empty entity. An empty
	 * location reads the default legacy file, and any other location is read as a file path. Each
	 * handled type is added to listOfObjectTypes, which must be mutable.
	 */
	public static Map<String, MaskPage> generateDSMasks(Context context, String legacyMaskLocation,
			Collection<String> setOf_ObjectTypes, ElementType elementType, List<String> listOfObjectTypes)
			throws ExceptionBase {
		Map<String, MaskPage> listMask = null;
		if (legacyMaskLocation != null) {
			if (legacyMaskLocation.isEmpty()) {
				listMask = MaskUtils.convertLegacyMaskToPage(context, setOf_ObjectTypes, elementType, listOfObjectTypes);
			} else {
				listMask = MaskUtils.convertLegacyMaskToPage(context, legacyMaskLocation, setOf_ObjectTypes, elementType,
						listOfObjectTypes);
			}

		} else {
			listMask = new HashMap<String, MaskPage>();
			if (setOf_ObjectTypes != null)
			{
				for (String objectType : setOf_ObjectTypes)
				{
					MaskEntity me = new MaskEntity(objectType);
					MaskPage mp = createJSON(context, me, elementType);
					listMask.put(objectType, mp);
					listOfObjectTypes.add(objectType);
				}
			}
		}
		return listMask;
	}


	public static Map<String, MaskPage> convertLegacyMaskToPage(Context context, Collection<String> setOf_ObjectTypes, ElementType elementTypeForced,
			List<String> listOfObjectTypes) throws ExceptionBase {
		return convertLegacyMaskToPage( context, "vplm/mask/DEFAULT.SecurityMask", setOf_ObjectTypes, elementTypeForced, listOfObjectTypes);
	}


	/**
	 * me, maskElement and ma are the current entity, the current "m" block and the last "a"
	 * attribute, and authorizedValues holds the pending "v" values. An "E" line first completes
	 * the previous entity, and the entity still open when the file ends is completed after the
	 * loop. A read failure is logged and the pages built so far are kept.
	 */
	public static Map<String, MaskPage> convertLegacyMaskToPage(Context context, String filePath, Collection<String> setOf_ObjectTypes,
			ElementType elementTypeForced, List<String> listOfObjectTypes) throws ExceptionBase {
		PCSServices.startMeasure(context, "ConvertLegacy");

		Map<String, MaskPage> dsMaskPage = new HashMap<String, MaskPage>();

		BufferedReader br = null;
		String line = null;
		try (InputStream dis = PropertiesServices.getInputStream(filePath)) {
			br = new BufferedReader(new InputStreamReader(dis, "UTF-8"));

			MaskEntity me = null;
			MaskElement maskElement = null;
			MaskAttribute ma = null;
			List<String> authorizedValues = null;


			// each line is "kind|name|flags...": E = entity, m = mask, ma = mask attribute, a = attribute, v = authorized value
			while ((line = br.readLine()) != null) {
				// A line without a second "|" field, such as a blank line, reads it as empty.
				String[] parts = line.split("\\|");
				// A blank line gives kind "" and falls through to the default case.
				String kind = parts[0];
				String name = parts.length > 1 ? parts[1] : "";
				int len = parts.length;
				switch (kind) {
					case "E":

						if (ma != null && authorizedValues != null) {
							ma.setAuthorizedValues(authorizedValues);
						}
						if (me != null) {
							MaskPage maskPage = createJSON(context, me, elementTypeForced);
							dsMaskPage.put(me.getName(), maskPage);
						}
						me = null;
						ma = null;
						authorizedValues = null;
						maskElement = null;
						// The suffix is added before the filter, so in that context the requested
						// set must hold the suffixed names.
						if (ContextHelper.isODTContext()) {
							name = name + ContextHelper.getODTInfraUUID();
							
						}
						if (setOf_ObjectTypes == null || setOf_ObjectTypes.contains(name)) {
							// A third field "Y" lists the type without building an entity; since
							// it is then already listed, the fallback after the loop does not
							// build a page for it either.
							if (len <= 2 || parts[2].equals("Y") == false) {
								me = new MaskEntity(name);
							}
							listOfObjectTypes.add(name);
						}
						break;
					case "m":
						if (me != null) {
							maskElement = new MaskElement(name);
							me.addMaskElement(maskElement);

						}
						break;
					case "ma":
						if (me != null) {
							MaskAttribute newAttr = new MaskAttribute(name);
							if (len > 2) {
								// A third field "N" makes the attribute read-only; any other value
								// leaves it undefined. A "ma" line before any "m" line of the
								// entity is dropped.
								newAttr.setPermission(parts[2].equals("N") ? Permission.READ_ONLY : Permission.NOT_DEFINED);
							}
							if (maskElement != null)
								maskElement.addAttributes(newAttr);
						}
						break;
					case "a":
						if (me != null) {
							// Authorized values follow their "a" line, so they are attached when
							// the next attribute or entity starts, or after the loop for the last one.
							if (authorizedValues != null) {
								ma.setAuthorizedValues(authorizedValues);
								authorizedValues = null;
							}
							// Optional fields in order: mandatory ("Y"), authorized values
							// required ("Y"), default value.
							MaskAttribute newAttr = new MaskAttribute(name, false);
							if (len > 2) {
								newAttr.setMandatory(parts[2].equals("Y"));
							}
							if (len > 3) {
								newAttr.setAuthorized_required(parts[3].equals("Y"));
							}
							if (len > 4) {
								newAttr.setDefaultValue(parts[4]);
							}

							// The details element is created on the entity's first "a" line and
							// reused after that.
							MaskDetails details = getMaskDetails(me);
							if (details==null) {
								details = new MaskDetails();
								me.addMaskElement(MaskConstant.DETAILS_ELEMENT, details);
							}
							details.addAttribute(name, newAttr);

							ma = newAttr;
						}
						break;
					case "v":
						if (me != null) {
							if (authorizedValues == null) {
								authorizedValues = new ArrayList<String>();
							}
							authorizedValues.add(name);
						}
						break;
					default:
						break;
				}
			}
			if (ma != null && authorizedValues != null) {
				ma.setAuthorizedValues(authorizedValues);
				authorizedValues = null;
			}

			if (me != null) {
				MaskPage maskPage = createJSON(context, me, elementTypeForced);
				dsMaskPage.put(me.getName(), maskPage);
			}

			br.close();

		} catch (IOException e1) {
			_log.log(Level.SEVERE, "Can't read file", e1);
		}
		// A requested type not listed from the file gets a page built from an empty entity, which
		// is the DS page from ENOMaskUtils alone.
		if (setOf_ObjectTypes != null) {
			for (String objectType : setOf_ObjectTypes) {
				if (listOfObjectTypes.contains(objectType) == false) {
					MaskEntity me = new MaskEntity(objectType);
					MaskPage mp = createJSON(context, me, elementTypeForced);
					dsMaskPage.put(objectType, mp);
					listOfObjectTypes.add(objectType);
				}
			}
		}
		PCSServices.stopMeasure(context, "ConvertLegacy", "Convert mask from legacy to Page");
		return dsMaskPage;
	}
}
