/*
 * Represents a machine's hardware identifier as a short bit string written in the key alphabet.
 * The byte constructor can first hash raw data with MD5, then keeps HARDWARE_ID_BITS of the result
 * and builds both the packed bytes and the grouped display string. The string constructor parses
 * such a display string back. matches compares the packed bytes, while equals and hashCode compare
 * the display string.
 */
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.AppenderException;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HardwareID {
    public static final int HARDWARE_ID_GROUP_SIZE = 5;

    /**
     * 35 bits at five bits per character gives a seven-character ID, a length the string
     * constructor enforces.
     */
    public static final int HARDWARE_ID_BITS = 35;

    private byte[]          sourceBytes;

    private byte[]          convertedBytes;

    private String          idString;

    /**
     * @param data
     * @param encoded
     * @throws RKException
     */
    public HardwareID(byte[] data, boolean encoded) throws RKException {
        // The caller's array is kept as passed, before any hashing, so getSourceBytes returns the
        // raw input even for unencoded data.
        sourceBytes = data;
        // When encoded is false the data is replaced by its 16-byte MD5 digest; when true the
        // bytes are used directly.
        if (!encoded)
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                data = md.digest(data);
            } catch (NoSuchAlgorithmException e) {
                throw new RKException(e);
            }
        MiniByteAppender mbAppender = new MiniByteAppender(5);
        mbAppender.appendBytes(data, HARDWARE_ID_BITS);
        convertedBytes = mbAppender.getData(0, mbAppender.length());
        idString = RKUtils.encodeWhitespace(mbAppender.toAlphabet(KeyData.KEY_ALPHABET), HARDWARE_ID_GROUP_SIZE);
    }

    /**
     * @param hardwareIDStr
     * @throws RKException
     *             thrown if the hardware id is determined invalid
     */
    public HardwareID(String hardwareIDStr) throws RKException {
        try {
            hardwareIDStr = RKUtils.stripWhitespace(hardwareIDStr);
            // After whitespace is removed the ID must be exactly 35 / 5 = 7 characters; any other
            // length is rejected before parsing.
            if (hardwareIDStr.length() != (HARDWARE_ID_BITS / HARDWARE_ID_GROUP_SIZE))
                throw new RKException("Invalid hardware ID");
            MiniByteAppender mbAppender = new MiniByteAppender(HARDWARE_ID_GROUP_SIZE,
                    hardwareIDStr, KeyData.KEY_ALPHABET);
            convertedBytes = mbAppender.getData(0, mbAppender.length());
            // A parsed ID has no raw form, so the source bytes are the same array as the packed
            // bytes.
            sourceBytes = convertedBytes;
            idString = RKUtils.encodeWhitespace(hardwareIDStr, HARDWARE_ID_GROUP_SIZE);
        } catch (AppenderException e) {
            throw new RKException(e);
        }
    }

    /**
     * @return the sourceBytes
     */
    public byte[] getSourceBytes() {
        return sourceBytes;
    }

    public byte[] getBytes() {
        return convertedBytes;
    }

    /**
     * @return the idString
     */
    public String getIDString() {
        return idString;
    }

    /**
     * Byte-by-byte comparison of the packed form; a null argument throws NullPointerException when
     * its bytes are read.
     */
    public boolean matches(HardwareID hardwareID) {
        byte[] compareBytes = hardwareID.getBytes();
        if (getBytes().length != compareBytes.length)
            return false;
        for (int i = 0; i < compareBytes.length; i++)
            if (getBytes()[i] != compareBytes[i])
                return false;
        return true;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HardwareID))
            return false;
        return ((HardwareID) obj).getIDString().equals(getIDString());
    }

    /**
     * Stays consistent with equals because both depend only on the ID string.
     */
    public int hashCode() {
        return getIDString().hashCode() + 1;
    }
}
