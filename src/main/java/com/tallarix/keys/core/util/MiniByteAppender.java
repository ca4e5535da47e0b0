package com.tallarix.keys.core.util;

import java.math.BigInteger;

/**
 * Appends bits based on a given byte size, 1-8
 */
public class MiniByteAppender
{
	/**
	 * Number of bits in a regular byte
	 */
	public static final int REGULAR_BYTE_SIZE = 8;

	/**
	 * The size of a "mini Byte"
	 */
	private int miniByteSize;

	/**
	 * binString is the storage of data inside this class. It is a StringBuffer that consists of "0" and "1" characters. This is not compatible with "alphabet"
	 * strings.
	 */
	private StringBuffer binString;

	// constructors
	/**
	 * Constructor for the class.
	 *
	 * @param miniByteSize
	 *            the size of a "mini Byte", for example, 5 bits.
	 * @throws AppenderException
	 *             for an invalid byte size
	 */
	public MiniByteAppender(int miniByteSize) throws AppenderException
	{
		binString = new StringBuffer();
		// Valid sizes are 1 to 8 bits. Anything else throws, and no appender is made.
		if (miniByteSize > 0 && miniByteSize <= REGULAR_BYTE_SIZE)
		{
			this.miniByteSize = miniByteSize;
		}
		else
		{
			throw new AppenderException(AppenderException.CODE_INVALID_BYTE_SIZE);
		}
	}

	/**
	 * Constructor for class. Makes an appender with byte size "miniByteSize", and adds data "miniByteData"
	 *
	 * @param miniByteSize
	 * @param miniByteData
	 * @throws AppenderException
	 */
	public MiniByteAppender(int miniByteSize, byte[] miniByteData) throws AppenderException
	{
		this(miniByteSize);
		// Each byte adds only its low miniByteSize bits: with size 5, byte 0x23 adds "00011".
		appendMiniBytes(miniByteData, miniByteSize);
	}

	/**
	 * Creates a MiniByteAppender from a RKcoded string, which needs a given alphabet string for data reading.
	 *
	 * @param miniByteSize
	 * @param miniByteData
	 * @param alphabet
	 * @throws AppenderException
	 */
	public MiniByteAppender(int miniByteSize, String miniByteData, String alphabet) throws AppenderException
	{
		this(miniByteSize);
		for (int i = 0; i < miniByteData.length(); i++)
		{
			// A character's index in the alphabet is its value. A character not found gives -1,
			// which is appended as miniByteSize one bits.
			appendNumber(alphabet.indexOf(miniByteData.charAt(i)), miniByteSize);
		}
	}

	// public methods
	/**
	 * Returns the "mini byte size" (the length of characters that the integer values of the object is "broken into.)"
	 *
	 * @return
	 */
	public int getMiniByteSize()
	{
		return miniByteSize;
	}

	/**
	 * Returns the list of miniBytes starting from start and ending at stop bits.
	 *
	 * @param startBit
	 *            start position in bit count
	 * @param stopBit
	 *            end position (non-inclusive)
	 * @return
	 * @throws AppenderException
	 */
	public byte[] getMiniBytes(int startBit, int stopBit) throws AppenderException
	{
		String binary = toBinaryString();
		// An empty appender, or a range that is not a multiple of miniByteSize, throws. A range
		// past the end fails in substring.
		if (binary.length() == 0 || (stopBit - startBit) % miniByteSize != 0)
		{
			throw new AppenderException(AppenderException.CODE_TOTAL_BITS_NOT_DIVISIBLE_BY_BYTE_SIZE);
		}
		byte[] byteData = new byte[(stopBit - startBit) / miniByteSize];
		int byteCounter = 0;
		for (int i = startBit; i < stopBit; i += miniByteSize)
		{
			// parse as int so that full 8 bit mini bytes above 127 are accepted
			byteData[byteCounter] = (byte) Integer.parseInt(binary.substring(i, i + miniByteSize), 2);
			byteCounter++;
		}
		return byteData;
	}

	/**
	 * returns the entire contents of this appender as a byte array. The length of the array is the "data length"
	 *
	 * @return
	 * @throws AppenderException
	 */
	public byte[] getMiniBytes() throws AppenderException
	{
		return getMiniBytes(0, length());
	}

