/*
 * Builds and parses an 80-bit request code made of a format version, company, product and feature
 * numbers and a hardware ID. Most of these bits are hidden by XOR with a scramble derived from a
 * 9-bit request ID, which is carried in clear at the end. The creating constructors pack the
 * fields into a MiniByteAppender and encode them with a 32-symbol alphabet. The string constructor
 * undoes the same steps in reverse order, so both sides must keep the same bit widths. Parsed
 * codes are then checked against KeyData by comparing the combined feature number, the request ID
 * and the hardware ID.
 */
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.AppenderException;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;

public class RequestCode extends TmpUtilExtension {
	
    /**
     * Used both as the bit width of each appender group, which matches the 32-symbol alphabet at
     * five bits per symbol, and as the grouping passed to the whitespace encoder.
     */
    public static final int REQUEST_GROUP_SIZE = 5;
    /**
     * The request ID takes this many bits, so a parsed one ranges from 0 to 511.
     */
    public static final int RANDOM_BITS = 9;

    /**
     * Written into the first 6 bits; the parsing constructor rejects any code whose version is
     * higher than this.
     */
    public static final int REQUEST_CODE_VERSION = 1;

    /**
     * Company, product and feature as one 30-bit number, read straight from the packed bits so
     * comparisons need no repacking.
     */
    private long fullFeatureID;
    private int companyID;
    private int productID;
    private int productFeatureID;

    private short requestID; // Only 9 bits are used.
    private HardwareID hardwareID;

    private String requestCode;

    // Create new unused request code
    public RequestCode(int company, int product, int feature, HardwareID hardwareID) throws RKException {
    	// Random request ID: a value from 0 to 99999 reduced modulo 2^9, e.g. 73421 % 512 = 205,
    	// so it always fits in RANDOM_BITS.
    	this(company, product, feature, hardwareID, (short)(((int)(100000 * Math.random())) % ((int)Math.pow(2, RANDOM_BITS))));
    }
    
    // Create new, specific request code
    public RequestCode(int company, int product, int feature, HardwareID hardwareID, short reqID) throws RKException {
        this.companyID = company;
        this.productID = product;
        this.productFeatureID = feature;
        this.requestID = reqID;
        this.hardwareID = hardwareID;

        // Put it all together
        MiniByteAppender mba = new MiniByteAppender(REQUEST_GROUP_SIZE);
        // Layout before scrambling is 6 + 10 + 10 + 10 + 35 = 71 bits, in exactly the order the
        // parser reads them back.
        mba.appendNumber(REQUEST_CODE_VERSION, 6);
        mba.appendNumber(this.companyID, 10);
        mba.appendNumber(this.productID, 10);
        mba.appendNumber(this.productFeatureID, 10);
        mba.appendBytes(this.hardwareID.getBytes(), 35);

        // Bits 6 to 36 hold company, product and feature, captured here before the scramble
        // changes them.
        this.fullFeatureID = mba.getNumber(6, 36); // Saves some CPU later...

        // Get last bit
        byte removedBit[] = mba.getData(mba.length() - 1, mba.length());
        mba.removeBitsFromEnd(1);

        // The mask depends only on the request ID, and XOR applied twice restores the bits, so the
        // parser undoes this with the same call.
        MiniByteAppender additonalScramble = calculateSimpleScramble(mba.length(), this.requestID);
        mba = MiniByteAppender.xorMiniBytes(mba, additonalScramble);
        mba.appendBytes(removedBit, 1);

        // The request ID goes last in clear, bringing the total to 80 bits, which the alphabet
        // turns into 16 symbols.
        mba.appendNumber(this.requestID, RANDOM_BITS);

        this.requestCode = RKUtils.encodeWhitespace(mba.toAlphabet("0123456789BCDEFGHJKLMNPQRSTVWXYZ"), REQUEST_GROUP_SIZE);
    }

