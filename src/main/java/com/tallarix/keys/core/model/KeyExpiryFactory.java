package com.tallarix.keys.core.model;

//
///////////////////////////////////////////////////////////////////////////////
// -----------------------------------------------------------------------------------------------
//                                       K e y E x p i r y F a c t o r y
// -----------------------------------------------------------------------------------------------

/**
 * Factory to make Key Expiry data.
 */

public class KeyExpiryFactory {
	/**
	 * Creates the expiry data for the given type.
	 *
	 * @param _type the expiry type
	 * @param _data the encoded expiry data
	 *
	 * @return the expiry data, or a non-expiring one for unknown types
	 */
	public static IKeyExpiryData getKeyExpiry (final int _type, final byte[] _data) {
		// These codes match getExpiryType of each class: 0 none, 1 date, 2 short trial, 3 number
		// of uses.
		switch (_type) {
			case 0 : {
				return new KeyExpiryNone (_data);
			}

			case 1 : {
				return new KeyExpiryDate (_data);
			}

			case 2 : {
				return new KeyExpiryShortTrial (_data);
			}

			case 3 : {
				return new KeyExpiryNumUses (_data);
			}

			// An unknown code gives a non-expiring key. Its data is dropped, so getData returns
			// one zero byte.
			default : {
				return new KeyExpiryNone (_data);
			}
		}
	}
}
