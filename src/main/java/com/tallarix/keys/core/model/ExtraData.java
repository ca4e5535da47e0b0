package com.tallarix.keys.core.model;

/**
 * The bits of a key that follow its expiry field. The data is padded with zero bits on the left
 * to whole bytes; the length says how many of its low bits belong to the key.
 */
public class ExtraData {
	private byte[] data;
	private int dataLength;

	/**
	 * @param data the bits, right-aligned in whole bytes
	 * @param dataLength the number of bits
	 */
	public ExtraData(byte[] data, int dataLength) {
		this.data = data;
		this.dataLength = dataLength;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * @return the number of bits, not bytes
	 */
	public int getDataLength() {
		return dataLength;
	}
}