	/**
	 * Appends a number to this appender, up to numBits bits long. For example appending 9 as 4 bits would add "1001" to this appender.
	 *
	 * @param number
	 * @param numBits
	 * @throws AppenderException
	 */
	public void appendNumber(long number, int numBits) throws AppenderException
	{
		// Negative sizes throw and zero appends nothing.
		if (numBits < 0)
		{
			throw new AppenderException(AppenderException.CODE_INVALID_NUM_BITS);
		}
		if (numBits == 0)
		{
			return;
		}
		BigInteger bigI = BigInteger.valueOf(number);
		// toByteArray gives minimal two's complement bytes, so 200 becomes [0x00, 0xC8].
		// appendBytes then keeps only the low numBits bits, e.g. 9 in 4 bits gives "1001".
		appendBytes(bigI.toByteArray(), numBits);
	}

	/**
	 * adds a complete mini byte to the bit content
	 *
	 * @param theByte
	 *            the byte to add
	 * @param numBits
	 *            the size of the mini-byte to make and add.
	 */
	private void appendByte(byte theByte, int numBits)
	{
		// Get string representation of the byte value.
		String tmpString = Integer.toBinaryString(0xff & theByte);

		// check the length of that string. If the length could
		// be too short to make a complete mini-byte, add 0's first.
		if (tmpString.length() < numBits)
		{
			int numZeros = numBits - tmpString.length();
			for (int i = 0; i < numZeros; i++)
			{
				binString.append("0");
			}
			// add the actual value after adding the padding
			binString.append(tmpString);
		}
		else
			// don't have to add 0's this is enough bits for the mini-byte
		{
			binString.append(tmpString.substring(tmpString.length() - numBits));
		}
	}

	/**
	 * append mini bytes to end of data in this object.
	 *
	 * @param bytes
	 * @param miniByteSize
	 */
	public void appendMiniBytes(byte[] bytes, int miniByteSize)
	{
		// The miniByteSize parameter is used here, not the field, so it can differ from this
		// appender's size.
		for (int i = 0; i < bytes.length; i++)
		{
			appendByte(bytes[i], miniByteSize);
		}
	}

	/**
	 * Append numBits bits from the bytes array. Will pad with 0s if numBits is longer than the total length of the array
	 *
	 * @param bytes
	 * @param numBits
	 */
	public void appendBytes(byte[] bytes, int numBits)
	{
		// appendByte doesn't check the size of what is appended relative to a number of allowed bits, so it is used to pad with 0s

		int dataBits = bytes.length * REGULAR_BYTE_SIZE;
		// Zeros are prepended in chunks of up to 8 until numBits equals the data length.
		if (dataBits < numBits)
		{
			int padLength;
			while (numBits > dataBits)
			{
				padLength = Math.min(REGULAR_BYTE_SIZE, numBits - dataBits);
				appendByte((byte) 0, padLength);
				numBits -= padLength;
			}
		}
		// scrapBits counts leading bits to drop. Whole leading bytes are skipped, the first kept
		// byte gives numBits % 8 low bits, and the rest go in whole. For [0x00, 0xC8] with numBits
		// 12: "0000" then "11001000".
		int scrapBits = dataBits - numBits;
		for (int i = 0; i < bytes.length; i++)
		{
			if (scrapBits >= REGULAR_BYTE_SIZE)
			{
				scrapBits -= REGULAR_BYTE_SIZE;
			}
			else
			{
				if (numBits % REGULAR_BYTE_SIZE != 0)
					/* last few bytes */
				{
					appendByte(bytes[i], numBits % REGULAR_BYTE_SIZE);
					// After the partial byte, numBits is a multiple of 8, so every remaining byte
					// is appended whole.
					numBits -= numBits % REGULAR_BYTE_SIZE;
				}
				else
				{
					appendByte(bytes[i], REGULAR_BYTE_SIZE);
				}
			}
		}
		return;
	}

	/**
	 * get the stored bits as "0"'s and "1"'s as a string
	 *
	 * @return
	 */
	public String toBinaryString()
	{
		return binString.toString();
	}

	/**
	 * Returns the alphabet string generated from the alphabet given as a parameter.
	 *
	 * @param alphabet
	 *            a string with at least 2^miniByteSize characters
	 * @return
	 * @throws AppenderException
	 */
	public String toAlphabet(String alphabet) throws AppenderException
	{
		// Every mini byte value needs a character: size 5 needs at least 32.
		if (alphabet.length() < Math.pow(2, miniByteSize))
		{
			throw new AppenderException(AppenderException.CODE_ALPHABET_TOO_SMALL);
		}
		byte[] theBytes = getMiniBytes(); // this will throw AppenderException if we're not divisible by miniByteSize
		StringBuffer alphaString = new StringBuffer();
		for (int i = 0; i < theBytes.length; i++)
		{
			// Retrieve the value of a certain byte. Check with 0xff mask
			// to avoid that Java adds or removes bits.
			alphaString.append(alphabet.charAt(0xff & theBytes[i]));
		}
		return alphaString.toString();
	}

