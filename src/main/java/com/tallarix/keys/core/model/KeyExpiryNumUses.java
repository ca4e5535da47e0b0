package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;

import java.text.MessageFormat;

//
///////////////////////////////////////////////////////////////////////////////
// ------------------------------------------------------------------------------------------------
//                                              K e y E x p i r y N u m U s e s
// ------------------------------------------------------------------------------------------------

/**
 * Expiry after a number of uses.
 */

public class KeyExpiryNumUses
    extends KeyExpiryRandomID
{
    /**
     * @param _keyPackBytes the encoded expiry data
     */
    public KeyExpiryNumUses(byte[] _keyPackBytes)
    {
        super(_keyPackBytes);

        final byte[] restOfData = getRestOfData();
        // The count is the last byte before the random ID, and empty data throws
        // ArrayIndexOutOfBoundsException. A byte is signed, so counts above 127 read as negative.
        this.numUses = restOfData[restOfData.length - 1];
    }

    /**
     * Creates a new KeyExpiryNumUses object.
     *
     * @param _randomID the random ID
     * @param _numUses the number of uses
     */
    public KeyExpiryNumUses(int _randomID, byte _numUses)
    {
        // The count forms the one-byte prefix, and the 9-bit random ID follows it in the encoded
        // data.
        super(_randomID, new byte[] { _numUses });
        this.numUses = _numUses;
    }

    @Override public int getExpiryType()
    {
        return 3;
    }

    /**
     * @return the total number of uses
     */
    public int getTotalUses()
    {
        return this.numUses;
    }

    @Override public int compareTo(final IKeyExpiryData _other)
    {
        return KeyExpiryNumUses.comparator.compare(this, _other);
    }

    @Override public String toString()
    {
        return MessageFormat.format(RKConsts.messagesBundle.getString("keyexpiry.numuses"), numUses);
    }

    // Private Data:
    private byte numUses;

    private static KeyExpiryComparator comparator = new KeyExpiryComparator();
}
