/*
 * Exercises MiniByteAppender, a bit buffer that appends numbers and bytes at chosen bit widths and
 * reads bit ranges back. It splits the bits into fixed-width mini bytes and maps those to and from
 * the characters of an alphabet. The first test traces one 25-bit buffer through every step. The
 * second checks that each invalid call throws an AppenderException carrying the expected code and
 * message text.
 */
package com.tallarix.keys.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Job 12: bit packing and its errors.
 */
public class MiniByteAppenderTest {
	/**
	 * The alphabet has 32 characters, so each 5-bit mini byte (0 to 31) picks exactly one, with
	 * index 18 giving K and 15 giving G.
	 */
	private static final String ALPHABET = "0123456789BCDEFGHJKLMNPQRSTVWXYZ";

	@Test
	public void job12_bitPacking() {
		MiniByteAppender mba = new MiniByteAppender(5);
		mba.appendNumber(9, 4);
		assertEquals("1001", mba.toBinaryString());
		// 200 in 12 bits is 000011001000, appended after 1001.
		mba.appendNumber(200, 12);
		assertEquals("1001000011001000", mba.toBinaryString());
		mba.appendBytes(new byte[] { (byte) 0xFF }, 4);
		assertEquals(20, mba.length());
		assertEquals(0xF, mba.getNumber(16, 20));
		// Bits 8 to 19 are 1100 1000 1111, and these 12 bits come back right-aligned in two bytes
		// as 0x0C8F.
		assertArrayEquals(new byte[] { 0x0C, (byte) 0x8F }, mba.getData(8, 20));
		// Only the low 5 bits of 0x23 are taken (00011), giving 25 bits that split into five mini
		// bytes: 10010, 00011, 00100, 01111 and 00011, which are 18, 3, 4, 15 and 3.
		mba.appendMiniBytes(new byte[] { 0x23 }, 5);
		assertEquals("00011", mba.toBinaryString().substring(20));
		assertArrayEquals(new byte[] { 18, 3, 4, 15, 3 }, mba.getMiniBytes());

		String text = mba.toAlphabet(ALPHABET);
		assertEquals("K34G3", text);
		assertEquals(mba.toBinaryString(), new MiniByteAppender(5, text, ALPHABET).toBinaryString());

		// XOR with five mini bytes of 1 flips the lowest bit of each: 18 becomes 19 (L), 3 becomes
		// 2, 4 becomes 5 and 15 becomes 14 (F).
		MiniByteAppender xored = MiniByteAppender.xorMiniBytes(mba, new MiniByteAppender(5, "11111", ALPHABET));
		assertEquals("L25F2", xored.toAlphabet(ALPHABET));

		// Dropping the 5 appended bits and the leading 1001 leaves only the 16 bits from 200 and
		// 0xF.
		mba.removeBitsFromEnd(5);
		mba.removeBitsFromStart(4);
		assertEquals("0000110010001111", mba.toBinaryString());
	}

	@Test
	public void appenderErrorsCarryTheirCodeAndText() {
		Runnable[] failing = { () -> new MiniByteAppender(0), () -> new MiniByteAppender(9),
				() -> new MiniByteAppender(5).appendNumber(1, -1), () -> new MiniByteAppender(6, "0", ALPHABET).toAlphabet(ALPHABET),
				() -> new MiniByteAppender(5, new byte[] { 1 }).getMiniBytes(0, 3),
				() -> MiniByteAppender.xorMiniBytes(new MiniByteAppender(5, "12", ALPHABET), new MiniByteAppender(5, "1", ALPHABET)) };
		// The codes match the cases in order: a width outside 1 to 8, a negative bit count, and a
		// 6-bit width needing 64 characters from a 32-character alphabet. Then come a range that
		// is not a multiple of the width, and mini-byte counts that differ.
		int[] codes = { 1, 1, 2, 3, 4, 5 };
		String[] texts = { "1 to 8 bits", "1 to 8 bits", "must not be negative", "too few characters", "not a multiple",
				"different lengths" };
		for (int i = 0; i < failing.length; i++) {
			try {
				failing[i].run();
				fail("case " + i);
			} catch (AppenderException e) {
				assertEquals(codes[i], e.getCode());
				assertEquals(e.getMessage(), true, e.getMessage().contains(texts[i]));
			}
		}
		assertEquals(AppenderException.CODE_OTHER, new AppenderException("free text").getCode());
	}
}
