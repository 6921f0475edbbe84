package com.lanvebex.basicServicesClasses;

import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

/**
 * Unit conversion through the knowledge dictionary, returning plain-notation strings with a dot
 * separator.
 */
public class DictionaryServices {

    /**
     * Rounds the value to 14 significant digits.
     */
    private static double aroundValue(double aValue) {
        return aroundValue(aValue, 14);
    }

    /**
     * Rounds the value to the given number of significant digits.
     */
    private static double aroundValue(double aValue, int aNbSig) {
        // Zero is returned early because log10(0) is negative infinity.
        if (aValue == 0.) return 0.;
        // Example: 123.456 with 4 digits gives exponent -4+2=-2, round(12345.6)=12346, and
        // "12346E-2" parses to 123.46. The exponent uses a rounded log, so the kept digit count
        // can be one off.
        long exponent = -aNbSig + Math.round(Math.log10(Math.abs(aValue)));
        return Double.parseDouble(Math.round((aValue) / Math.pow(10, exponent)) + "E" + exponent);
    }


    /**
     * @param iContext the context
     * @param iValue the value to convert
     * @param iMagnitude the magnitude name of the value to convert
     * @param iFromUnit the unit name of the value to convert (may be null)
     * @param iDestinationUnit the destination unit name (may be null)
     * @return the converted value as a String or null if an error occurred
     */
    public static String convertValue(Context iContext, String iValue, String iMagnitude, String iFromUnit, String iDestinationUnit) {
        String oValue = null;

        // A null from the list version means an unknown magnitude or unit, so the single value is
        // also null.
        List<String> aListOfValue = convertValue(iContext, Arrays.asList(iValue), iMagnitude, iFromUnit, iDestinationUnit);
        if (aListOfValue != null && !aListOfValue.isEmpty())
            oValue = aListOfValue.get(0);

        return oValue;
    }


    /**
     * @param iContext the context
     * @param iListOfValue a list to convert (a value may be empty, in which case it is kept as is)
     * @param iMagnitude the magnitude name of the value to convert
     * @param iFromUnit the unit name of the value to convert (may be null)
     * @param iDestinationUnit the destination unit name (may be null)
     * @return a list of converted value in the same order as the iListOfValue given as parameter
     *      null if the magnitude does not exist in the dictionary or the unit does not exist for the magnitude
     */
    public static List<String> convertValue(Context iContext, Collection<String> iListOfValue, String iMagnitude, String iFromUnit,
                                            String iDestinationUnit) {
        List<String> oListOfValue = null;
        if ((iMagnitude != null) && (!iMagnitude.isEmpty())) {
            IKweMagnitude kcpMagnitude = KweInterfacesServices.getKweDictionary()
                    .findMagnitude(iContext, iMagnitude.replaceFirst("^DSDim_", ""));
            if (kcpMagnitude != null) {
                for (String aValue : iListOfValue) {
                    String aValueToAdd = aValue;
                    // Empty strings pass through unchanged; any other non-number makes parseDouble
                    // throw NumberFormatException.
                    if (!aValue.isEmpty()) {
                        double aRealValue = Double.parseDouble(aValue);

                        IKweUnit kcpFromUnit = null;
                        IKweUnit kcpDestinationUnit = null;
                        IKweUnit[] kcpUnitList = kcpMagnitude.getUnits();

                        // Counts the requested units; the scan stops once all are found, and any
                        // leftover means a unit name is unknown.
                        int nbValueToFind = 0;
                        if (iFromUnit != null)
                            nbValueToFind++;
                        if (iDestinationUnit != null)
                            nbValueToFind++;

                        for (IKweUnit aKCPUnit : kcpUnitList) {
                            // When the from and destination names are equal, the unit matches
                            // both, so the count reaches 0.
                            if (iFromUnit != null && iFromUnit.equals(aKCPUnit.getName())) {
                                kcpFromUnit = aKCPUnit;
                                nbValueToFind--;
                            }
                            if (iDestinationUnit != null && iDestinationUnit.equals(aKCPUnit.getName())) {
                                kcpDestinationUnit = aKCPUnit;
                                nbValueToFind--;
                            }

                            if (nbValueToFind <= 0)
                                break;
                        }

                        // An unknown unit discards values already converted and returns null for
                        // the whole call.
                        if (nbValueToFind != 0)
                            return null;

                        // The value goes first into the magnitude's base unit and then into the
                        // destination, and is rounded to 14 significant digits only when a
                        // destination is given.
                        if (kcpFromUnit != null)
                            aRealValue = kcpFromUnit.convert(aRealValue); // convert the value in magnitude unit
                        if (kcpDestinationUnit != null)
                            aRealValue = aroundValue(kcpDestinationUnit.value(aRealValue)); // convert the value in destination unit

                        // prevent to have a value like 1.0E16
                        aValueToAdd = BigDecimal.valueOf(aRealValue).toPlainString();

                        // force the dot as the decimal separator
                        aValueToAdd = String.format("%s", aValueToAdd);
                        aValueToAdd = aValueToAdd.replace(",", ".");
                    }

                    // Created lazily, so an empty input list also returns null.
                    if (oListOfValue == null)
                        oListOfValue = new ArrayList<String>();
                    oListOfValue.add(aValueToAdd);
                }
            }
        }

        return oListOfValue;
    }
}
