package com.tallarix.keys.core.model;

import com.tallarix.keys.core.util.MiniByteAppender;

//
///////////////////////////////////////////////////////////////////////////////
// ---------------------------------------------------------------------------------------------------
//                      K e y E x p i r y R a n d o m I D
// ---------------------------------------------------------------------------------------------------

/**
 * Class to handle expiry with random ID.
 */

public abstract class KeyExpiryRandomID
    implements IKeyExpiryData
{
    // Protected Methods:
    /**
     * Creates a new KeyExpiryRandomID object.
     *
     * @param _keyPackBytes the encoded data, ending in the 9-bit random ID
     */
    protected KeyExpiryRandomID(byte[] _keyPackBytes)
    {
        this.totalData = _keyPackBytes;
        // The data ends in the 9-bit random ID, so the ID lies between 0 and 511. Everything
        // before it becomes restOfData.
        final MiniByteAppender mba = new MiniByteAppender(8, _keyPackBytes);
        this.randomID  = (int) mba.getNumber(mba.length() - 9, mba.length());
        this.restOfData    = mba.getData(0, mba.length() - 9);
    }

    /**
     * The constructor for a known random ID.
     *
     * @param _randomID the random ID
     * @param _rest     the data preceding the random ID
     */
    protected KeyExpiryRandomID(int _randomID, byte[] _rest)
    {
        this.randomID = _randomID;
        this.restOfData    = _rest;

        final MiniByteAppender mba = new MiniByteAppender(8, _rest);
        // The random ID must fit its 9-bit field, so it should lie between 0 and 511.
        mba.appendNumber(this.randomID, 9);
        // totalData is what getData returns and what the byte constructor reads back.
        this.totalData = mba.getData(0, mba.length());
    }

    /**
     * @return the data preceding the random ID
     */
    protected byte[] getRestOfData()
    {
        return this.restOfData;
    }

    // Private Data:
    private int    randomID;
    private byte[] restOfData;
    private byte[] totalData;

    // Public Methods:
    /**
     * @return the random ID
     */
    public int getRandomID()
    {
        return this.randomID;
    }

    @Override
    public byte[] getData()
    {
        return this.totalData;
    }
}