    // Read in existing request code
    public RequestCode(String code) throws RKException {
        try {

            // Spacing is stripped before decoding and then re-added in the standard grouping, so
            // getRequestCode returns the same form whatever spacing the caller used.
            code = RKUtils.stripWhitespace(code);
            this.requestCode = RKUtils.encodeWhitespace(code, REQUEST_GROUP_SIZE);
            MiniByteAppender mba = new MiniByteAppender(REQUEST_GROUP_SIZE, code, "0123456789BCDEFGHJKLMNPQRSTVWXYZ");
             
            // Get the request ID first so we can decrypt
            this.requestID = (short)mba.getNumber(mba.length() - RANDOM_BITS, mba.length());
            mba.removeBitsFromEnd(RANDOM_BITS);

            // Remove the last bit, since it is unscrambled.
            byte removedBit[] = mba.getData(mba.length() - 1, mba.length());
            mba.removeBitsFromEnd(1);

            MiniByteAppender additonalScramble = calculateSimpleScramble(mba.length(), this.requestID);
            // XOR with the same mask restores the original 70 bits; the held-out bit and request
            // ID are then put back so offsets match the creating layout.
            mba = MiniByteAppender.xorMiniBytes(mba, additonalScramble);

            mba.appendBytes(removedBit, 1);
            mba.appendNumber(this.requestID, RANDOM_BITS);

            int offset = 0;
            int keyVersion = (int)mba.getNumber(offset, offset + 6);
            offset += 6;

            // Equal or older versions are accepted; newer ones fail with error code 2.
            if(keyVersion > REQUEST_CODE_VERSION) {
                throw new RKException(2);
            }

            // Read before the offset moves, so it covers bits 6 to 36, as in the other
            // constructor.
            this.fullFeatureID = mba.getNumber(offset, offset + 10 + 10 + 10); // Saves some CPU later...

            this.companyID = (int)mba.getNumber(offset, offset + 10);
            offset += 10;
            this.productID = (int)mba.getNumber(offset, offset + 10);
            offset += 10;
            this.productFeatureID = (int)mba.getNumber(offset, offset + 10);
            offset += 10;

            // Bits 36 to 71 are the whole hardware ID, including the bit that was never scrambled.
            byte hwBytes[] = mba.getData(offset, offset + 35);
            this.hardwareID = new HardwareID(hwBytes, true);
            offset += 35;

        } catch (AppenderException ae) {
            // Any appender failure during decoding surfaces to callers as an RKException.
            throw new RKException(ae); //Rethrow as a more generalized thing.
        }
    }

    public int getCompanyID() {
    	return this.companyID;
    }

    public long getFullFeatureID() {
        return this.fullFeatureID;
    }

    public String getFullFeatureIDString() {
        return KeyData.encodeFeatureID(this.fullFeatureID);
    }

    public HardwareID getHardwareID() {
    	return this.hardwareID;
    }

    public int getProductFeatureID() {
    	return this.productFeatureID;
    }

    public int getProductID() {
    	return this.productID;
    }

    public String getRequestCode() {
    	return this.requestCode;
    }

    /**
     * Widens the stored short; codes from the random constructor or from parsing stay within 0 to
     * 511.
     */
    public int getRequestID() {
    	return this.requestID;
    }
    
    public boolean isValidFor(KeyData data) {
        // Needs both the feature and request ID check and a hardware match; the hardware
        // comparison is left to the key's HardwareID.
        if (isValidRequestID(data) &&  data.getHardwareID().matches(getHardwareID()))
            return true;
        else
            return false;
    }

    /** Checks to see if the request ID matches, and doesn't check hardware IDs.
     */
    public boolean isValidRequestID(KeyData data) {
        // Feature numbers must match; the request ID is compared only when the key's expiry data
        // is a KeyExpiryRandomID, so other expiry kinds accept any request ID.
        if (data.getFullFeatureID() == getFullFeatureID() && 
                (
                 !(data.getExpiryData() instanceof KeyExpiryRandomID) || 
                 ((KeyExpiryRandomID)data.getExpiryData()).getRandomID() == getRequestID()
                )		
           ) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Labels come from the message bundle, and the feature line ends without a newline.
        sb.append(RKConsts.getMessage("licensedetails.requestcode"));
        sb.append(this.requestCode);
        sb.append("\n");
        sb.append(RKConsts.getMessage("licensedetails.company"));
        sb.append(this.companyID);
        sb.append("\n");
        sb.append(RKConsts.getMessage("licensedetails.product"));
        sb.append(this.productID);
        sb.append("\n");
        sb.append(RKConsts.getMessage("licensedetails.feature"));
        sb.append(this.productFeatureID);
        return sb.toString();
    }
}
