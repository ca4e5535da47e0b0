package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;

//
///////////////////////////////////////////////////////////////////////////////
// ----------------------------------------------------------------------------
//                                        K e y E x p i r y N o n e
// ----------------------------------------------------------------------------

/**
 * Permanent keys dont expire.
 */

public class KeyExpiryNone
implements IKeyExpiryData
{
	/**
	 * @param _keyPackBytes ignored
	 */
	public KeyExpiryNone (final byte[] _keyPackBytes) {
		// The bytes are ignored, and every instance encodes as the same single zero byte.
		this ();
	}

	public KeyExpiryNone () {
		super ();
		this.byteArray = new byte[1];
		this.byteArray[0] = 0;
	}

	@Override
	public int getExpiryType () {
		// Code 0 is also what KeyExpiryFactory falls back to for unknown types.
		return 0;
	}

	@Override
	public byte[] getData () {

		return this.byteArray;
	}

	@Override
	public int compareTo (final IKeyExpiryData _other) {
		return KeyExpiryNone.comparator.compare (this, _other);
	}

	@Override
	public String toString () {
		return RKConsts.messagesBundle.getString ("keyexpiry.none");
	}

	// Private Data:
	private byte[] byteArray;
	private static KeyExpiryComparator comparator = new KeyExpiryComparator ();

}
