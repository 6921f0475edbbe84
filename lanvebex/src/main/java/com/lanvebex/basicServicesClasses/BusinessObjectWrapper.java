/*
 * Wraps a BusinessObject with a cached object id, an MQL-based type inheritance check and two
 * expansions that return the target objects of related relationships. The id constructor records
 * the id at once, while the BusinessObject constructor leaves it null, so isKindOf fetches it on
 * first use. Both expansion methods build ExpandParams, walk an ExpansionIterator keeping only
 * each relationship's target, close the iterator and return the list in iteration order.
 * newInstance wraps the id constructor and rethrows its failure.
 */
package com.lanvebex.basicServicesClasses;

import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObjectWrapper extends BusinessObject {
    public static final boolean CHECK_HIDDEN = true;
    public static final short PAGE_SIZE = 1000;
    public static final boolean PREVENT_DUPLICATES = false;
    public static final boolean LIST = false;
    /**
     * The id of this object, recorded by the id constructor or on the first isKindOf.
     */
    public String _identifier = null;

    /**
     * The id is not recorded here; isKindOf reads it from the object on its first call.
     */
    public BusinessObjectWrapper(Context context, BusinessObject busObj) {
        super(busObj);
    }

    public BusinessObjectWrapper(Context context, String strObjectId) throws MatrixException {
        super(strObjectId);
        _identifier = strObjectId;
    }

    public boolean isKindOf(Context context, String sType) throws Exception {
        boolean bResult = false;
        // A null type answers false without querying the database.
        if (sType == null) {
            return bResult;
        } else {
            // Filled only when still null, so the id is fetched once per instance.
            if (_identifier == null)
                _identifier = getObjectId(context);

            // The $1 and $2 placeholders are filled in order from the argument array, so the id
            // and select travel as arguments rather than being spliced into the command text.
            String sMQLCommand = "print bus $1 select $2 dump";
            String sMQLArg1 = _identifier;
            // For sType Part the select is type.kindof[Part]; dump prints just its value.
            String sMQLArg2 = "type.kindof[" + sType + "]";
            String sResult = MqlUtil.mqlCommand(context, sMQLCommand, new String[]{sMQLArg1, sMQLArg2});

            // Only a TRUE result, in any letter case, gives true; FALSE, an empty string or any
            // other output gives false.
            if ("TRUE".equalsIgnoreCase(sResult))
                bResult = true;

            return bResult;
        }
    }


    public ArrayList<BusinessObjectWithSelect> getFirstLevel3DShapeChildList(Context context) throws Exception {
        ArrayList<BusinessObjectWithSelect> tReturn = new ArrayList<BusinessObjectWithSelect>();

        ExpandParams params = ExpandParams.getParams();
        // Any relationship name is followed from this object's from side, keeping targets that
        // match type pattern 3DShape, one level deep since recurse is 1.
        params.setRelPattern("*");
        params.setTypePattern("3DShape");
        params.setRelSelects(StringList.create(new String[0]));
        // Each returned target carries only its physicalid select.
        params.setBusSelects(StringList.create(new String[]{"physicalid"}));
        params.setGetFrom(true);
        params.setLimit((short)0);
        params.setRecurse((short)1);

        ExpansionIterator iter = getExpansionIterator(context, params);
        while (iter.hasNext()) {
            // Of each RelationshipWithSelect only its target object is kept;
            // relationship data is discarded.
            RelationshipWithSelect rel = iter.next();
            tReturn.add(rel.getTarget());
        }
        iter.close();

        return tReturn;
    }


    public ArrayList<BusinessObjectWithSelect> getRelatedObjects(Context context,
                                                                 String relPattern,
                                                                 String typePattern,
                                                                 StringList busSelects,
                                                                 StringList relSelects,
                                                                 boolean getTo,
                                                                 boolean getFrom,
                                                                 short recursionLimit,
                                                                 String objWhere,
                                                                 String relWhere,
                                                                 int filter)
            throws Exception {

        ArrayList<BusinessObjectWithSelect> tReturn = new ArrayList<BusinessObjectWithSelect>();

        ExpandParams params = ExpandParams.getParams();
        params.setRelPattern(relPattern);
        params.setTypePattern(typePattern);
        params.setRelSelects(StringList.create(relSelects));
        params.setBusSelects(StringList.create(busSelects));
        params.setGetFrom(getFrom);
        params.setGetTo(getTo);
        // The int filter is narrowed to short, so values past 32767 wrap; for example, 40000
        // becomes -25536.
        params.setLimit((short)filter);
        params.setRecurse(recursionLimit);
        params.setObjWhere(objWhere);
        params.setRelWhere(relWhere);
        ExpansionIterator iter = getExpansionIterator(context, params);

        while (iter.hasNext()) {
            RelationshipWithSelect rel = iter.next();
            tReturn.add(rel.getTarget());
        }
        iter.close();

        return tReturn;

    }


    /**
     * Either returns a constructed wrapper or, after printing the stack trace, rethrows the same
     * MatrixException, so it never returns null.
     */
    public static BusinessObjectWrapper newInstance(Context context, String strObjectId)
            throws MatrixException {

        BusinessObjectWrapper busObjWID = null;
        try {
            busObjWID = new BusinessObjectWrapper(context, strObjectId);
        } catch (MatrixException e) {
            System.out.println(" Exception ");
            e.printStackTrace();
            throw e;
        }
        return busObjWID;
    }
}