	/**
	 * returns a byte array of the stored bits, starting at "startBit" and ending at "stopBit" bits
	 *
	 * @param startBit
	 * @param stopBit
	 * @return
	 * @throws AppenderException
	 */
	public byte[] getData(int startBit, int stopBit) throws AppenderException
	{
		String binary = toBinaryString().substring(startBit, stopBit);
		// Add 0s to the beginning if we end up with a non-multiple of 8 bits.
		int padBits = binary.length() % REGULAR_BYTE_SIZE;
		if (padBits > 0)
		{
			padBits = REGULAR_BYTE_SIZE - padBits; // Number of bits needed to add to the left.
			// Starting with one "0" and adding padBits - 1 more gives exactly padBits zeros.
			StringBuffer padStr = new StringBuffer("0");

			for (int i = 1; i < padBits; i++)
			{
				padStr.append(0);
			}
			binary = padStr.toString() + binary;
		}
		// convert data to byte array.
		byte[] returnBytes = new byte[binary.length() / REGULAR_BYTE_SIZE];
		for (int i = 0; i < returnBytes.length; i++)
		{
			BigInteger bigInt = new BigInteger(binary.substring(i * REGULAR_BYTE_SIZE, (i + 1) * REGULAR_BYTE_SIZE), 2);
			// For values of 128 or more, BigInteger adds a leading zero sign byte, so only the
			// last byte holds the value.
			byte[] theBytes = bigInt.toByteArray();
			// only the last byte of this array is used,
			// whether it has only 1 byte or 2.
			returnBytes[i] = theBytes[theBytes.length - 1];
		}
		return returnBytes;
	}

	/**
	 * returns a long by converting the stored bits from "startBit" to "stopBit" bits.
	 *
	 * @param startBit
	 * @param stopBit
	 * @return
	 * @throws AppenderException
	 */
	public long getNumber(int startBit, int stopBit) throws AppenderException
	{
		// parseLong fails on an empty range, or on 64 bits starting with 1, because that value
		// exceeds Long.MAX_VALUE.
		return Long.parseLong(toBinaryString().substring(startBit, stopBit), 2);
	}

	/**
	 * number of bits in this object's binstring
	 *
	 * @return
	 */
	public int length()
	{
		return binString.length();
	}

	/**
	 * Removes numBits from the bits appended to at the current end of the binary string.
	 *
	 * @param numBits
	 */
	public void removeBitsFromEnd(int numBits)
	{
		// Removing more bits than are stored throws, because the start index goes negative.
		binString = binString.delete(binString.length() - numBits, binString.length());
	}

	/**
	 * removes numBits from the current start of the binary string.
	 *
	 * @param numBits
	 */
	public void removeBitsFromStart(int numBits)
	{
		// A count larger than the length clears everything.
		binString = binString.delete(0, numBits);
	}

	/**
	 * This method takes two appenders and does a XOR of these appenders.
	 *
	 * @param mba1
	 * @param mba2
	 * @return
	 * @throws AppenderException
	 */
	public static MiniByteAppender xorMiniBytes(MiniByteAppender mba1, MiniByteAppender mba2) throws AppenderException
	{
		MiniByteAppender xored = null;
		// The result always uses 5-bit mini bytes, whatever the input sizes are.
		xored = new MiniByteAppender(5);
		// Check sizes of arrays. Their size must be equal!
		byte[] mba1Bytes = mba1.getMiniBytes();
		byte[] mba2Bytes = mba2.getMiniBytes();
		// Only the counts of mini bytes must match, not the mini byte sizes of the two inputs.
		if (mba1Bytes.length != mba2Bytes.length)
		{
			throw new AppenderException(AppenderException.CODE_DIFFERENT_LENGTH_APPENDERS);
		}
		// Do xor on every byte of this mbas byte array
		// and byte of "other" mbas byte array.
		for (int i = 0; i < mba1Bytes.length; i++)
		{
			int tmpByte = (0xff & mba1Bytes[i]) ^ (0xff & mba2Bytes[i]);
			// Only the low 5 bits of each XOR are kept: with 8-bit inputs, 0xFF ^ 0x00 = 255 is
			// appended as "11111".
			xored.appendNumber(tmpByte, 5);
		}
		return xored;
	}
}
