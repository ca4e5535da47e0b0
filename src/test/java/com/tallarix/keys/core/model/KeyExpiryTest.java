/*
 * Checks four kinds of key expiry: a day count from a fixed base day, a use count with a random
 * ID, a short trial, and no expiry. Each kind is turned into its data bytes, read back through
 * KeyExpiryFactory by type number, and its text form is compared. Two more tests hold the day
 * count to an unsigned 16-bit range and check the order KeyExpiryComparator gives.
 */
package com.tallarix.keys.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.keys.core.RKException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Job 10: the expiry rules of keys.
 */
public class KeyExpiryTest {

	/**
	 * Returns local midnight of the given day. clear() drops the current time that getInstance()
	 * carries, so equal days give equal Date values. The month is zero-based, as the Calendar
	 * constants are.
	 */
	private static Date day(int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, dayOfMonth);
		return c.getTime();
	}

	@Test
	public void job10_keyExpiryRules() throws Exception {
		// Day 31 falls on the first day of the second month, so day zero is the first day of that
		// year. A day ten days earlier is therefore 10 apart.
		KeyExpiryDate date = new KeyExpiryDate(31);
		assertEquals(day(2007, Calendar.FEBRUARY, 1), date.getExpiryDate());
		assertEquals(date.getExpiryDate(), new KeyExpiryDate(date.getData()).getExpiryDate());
		assertEquals(date.getExpiryDate(), new KeyExpiryDate(day(2007, Calendar.FEBRUARY, 1)).getExpiryDate());
		assertEquals(10, date.getDaysApart(day(2007, Calendar.JANUARY, 22)));
		// isExpired compares against the current clock.
		assertTrue(date.isExpired());
		assertEquals("Expires on " + DateFormat.getDateInstance(DateFormat.LONG).format(date.getExpiryDate()), date.toString());

		KeyExpiryNumUses uses = new KeyExpiryNumUses(300, (byte) 7);
		// Type 3 reads the bytes back as a use count, and the round trip keeps both the random ID
		// 300 and the 7 uses.
		KeyExpiryNumUses usesBack = (KeyExpiryNumUses) KeyExpiryFactory.getKeyExpiry(3, uses.getData());
		assertEquals(7, usesBack.getTotalUses());
		assertEquals(300, usesBack.getRandomID());
		assertEquals("Expires after 7 uses", usesBack.toString());

		KeyExpiryShortTrial trial = (KeyExpiryShortTrial) KeyExpiryFactory.getKeyExpiry(2, new KeyExpiryShortTrial(511).getData());
		assertEquals(511, trial.getRandomID());
		assertEquals("Short trial", trial.toString());

		assertTrue(KeyExpiryFactory.getKeyExpiry(1, date.getData()) instanceof KeyExpiryDate);
		// Types 0 and 7 both yield KeyExpiryNone, even with a data byte present.
		assertTrue(KeyExpiryFactory.getKeyExpiry(0, new byte[] { 5 }) instanceof KeyExpiryNone);
		assertTrue(KeyExpiryFactory.getKeyExpiry(7, new byte[] { 5 }) instanceof KeyExpiryNone);
		assertEquals("Never expires", new KeyExpiryNone().toString());
	}

	@Test
	public void expiryDaysStayWithin0To65535() throws Exception {
		// BigInteger with signum 1 reads the data bytes as an unsigned big-endian number, so the
		// top day count shows as 65535 and not as a negative value.
		assertEquals(65535, new java.math.BigInteger(1, new KeyExpiryDate(65535).getData()).intValue());
		assertFalse(new KeyExpiryDate(KeyExpiryDate.MAX_DAYS).isExpired());
		// One value is below zero, one is above 65535, and one is the day before day zero. Each
		// must throw CODE_VALUE_TOO_LARGE; fail() runs only when nothing was thrown.
		Object[] outOfRange = { -1, 65536, day(2006, Calendar.DECEMBER, 31) };
		for (Object value : outOfRange) {
			try {
				if (value instanceof Date) {
					new KeyExpiryDate((Date) value);
				} else {
					new KeyExpiryDate((Integer) value);
				}
				fail(String.valueOf(value));
			} catch (RKException e) {
				assertEquals(RKException.CODE_VALUE_TOO_LARGE, e.getCode());
			}
		}
	}

	@Test
	public void expiriesOrderFromExpiredToNever() throws Exception {
		IKeyExpiryData expired = new KeyExpiryDate(0);
		IKeyExpiryData trial = new KeyExpiryShortTrial(1);
		IKeyExpiryData uses = new KeyExpiryNumUses(1, (byte) 5);
		IKeyExpiryData moreUses = new KeyExpiryNumUses(1, (byte) 9);
		IKeyExpiryData future = new KeyExpiryDate(KeyExpiryDate.MAX_DAYS - 1);
		IKeyExpiryData later = new KeyExpiryDate(KeyExpiryDate.MAX_DAYS);
		IKeyExpiryData never = new KeyExpiryNone();
		List<IKeyExpiryData> expected = Arrays.asList(expired, trial, uses, moreUses, future, later, never);
		List<IKeyExpiryData> sorted = new ArrayList<IKeyExpiryData>(expected);
		// Reversing first makes the sort move every entry. The expected order is an expired date,
		// the trial, use counts from small to large, later dates, and no expiry last.
		Collections.reverse(sorted);
		Collections.sort(sorted, new KeyExpiryComparator());
		assertEquals(expected, sorted);
		assertEquals(0, new KeyExpiryNone().compareTo(never));
		// Two short trials compare equal even though their random IDs differ.
		assertEquals(0, trial.compareTo(new KeyExpiryShortTrial(2)));
	}
}
