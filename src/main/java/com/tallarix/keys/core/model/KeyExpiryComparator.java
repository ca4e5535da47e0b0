/*
 * Ranks expiry records first by type and then within a type. In ascending order it runs from
 * expired dates, through short-type and use-count expiry, to unexpired dates and finally records
 * with no expiry. Pairs of types are tested in a fixed order, and the date casts rely on the type
 * code matching the concrete class.
 */
package com.tallarix.keys.core.model;

import java.util.Comparator;

public class KeyExpiryComparator implements Comparator<IKeyExpiryData>
{
    public int compare(IKeyExpiryData o1, IKeyExpiryData o2)
    {
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_NONE && o2.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_NONE)
            return 1;
        if (o1.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_NONE && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_NONE)
            return -1;
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_NONE && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_NONE)
            return 0;
        // An unexpired date ranks above every type except NONE, which the checks above already
        // handled. An expired date skips this check and the next, then falls through to the USES
        // and SHORT rules and ranks below both.
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_DATE && !((KeyExpiryDate)o1).isExpired() && o2.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_DATE)
            return 1;
        if (o1.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_DATE && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_DATE && !((KeyExpiryDate)o2).isExpired())
            return -1;
        // Two dates compare by expiry date whether or not they have expired, with earlier dates
        // ranking lower.
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_DATE && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_DATE)
            return ((KeyExpiryDate)o1).getExpiryDate().compareTo(((KeyExpiryDate)o2).getExpiryDate());
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_USES && o2.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_USES)
            return 1;
        if (o1.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_USES && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_USES)
            return -1;
        // Two use-count records compare by total uses, so totals of 50 and 100 give a negative
        // result.
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_USES && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_USES)
            return Integer.valueOf(((KeyExpiryNumUses)o1).getTotalUses()).compareTo(Integer.valueOf(((KeyExpiryNumUses)o2).getTotalUses()));
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_SHORT && o2.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_SHORT)
            return 1;
        if (o1.getExpiryType() != IKeyExpiryData.EXPIRY_TYPE_SHORT && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_SHORT)
            return -1;
        // Two SHORT records always tie, since their data is not compared.
        if (o1.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_SHORT && o2.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_SHORT)
            return 0;
        // Reached for pairs that no rule above ranks, such as two type codes outside 0 to 3, which
        // are treated as equal.
        return 0;
    }
}
