/*
 * Resolves the derivation hierarchy of business types, relationships and interfaces through MQL
 * queries and answers questions about it, such as which names, or which of their ancestors, appear
 * in given lists. Public lookups go through getAllParents, which serves names from a per-thread
 * cache and sends the rest in one batch to getNextParents. getNextParents reads five levels per
 * query through getDerivedParents and recurses for names that have more, and the merged levels are
 * written back with setDerivationMapping. Nothing in this class removes cache entries, so they
 * last as long as the thread. isKindOf and getDerivatives bypass the cache and run their own timed
 * MQL commands.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.MQLServices.MQLAdminTypes;
import com.lanvebex.properties.itf.ENOUObjectItf;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class ENONavUtils {

    private static final Logger _log = Logger.getLogger(ENONavUtils.class.getName());

    private static final String PCS_GET_DERIVED_PARENT = "Get derived parent";
    /**
     * isKindOf and getDerivatives start and stop their measure under the same label, so each start
     * is paired with a stop on every path that returns normally.
     */
    private static final String PCS_GET_DERIVATIVE = "Get derivative";
    private static final String PCS_GET_IS_KIND_OF = "Is kind of";

    // Per-thread cache: element type -> name -> level -> parents at that level
    private static ThreadLocal<Map<ElementType, Map<String, Map<Integer, List<String>>>>> derivationObj = new ThreadLocal<Map<ElementType, Map<String, Map<Integer, List<String>>>>>();

    /**
     * Kind of admin object whose hierarchy is walked; getAdminTypeForElementType maps each kind to
     * an MQL admin type, and BUSINESSOBJECT falls to TYPE_TYPE.
     */
    public enum ElementType {

        INTERFACE("ITF"), BUSINESSOBJECT("BUS"), RELATIONSHIP("REL");

        private final String typeTxt;

        private ElementType(String typeTxt) {
            this.typeTxt = typeTxt;
        }

        /**
         * Compares against toString, which is the short text and not the constant name: "itf"
         * gives INTERFACE, while "INTERFACE" or null gives null.
         */
        static public ElementType fromString(String elemName) {
            if (elemName != null) {
                for (ElementType elemType : ENONavUtils.ElementType.values()) {
                    if (elemName.equalsIgnoreCase(elemType.toString())) {
                        return elemType;
                    }
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return typeTxt;
        }
    }

    /**
     * Returns null until something has been stored for this element type, so callers must check.
     */
    private static Map<String, Map<Integer, List<String>>> getDerivationMapping(ElementType type) {
        return getDerivationMapping().get(type);
    }

    /**
     * Creates the current thread's map on first use; each thread has its own cache, so parents
     * read on one thread are queried again on another.
     */
    private static Map<ElementType, Map<String, Map<Integer, List<String>>>> getDerivationMapping() {
        Map<ElementType, Map<String, Map<Integer, List<String>>>> mapping = derivationObj.get();
        if (mapping == null) {
            mapping = new HashMap<ElementType, Map<String, Map<Integer, List<String>>>>();
            derivationObj.set(mapping);
        }
        return mapping;
    }

    /**
     * Existing names are overwritten by the entries in derived. The level maps are stored by
     * reference, so a caller that changes a map returned from the cache changes the cache too.
     */
    private static void setDerivationMapping(ElementType type, Map<String, Map<Integer, List<String>>> derived) {
        Map<String, Map<Integer, List<String>>> mapping = getDerivationMapping(type);
        if (mapping == null) {
            mapping = new HashMap<String, Map<Integer, List<String>>>();
            Map<ElementType, Map<String, Map<Integer, List<String>>>> cache = getDerivationMapping();
            cache.put(type, mapping);
            derivationObj.set(cache);
        }
        mapping.putAll(derived);
    }

    /**
     * Returns the keys of the lists that hold startParent or one of its ancestors; with firstOnly
     * there is at most one key. An empty set, not null, means no match.
     */
    public static Set<String> isTypeInLists(Context context, String startParent, Map<String, Collection<String>> lists, boolean firstOnly,
        ElementType type) {
        Map<String, List<String>> found = getTypeInLists(context, Arrays.asList(startParent), lists, firstOnly, type);
        return found != null ? found.keySet() : new HashSet<String>();
    }

    /**
     * The list is stored under startParent as its key. The result is the matched names of the
     * first hit: startParent itself, or every ancestor of the first matching level that is in the
     * list, sorted. It is null when nothing matches.
     */
    public static List<String> getTypeInList(Context context, String startParent, Collection<String> list, ElementType type) {
        Map<String, Collection<String>> nlist = new HashMap<String, Collection<String>>();
        nlist.put(startParent, list);
        Map<String, List<String>> found = getTypeInLists(context, Arrays.asList(startParent), nlist, true, type);
        return found != null ? found.get(startParent) : null;
    }

    /**
     * The key "a" only labels the single list inside the call. The result is the matched start
     * parents, or the matched ancestors of the first matching level, and null when none match.
     */
    public static List<String> getTypeInList(Context context, Collection<String> startParents, Collection<String> list, ElementType type) {
        Map<String, Collection<String>> nlist = new HashMap<String, Collection<String>>();
        nlist.put("a", list);
        Map<String, List<String>> found = getTypeInLists(context, startParents, nlist, true, type);
        return found != null ? found.get("a") : null;
    }

    /**
     * Returns list key to matched names. The start names are checked first, and with firstOnly a
     * direct hit ends the search before any ancestor is read.
     */
    public static Map<String, List<String>> getTypeInLists(Context context, Collection<String> startParents, Map<String, Collection<String>> lists,
        boolean firstOnly, ElementType type) {
        Map<String, List<String>> found = areInList(startParents, lists, firstOnly);

        if (!firstOnly || found == null) {
            Map<String, Map<Integer, List<String>>> allParents = ENONavUtils.getAllParents(context, startParents, type);
            // Levels from every start parent are merged into fresh lists, so the sort below never
            // reorders the cached lists.
            Map<Integer, List<String>> all = new HashMap<Integer, List<String>>();
            if (allParents != null) {
                for (Entry<String, Map<Integer, List<String>>> e : allParents.entrySet()) {
                    for (Entry<Integer, List<String>> ee : e.getValue().entrySet()) {
                        Integer level = ee.getKey();
                        List<String> parents = ee.getValue();
                        List<String> l = all.get(level);
                        if (l == null) {
                            l = new ArrayList<String>();
                            all.put(level, l);
                        }
                        l.addAll(parents);
                    }
                }
            }
            // Each merged level is checked as a whole. Example: start A, lists {x:[C]}, A's
            // parents {0:[B],1:[C]}: level 0 finds nothing, level 1 gives {x:[C]}, and with
            // firstOnly the method returns there. Without firstOnly, matches from every level add
            // to the same keys.
            for (Entry<Integer, List<String>> ee : all.entrySet()) {
                List<String> parents = ee.getValue();
                Collections.sort(parents);
                Map<String, List<String>> ok = areInList(parents, lists, firstOnly);
                if (ok != null) {
                    for (Entry<String, List<String>> eee : ok.entrySet()) {
                        String parent = eee.getKey();
                        List<String> l = found != null ? found.get(parent) : null;
                        if (l == null) {
                            l = new ArrayList<String>();
                            if (found == null) {
                                found = new HashMap<String, List<String>>();
                            }
                            found.put(parent, l);
                        }
                        l.addAll(eee.getValue());
                        if (firstOnly) {
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    public static Map<String, String> getDerivedInList(Context context, final Collection<String> startParents, final Collection<String> list,
        ElementType type) {
        final HashMap<String, String> derivedInList = new HashMap<String, String>();
        final Set<String> needDoThings = new HashSet<String>();
        if (startParents != null) {
            startParents.forEach(parent -> {
                if (list.contains(parent)) {
                    derivedInList.put(parent, parent);
                } else {
                    needDoThings.add(parent);
                }
            });
            if (needDoThings.size() > 0) {
                ENONavUtils.getAllParents(context, needDoThings, type).forEach((k, v) -> {
                    boolean lv_stop = false;
                    for (Entry<Integer, List<String>> e : v.entrySet()) {
                        List<String> l = e.getValue();
                        for (String d : l) {
                            if (list.contains(d)) {
                                derivedInList.put(k, d);
                                lv_stop = true;
                                break;
                            }
                        }
                        if (lv_stop == true) {
                            return;
                        }
                    }
                });
            }
        }
        return derivedInList;
    }

    /**
     * Inverts the lookup into list key to the names found in that list. It returns null, not an
     * empty map, when names is null or nothing matches.
     */
    private static Map<String, List<String>> areInList(Collection<String> names, Map<String, Collection<String>> lists, boolean firstOnly) {
        Map<String, List<String>> result = null;
        if (names != null) {
            for (String name : names) {
                List<String> dd = isInList(name, lists, firstOnly);
                if (dd != null) {
                    for (String d : dd) {
                        if (result == null) {
                            result = new HashMap<String, List<String>>();
                        }
                        List<String> l = result.get(d);
                        if (l == null) {
                            l = new ArrayList<String>();
                            result.put(d, l);
                        }
                        l.add(name);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects the keys of the lists that contain name; with firstOnly only the first key in the
     * map's iteration order is kept. Returns null when no list contains it; lists must not be
     * null.
     */
    private static List<String> isInList(String name, Map<String, Collection<String>> lists, boolean firstOnly) {
        List<String> foundList = null;
        for (Entry<String, Collection<String>> eml : lists.entrySet()) {
            final Collection<String> l = eml.getValue();
            String listKey = eml.getKey();
            if (l.contains(name)) {
                if (foundList == null) {
                    foundList = new ArrayList<String>();
                }
                foundList.add(listKey);
                if (firstOnly) {
                    break;
                }
            }
        }
        return foundList;
    }

    private static MQLAdminTypes getAdminTypeForElementType(ENONavUtils.ElementType elemType) {
        MQLAdminTypes adminTyp = MQLAdminTypes.TYPE_TYPE;

        if (elemType == ElementType.RELATIONSHIP) {
            adminTyp = MQLAdminTypes.TYPE_REL;
        } else if (elemType == ElementType.INTERFACE) {
            adminTyp = MQLAdminTypes.TYPE_INTERFACE;
        }

        return adminTyp;
    }

    /**
     * Takes the first element of the flattened parents. A warning is logged when the name is known
     * but has no levels, and null comes back both then and when the name is unknown.
     */
    protected static String getDerivedParent(Context context, String elemName, ElementType elemType) {
        List<String> derivedParentList = getDerivedParents(context, elemName, elemType);
        if ((derivedParentList != null) && (derivedParentList.size() <= 0)) {
            _log.log(Level.WARNING, "getDerivedParent :parents .size() <= 0");
        }

        return ((derivedParentList != null) && (derivedParentList.size() > 0)) ? derivedParentList.get(0) : null;
    }

    /**
     * On a cache miss the four-argument getAllParents runs only to fill the cache, and its return
     * is dropped. The result is still null if the query returned nothing for the name.
     */
    protected static List<String> getDerivedParents(Context context, String typName, ElementType type) {
        List<String> result = getParentsStored(context, typName, type);

        if (result == null) {
            getAllParents(context, typName, type, false);
            result = getParentsStored(context, typName, type);
        }
        return result;
    }

    /**
     * Flattens the levels into a new list, in the level map's iteration order, so callers can
     * change the list without touching the cache.
     */
    protected static List<String> getParentsStored(Context context, String typName, ElementType type) {
        ArrayList<String> result = null;
        Map<String, Map<Integer, List<String>>> parentsTypMap = getDerivationMapping(type);
        if (parentsTypMap != null) {
            Map<Integer, List<String>> parents = parentsTypMap.get(typName);
            if (parents != null) {
                ArrayList<String> flattened = new ArrayList<String>();

                parents.forEach((k, v) -> {
                    flattened.addAll(v);
                });
                result = flattened;
            }
        }
        return result;
    }

    /**
     * With levels {0:[B],1:[C]} iterated 0 then 1 for name A, isDerivedParer true prepends each
     * level and appends A, giving [C,B,A]. False puts A first and appends the levels, giving
     * [A,B,C].
     */
    public static List<String> getAllParents(Context context, String typName, ENONavUtils.ElementType type, boolean isDerivedParer) {
        Map<String, Map<Integer, List<String>>> allParents = getAllParents(context, Arrays.asList(typName), type);
        // allParents is not null for a one-name list, since the name either hits the cache or goes
        // through getNextParents. An unknown name gives just [typName].
        Map<Integer, List<String>> parentsByLevel = allParents.get(typName);
        List<String> result = new ArrayList<String>();

        if ((parentsByLevel != null) && (parentsByLevel.size() > 0)) {
            parentsByLevel.forEach((k, v) -> {
                if (isDerivedParer) {
                    result.addAll(0, v);
                } else {
                    result.addAll(v);
                }
            });
        }
        if (isDerivedParer) {
            result.add(typName);
        } else {
            result.add(0, typName);
        }

        return result;
    }

    /**
     * Returns name to level to parents, with level 0 for the direct parents. It is null for null
     * or empty typeNames, and names the query does not return are absent.
     */
    public static Map<String, Map<Integer, List<String>>> getAllParents(Context context, Collection<String> typeNames, ElementType elemType) {
        Map<String, Map<Integer, List<String>>> result = null;

        if (typeNames != null) {
            List<String> typesToComplete = new ArrayList<String>(typeNames.size());
            Map<String, Map<Integer, List<String>>> mapping = getDerivationMapping(elemType);
            for (String name : typeNames) {
                Map<Integer, List<String>> c = mapping != null ? mapping.get(name) : null;
                if (c != null) {
                    if (result == null) {
                        result = new HashMap<String, Map<Integer, List<String>>>();
                    }
                    result.put(name, c);
                } else {
                    typesToComplete.add(name);
                }
            }
            // Misses are queried together, and the whole result, cache hits included, is written
            // back. Names the query does not return are never stored, so they are queried again on
            // each call.
            if (typesToComplete.size() > 0) {
                Map<String, Map<Integer, List<String>>> qResult = getNextParents(context, typesToComplete, elemType);
                if (result != null) {
                    result.putAll(qResult);
                } else {
                    result = qResult;
                }
                setDerivationMapping(elemType, result);
            }
        }
        return result;
    }

    // Reads TABLE_SIZE levels of parents at once; types whose last level is filled are queried again
    // and their further levels are appended with an offset of TABLE_SIZE.
    protected static Map<String, Map<Integer, List<String>>> getNextParents(Context context, Collection<String> names, ElementType elemType) {
        final int TABLE_SIZE = 5;

        Map<String, Map<Integer, List<String>>> result = getDerivedParents(context, names, elemType, TABLE_SIZE);

        // Maps each level-4 parent to the names that have it there, so a parent shared by several
        // names is queried only once.
        Map<String, List<String>> inverted = new HashMap<String, List<String>>();
        for (Entry<String, Map<Integer, List<String>>> e1 : result.entrySet()) {
            List<String> parents = e1.getValue().get(TABLE_SIZE - 1);
            if (parents != null) {
                parents.forEach((e2) -> {
                    List<String> dd = inverted.get(e2);
                    if (dd == null) {
                        dd = new ArrayList<String>();
                        inverted.put(e2, dd);
                    }
                    dd.add(e1.getKey());
                });
            }
        }

        if ((inverted != null) && (inverted.size() > 0)) {
            // Recursion ends when no queried name has a filled fifth level. Deeper results are
            // already merged in the recursive call, so its level 5 becomes level 10 here.
            Map<String, Map<Integer, List<String>>> next = getNextParents(context, inverted.keySet(), elemType);

            for (Entry<String, Map<Integer, List<String>>> e : next.entrySet()) {
                String key = e.getKey();
                Map<Integer, List<String>> v = e.getValue();
                // A parent returned with no levels has no further ancestors and adds nothing.
                if (v.size() > 0) {
                    List<String> l = inverted.get(key);
                    if (l != null) {
                        for (String name : l) {
                            Map<Integer, List<String>> r = result.get(name);
                            // Names in inverted always have a level-4 entry in result, so this
                            // test passes for each of them.
                            if ((r != null) && (r.size() > 0)) {
                                v.forEach((level, value) -> {
                                    // Levels from the recursive call are relative to the level-4
                                    // parent. Adding TABLE_SIZE places them after this name's own
                                    // five levels, so a parent at level 0 of the deeper query
                                    // lands at level 5. Several level-4 parents add to the same
                                    // levels, each parent once.
                                    List<String> merged = r.computeIfAbsent(level + TABLE_SIZE, k -> new ArrayList<String>());
                                    value.stream().filter(p -> !merged.contains(p)).forEach(merged::add);
                                });
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    // Selects "derived", "derived.derived", ... up to nthTableSize levels for each name.
    protected static Map<String, Map<Integer, List<String>>> getDerivedParents(Context context, Collection<String> names, ElementType elemType,
        int nthTableSize) {
        // For nthTableSize 3 the selectables are derived, derived.derived and
        // derived.derived.derived, and a selectable's index in the list is its level.
        StringBuilder queryAttr = new StringBuilder();
        List<String> attributsName = new ArrayList<String>();
        String first = "";
        String next = ".";
        String derivedWord = "derived";

        for (int i = 0; i < nthTableSize; i++) {
            queryAttr.append(first);
            queryAttr.append(derivedWord);
            attributsName.add(queryAttr.toString());
            first = next;
        }

        // One query covers all names and all selectables.
        Map<String, JsonObject> typesProp = MQLServices.getPropertiesOfAdminType(context, ENONavUtils.getAdminTypeForElementType(elemType), names,
            attributsName);

        Map<String, Map<Integer, List<String>>> result = new HashMap<String, Map<Integer, List<String>>>();

        for (Entry<String, JsonObject> e : typesProp.entrySet()) {
            String name = e.getKey();
            JsonObject properties = e.getValue();
            int nbLevel = 0;
            Map<Integer, List<String>> parentsByLevel = new HashMap<Integer, List<String>>();
            // Reading stops at the first selectable with no array, so levels stay contiguous from
            // 0. Each level is sorted, which fixes the order that later matches scan.
            for (String att : attributsName) {
                List<String> levelDerivedParents = JsonServices.getArrayToList(properties, att);
                if (levelDerivedParents == null) {
                    break;
                }
                Collections.sort(levelDerivedParents);
                parentsByLevel.put(nbLevel, levelDerivedParents);
                nbLevel++;
            }
            result.put(name, parentsByLevel);
        }

        return result;
    }

    /**
     * True when baseObj has targetType itself, or when MQL reports baseObj's type as a derivative
     * of targetType; any failure yields false.
     */
    public static boolean isKindOf(final ENOUObjectItf baseObj, Context context, String targetType) {
        PCSServices.startMeasure(context, PCS_GET_IS_KIND_OF);

        // The same-type shortcut stops the measure and returns at once.
        if (baseObj.getType(context).equals(targetType)) {
            PCSServices.stopMeasure(context, PCS_GET_IS_KIND_OF);
            return true;
        }
        // Prints targetType with the selectable derivative[baseType]; the answer is read from the
        // second line of the output, after "=".
        List<String> args = Arrays.asList(targetType, "derivative[" + baseObj.getType(context) + "]");
        String queryGetDerivatives = "print type $1 select $2";
        // Only the relationship flag changes the command; every other object is printed as a type.
        if (baseObj.isRelationship()) {
            queryGetDerivatives = "print rel $1 select $2";
        }

        MQLCommand mqlCmd = new MQLCommand();
        boolean is = false;
        try {
            mqlCmd.executeCommand(context, queryGetDerivatives, args);
            String res = mqlCmd.getResult();
            String[] lines = res.split("\n");
            // Output with fewer than two lines or no "=" leaves false, and only the exact text
            // TRUE after trimming gives true.
            if (lines.length > 1) {
                String[] result = lines[1].split("=");
                if (result.length > 1)
                    is = result[1].trim().equals("TRUE");
            }
        } catch (MatrixException me) {
            // The error is logged and false returned, and the measure is still stopped below.
            _log.log(Level.SEVERE, "Can't find type derivative : " + queryGetDerivatives, me);
        }

        PCSServices.stopMeasure(context, PCS_GET_IS_KIND_OF);
        return is;
    }

    public static String[] getDerivatives(Context context, String typName, ENONavUtils.ElementType elemType) {
        PCSServices.startMeasure(context, PCS_GET_DERIVATIVE);

        MQLCommand mqlCmd = new MQLCommand();
        // The command follows the element type; BUSINESSOBJECT and null both use print type.
        String queryGetDerivatives = (elemType == ElementType.INTERFACE) ? "print interface $1 select $2 dump $3"
            : (elemType == ElementType.RELATIONSHIP) ? "print rel $1 select $2 dump $3" : "print type $1 select $2 dump $3";
        // dump with "|" joins several values with that character, so they can be split below.
        List<String> arguments = Arrays.asList(typName, "derivative", "|");

        String[] res = null;

        try {
            mqlCmd.executeCommand(context, queryGetDerivatives, arguments);
            // One trailing newline is stripped before splitting: "B|C\n" gives [B, C]. Empty
            // output gives an array holding one empty string.
            res = mqlCmd.getResult().replaceFirst("\n$", "").split("\\|");
        } catch (MatrixException me) {
            // On failure res stays null, so callers must check before using it.
            _log.log(Level.SEVERE, "Can't find type derivative : " + queryGetDerivatives, me);
        }

        PCSServices.stopMeasure(context, PCS_GET_DERIVATIVE);

        return res;
    }
}
