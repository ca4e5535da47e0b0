package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;

//
///////////////////////////////////////////////////////////////////////////////
// -----------------------------------------------------------------------------------------------
//                                                K e y E x p i r y S h o r t T r i a l
// -----------------------------------------------------------------------------------------------

/**
 * Short trial expiry.
 */

public class KeyExpiryShortTrial
    extends KeyExpiryRandomID
{
    public KeyExpiryShortTrial(byte[] _keyPackBytes)
    {
        super(_keyPackBytes);
    }

    /**
     * Creates a new KeyExpiryShortTrial object.
     *
     * @param _randomID the random ID
     */
    public KeyExpiryShortTrial(int _randomID)
    {
        // With an empty prefix, the encoded data holds only the random ID.
        super(_randomID, new byte[0]);
    }

    @Override public int getExpiryType()
    {
        // KeyPack.addKey drops keys with this expiry type because it extends KeyExpiryRandomID.
        return 2;
    }

    @Override public int compareTo(final IKeyExpiryData _other)
    {
        return KeyExpiryShortTrial.comparator.compare(this, _other);
    }

    @Override public String toString()
    {
        return RKConsts.messagesBundle.getString("keyexpiry.shorttrial");
    }

    // Private Data:
    private static KeyExpiryComparator comparator = new KeyExpiryComparator();
}
