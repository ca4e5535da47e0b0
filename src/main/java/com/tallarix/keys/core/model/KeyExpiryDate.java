package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

//
///////////////////////////////////////////////////////////////////////////////
// ------------------------------------------------------------------------
//                             K e y E x p i r y D a t e
// ------------------------------------------------------------------------

/**
 * Class to handle Expiry Date expiration.
 */

public class KeyExpiryDate
implements IKeyExpiryData
{
	/**
	 * Checks whether the given expiry date lies before today.
	 *
	 * @param _keyExpiryDate the expiry date to check
	 *
	 * @return true if the date has passed
	 */
	public static boolean isExpired (final KeyExpiryDate _keyExpiryDate) {
		// The comparison is by calendar day only, so a key whose expiry day is today gives 0 and
		// stays valid until the day is over.
		final Date dateToday = new Date (System.currentTimeMillis ());
		final int daysApart = _keyExpiryDate.getDaysApart (dateToday);

		if (daysApart < 0) {
			return true;
		}

		// Fall through to default and return false
		return false;

	}

	/**
	 * Converts a number of days since Jan 1, 2007 into a date.
	 *
	 * @param _daysSinceRossEpoch days since Jan 1, 2007
	 *
	 * @return the resulting date
	 *
	 * @throws RKException if the number of days is out of range
	 */
	public static Date convertToDate (final int _daysSinceRossEpoch) throws RKException {
		// Valid range is 0 to MAX_DAYS (65535), and both bounds throw the same RKException code 4.
		if (_daysSinceRossEpoch > KeyExpiryDate.MAX_DAYS)
			throw new RKException (4);
		if (_daysSinceRossEpoch < 0)
			throw new RKException (4);

		// The default time zone applies, so the result is local midnight. The millisecond field is
		// cleared separately because set(y, m, d, h, m, s) leaves it untouched.
		final Calendar baseDate = Calendar.getInstance ();
		baseDate.set (Calendar.MILLISECOND, 0);
		baseDate.set (2007, Calendar.JANUARY, 1, 0, 0, 0);
		// Days are added rather than milliseconds, so the result stays at local midnight across
		// daylight-saving changes. For example, 31 gives Feb 1, 2007.
		baseDate.add (Calendar.DAY_OF_YEAR, _daysSinceRossEpoch);
		return baseDate.getTime ();
	}

	public KeyExpiryDate (byte[] _expiryData)
	{
		// Move the data over to allow it to be positive.
		final byte[] specialBytes = new byte[_expiryData.length + 1];
		// For example, {0xFF, 0xFF} reads as 65535 with the leading zero byte, but would read as
		// -1 without it.
		for (int i = 0; i < _expiryData.length; i++) {
			specialBytes[i + 1] = _expiryData[i];
		}
		// Create the BigInteger.
		final BigInteger bigI = new BigInteger (specialBytes);
		// Convert the BigInteger into the date
		final int daysToExpiry = bigI.intValue ();
		final Calendar baseDate = Calendar.getInstance ();
		baseDate.set (Calendar.MILLISECOND, 0);
		baseDate.set (2007, Calendar.JANUARY, 1, 0, 0, 0);
		baseDate.add (Calendar.DAY_OF_YEAR, daysToExpiry);
		this.expiryDate = baseDate.getTime ();
		// The input array itself is kept, so getData returns exactly the bytes this was built
		// from.
		this.expiryData = _expiryData;
	}

	/**
	 * Creates an expiry date from a number of days since Jan 1, 2007.
	 * @param _daysToExpiry number of days since Jan 1, 2007
	 * @throws RKException if the number of days is out of range
	 */

	public KeyExpiryDate (final int _daysToExpiry) throws RKException {
		// set key expiry date
		this.expiryDate = convertToDate (_daysToExpiry);
		// Get the expiry data.
		// Create the BigInteger.
		final BigInteger bigI = BigInteger.valueOf (_daysToExpiry);
		// toByteArray is signed two's complement, so 200 becomes {0x00, 0xC8} and 65535 becomes
		// {0x00, 0xFF, 0xFF}. The byte constructor reads both back to the same value.
		this.expiryData = bigI.toByteArray ();
	}

	/**
	 * Creates an expiry from the given date, truncated to midnight.
	 *
	 * @param _expiryDate the expiry date
	 *
	 * @throws RKException if the date lies outside the supported range
	 */
	public KeyExpiryDate (final Date _expiryDate) throws RKException {
		// Truncating to local midnight keeps the time of day from changing the day count.
		final Calendar fixedDate = Calendar.getInstance ();
		fixedDate.setTimeInMillis (_expiryDate.getTime ());
		fixedDate.set (Calendar.HOUR_OF_DAY, 0);
		fixedDate.set (Calendar.MINUTE, 0);
		fixedDate.set (Calendar.SECOND, 0);
		fixedDate.set (Calendar.MILLISECOND, 0);
		// Convert the time that it expires.
		final Calendar baseDate = Calendar.getInstance ();
		baseDate.set (2007, Calendar.JANUARY, 1, 0, 0, 0);
		baseDate.set (Calendar.MILLISECOND, 0);
		final long timeDifference = KeyExpiryDate.getDaysBetween (baseDate.getTime (), fixedDate.getTime ());
		final BigInteger bigI = BigInteger.valueOf (timeDifference);
		if (timeDifference > KeyExpiryDate.MAX_DAYS) {
			// Throw an exception if the number of days past the base date exceeds that which the product can decode.
			throw new RKException (4);
		}
		if (timeDifference < 0) {
			throw new RKException (4);
		}

		// The stored date is the truncated one, so getExpiryDate loses any time of day the
		// argument had.
		this.expiryData = bigI.toByteArray ();
		this.expiryDate = fixedDate.getTime ();
	}

	/**
	 * Returns the number of whole days between two dates, ignoring the time of day.
	 *
	 * @param _startDate the start date
	 * @param _endDate the end date
	 *
	 * @return the number of days from start to end
	 */
	public static long getDaysBetween (final Date _startDate, final Date _endDate) {
		final Calendar startDateFixed = Calendar.getInstance ();
		startDateFixed.setTimeInMillis (_startDate.getTime ());
		startDateFixed.set (Calendar.HOUR_OF_DAY, 0);
		startDateFixed.set (Calendar.MINUTE, 0);
		startDateFixed.set (Calendar.SECOND, 0);
		startDateFixed.set (Calendar.MILLISECOND, 0);

		// Adding the zone offset, including daylight saving, makes every day exactly
		// MILLISECONDS_PER_DAY long. Without it, 30 days across a spring-forward change is 30 *
		// 86400000 - 3600000 ms, and the division would give 29.
		final long startDateTime =
				startDateFixed.getTimeInMillis () + startDateFixed.getTimeZone ().getOffset (startDateFixed.getTimeInMillis ())
				;

		final Calendar endDateFixed = Calendar.getInstance ();
		endDateFixed.setTimeInMillis (_endDate.getTime ());
		endDateFixed.set (Calendar.HOUR_OF_DAY, 0);
		endDateFixed.set (Calendar.MINUTE, 0);
		endDateFixed.set (Calendar.SECOND, 0);
		endDateFixed.set (Calendar.MILLISECOND, 0);

		final long endDateTime =
				endDateFixed.getTimeInMillis () + endDateFixed.getTimeZone ().getOffset (endDateFixed.getTimeInMillis ())
				;

		// The result is negative when the end date lies before the start date.
		return (endDateTime - startDateTime) / KeyExpiryDate.MILLISECONDS_PER_DAY;
	}

	@Override
	public int getExpiryType () {
		return 1;
	}

	/**
	 * Get the expiry date.
	 *
	 * @return the expiry date
	 */
	public Date getExpiryDate () {
		return this.expiryDate;
	}

	/**
	 * Returns the byte array representation of the date.
	 *
	 * @return the byte array representation of the date.
	 */
	@Override
	public byte[] getData () {
		return this.expiryData;
	}

	/**
	 * @param _date the date to compare against
	 *
	 * @return the number of days apart
	 */
	public int getDaysApart (final Date _date) {
		// This is positive when the expiry lies after _date and negative once it has passed.
		return (int) KeyExpiryDate.getDaysBetween (_date, this.expiryDate);
	}

	/**
	 * @return true if this expiry date has passed
	 */
	public boolean isExpired () {
		return KeyExpiryDate.isExpired (this);
	}

	@Override
	public int compareTo (final IKeyExpiryData _other) {
		return KeyExpiryDate.comparator.compare (this, _other);
	}

	@Override
	public String toString () {
		// The date uses the default locale's long style.
		return MessageFormat.format (RKConsts.messagesBundle.getString ("keyexpiry.date"),
				DateFormat.getDateInstance (DateFormat.LONG).format (getExpiryDate ())
				);
	}

	// Private Data:
	/** Comparator for expiry data */
	private static KeyExpiryComparator comparator = new KeyExpiryComparator ();

	/** The expiry date */
	private Date expiryDate;
	/** The data that represents the expiry date */
	private byte[] expiryData;

	/**
	 * This is 86,400,000, computed in int, which does not overflow.
	 */
	public static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
	public static final int MAX_DAYS = 0xFFFF;

}
