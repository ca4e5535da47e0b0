/*
 * Provides hashing helpers that RequestCode uses to sign and scramble bit strings built with
 * MiniByteAppender. Each helper runs MD5 over its input joined with one of two fixed 128-byte
 * salts. calculateSignature folds the digest into a 10-bit value, while both scramble methods cut
 * the digest into a mask of the requested length for XOR. padToBytes gives the short input a fixed
 * two-byte form before it is hashed.
 */
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.AppenderException;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TmpUtilExtension {

	/**
	 * Mixed only into the signature hash.
	 */
	private static final transient byte[] saltySignature;
	/**
	 * Mixed into both scramble hashes.
	 */
	private static final transient byte[] saltyHardware;

	static {
		// Placeholder salt values (128 bytes each).
		byte[] sh = new byte[128];

		saltyHardware = sh;

		byte[] ss = new byte[128];

		saltySignature = ss;
	}

	/**
	 * Calculates an MD5 over the key bits and the signature salt, and picks
	 * 10 of its bits as the signature.
	 */
	protected short calculateSignature(MiniByteAppender decodedKey, int numBits) throws RKException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// getMiniBytes(0, numBits) limits the hash to the leading part of the key rather than
			// the whole appender.
			byte[] md5Bytes = md.digest(RKUtils.combineBytes(decodedKey.getMiniBytes(0, numBits), saltySignature));
			// The 16-byte digest is wrapped in 8-bit groups, giving a 128-bit string; the picked
			// indexes run from 0 to 126.
			MiniByteAppender signatureFull = new MiniByteAppender(8, md5Bytes);

			String miniByteBinary = signatureFull.toBinaryString();
			StringBuffer signatureSB = new StringBuffer();
			signatureSB.append(miniByteBinary.charAt(0));
			signatureSB.append(miniByteBinary.charAt(14));
			signatureSB.append(miniByteBinary.charAt(28));
			signatureSB.append(miniByteBinary.charAt(43));
			signatureSB.append(miniByteBinary.charAt(56));
			signatureSB.append(miniByteBinary.charAt(70));
			signatureSB.append(miniByteBinary.charAt(84));
			signatureSB.append(miniByteBinary.charAt(98));
			signatureSB.append(miniByteBinary.charAt(111));
			signatureSB.append(miniByteBinary.charAt(126));

			// Ten bits parsed in base 2 give 0 to 1023, e.g. 1000000001 becomes 513, so the value
			// always fits a short.
			return Short.parseShort(signatureSB.toString(), 2);
		} catch (NoSuchAlgorithmException e) {
			// MD5 always exists on java....
			return -1; // Never executes.
		} catch (AppenderException e) {
			throw new RKException(e);
		}
	}

	/**
	 * Returns the same array when it already has the right length, otherwise a new one.
	 */
	protected byte[] padToBytes(byte[] bytes, int numBytes) {
		if (bytes.length == numBytes)
			return bytes;

		// In case we are over numBytes, remove excess from the most
		// significant side
		if (bytes.length > numBytes) {
			int index = 0;
			byte[] newBytes = new byte[numBytes];
			// Keeps the last numBytes bytes, which are the least significant in big-endian order.
			for (int i = bytes.length - numBytes; i < bytes.length; i++) {
				newBytes[index] = bytes[i];
				index++;
			}
			return newBytes; // Done
		}

		// Pad out, with 0's.
		int index = 0;
		byte[] newBytes = new byte[numBytes];

		// First, zeros
		int padBytes = numBytes - bytes.length;
		for (int i = 0; i < padBytes; i++) {
			newBytes[index] = 0;
			index++;
		}

		// Now, transfer bytes
		for (int i = 0; i < bytes.length; i++) {
			newBytes[index] = bytes[i];
			index++;
		}
		return newBytes;
	}

	protected MiniByteAppender calculateScramble(int keyLength, HardwareID hardwareID, short signature) throws RKException {

		MiniByteAppender encodedScrambler = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] md5Bytes = md.digest(RKUtils.combineBytes(
					new byte[][] { hardwareID.getBytes(), saltyHardware, padToBytes(BigInteger.valueOf(signature).toByteArray(), 2) }));

			encodedScrambler = new MiniByteAppender(5);
			// Takes keyLength bits from the digest, grouped five bits at a time like the request
			// code appender.
			encodedScrambler.appendBytes(md5Bytes, keyLength);
			return encodedScrambler;
		} catch (AppenderException e) {
			throw new RKException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RKException(e);
		}
	}

	/* Creates a "small" scramble to hide the request ID */
	protected MiniByteAppender calculateSimpleScramble(int keyLength, short signature) throws RKException {
		MiniByteAppender encodedScrambler = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// Unlike calculateScramble, no hardware bytes are hashed, so the mask depends only on
			// the salt and the short passed in, which lets a parser rebuild it from the request ID
			// alone.
			byte[] md5Bytes = md
					.digest(RKUtils.combineBytes(new byte[][] { saltyHardware, padToBytes(BigInteger.valueOf(signature).toByteArray(), 2) }));

			encodedScrambler = new MiniByteAppender(5);
			encodedScrambler.appendBytes(md5Bytes, keyLength);
			return encodedScrambler;
		} catch (NoSuchAlgorithmException e) {
			throw new RKException(e);
		}
	}
}
