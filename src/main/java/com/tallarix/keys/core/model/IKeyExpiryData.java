/*
 * Common view of a key's expiry record: its type code and raw bytes, with a natural ordering used
 * to rank keys.
 */
package com.tallarix.keys.core.model;

public interface IKeyExpiryData extends Comparable<IKeyExpiryData>
{
    /**
     * The four type codes 0 to 3 exactly fill the two bits KeyData reserves for the expiry type.
     */
    public static final int EXPIRY_TYPE_NONE = 0;

    public static final int EXPIRY_TYPE_DATE = 1;

    public static final int EXPIRY_TYPE_SHORT = 2;

    public static final int EXPIRY_TYPE_USES = 3;

    public int getExpiryType();

    public byte[] getData();
}
