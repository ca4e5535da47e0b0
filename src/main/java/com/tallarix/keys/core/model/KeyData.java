/*
 * Decodes a license key string into its fields, then ranks, formats and checks the result. The
 * constructor stores the grouped key and calls decodeKey. decodeKey reads the trailing signature
 * and descrambles the remaining bits by XOR with a mask built from the hardware ID and that
 * signature. It then verifies the recomputed signature and the version and reads fixed-width
 * fields in order. decodeKeyData tries each hardware ID from a manager until one decodes to the
 * wanted feature ID, and the decoded expiry data drives sorting, status text and quick validation.
 */
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;

import java.util.Date;

public class KeyData extends TmpUtilExtension implements Comparable<KeyData> {
    public static final int EXPIRY_USES_BEFORE_WARNING = 10;

    public static final int EXPIRY_DAYS_BEFORE_WARNING = 30;

    /**
     * Field widths in decode order: the fields before the expiry data total 6 + 30 + 3 + 13 + 2 =
     * 54 bits, or 70 with the expiry data, and any bits between that and the signature become
     * extra data.
     */
    public static final int KEY_VERSION_BITS = 6;

    public static final int COMPANY_BITS = 10;

    public static final int PRODUCT_BITS = 10;

    public static final int FEATURE_BITS = 10;

    public static final int LICENSE_TYPE_BITS = 3;

    public static final int NUMBER_USERS_BITS = 13;

    public static final int EXPIRY_TYPE_BITS = 2;

    public static final int EXPIRY_DATA_BITS = 16;

    public static final int SIGNATURE_BITS = 10;

    public static final int FEATURE_ID_GROUP_SIZE = 5;

    /**
     * Keys whose decoded version field is greater than this value are rejected in decodeKey.
     */
    public static final int KEY_VERSION = 1;

    public static final int KEY_GROUP_SIZE = 5;

    /**
     * Used as the group size when parsing keys; the 32-character alphabet lets each key character
     * carry five bits.
     */
    public static final int KEY_BASE_SIZE = 5;

    public static final String KEY_ALPHABET = "0123456789BCDEFGHJKLMNPQRSTVWXYZ";

    /**
     * Spans the same 30 bits that are later split into company, product and feature IDs.
     */
    private long                fullFeatureID;

    private int                 companyID;

    private int                 productID;

    private int                 productFeatureID;

    private int                 keyVersion;

    private int                 licenseType;

    private int                 numUsers;

    /**
     * Taken as written from the key's last 10 bits, not the recomputed value.
     */
    private int                 signature;

    private String              keyString;

    private int                 expiryType;

    private IKeyExpiryData      expiryData;

    private ExtraData           extraData;

    private HardwareID          hardwareID;

    /**
     * Built at the end of a successful decodeKey and shown by toString(boolean).
     */
    private RequestCode         privateRequestCode;

    /**
     * Returns the first decode whose feature ID equals fullFeatureID, so the order of the
     * manager's array decides which ID wins. A decoding error for one ID is swallowed so the next
     * ID is tried. The result is null when the manager returns null, when no ID decodes the key or
     * when none matches.
     */
    public static KeyData decodeKeyData(long fullFeatureID, String key,
            IHardwareIDManager hardwareIDManager) throws RKException {
        HardwareID[] IDs = hardwareIDManager.getHardwareIDs(true);
        if (IDs == null)
            return null;
        KeyData data;
        for (int i = 0; i < IDs.length; i++)
            try {
                data = new KeyData(key, IDs[i]);
                if (data == null || data.getFullFeatureID() != fullFeatureID)
                    continue;
                return data;
            } catch (RKException e) {}
        return null;
    }

    public static final int LICENSE_TYPE_NODE = 1;

    public static final int LICENSE_TYPE_SITE = 2;

    public static final int LICENSE_TYPE_FLOAT = 3;

    /**
     * The grouped key is stored before decoding, and a failure in decodeKey makes the constructor
     * throw, so no instance is returned.
     */
    public KeyData(String key, HardwareID hardwareID) throws RKException {
        keyString = RKUtils.encodeWhitespace(key, KEY_GROUP_SIZE);
        this.hardwareID = hardwareID;
        decodeKey(key, hardwareID);
    }

    /**
     * Passes the decimal form of the ID, a '-' separator and KEY_GROUP_SIZE to
     * RKUtils.encodeWhitespace for display.
     */
    public static String encodeFeatureID(long fullFeatureIDLong) {
        return RKUtils.encodeWhitespace(String.valueOf(fullFeatureIDLong), '-',
                KEY_GROUP_SIZE);
    }

    /**
     * @return the companyID
     */
    public final int getCompanyID() {
        return companyID;
    }

    /**
     * @return the expiryData
     */
    public final IKeyExpiryData getExpiryData() {
        return expiryData;
    }

    /**
     * @return the expiryType
     */
    public final int getExpiryType() {
        return expiryType;
    }

    /**
     * @return the fullFeatureID
     */
    public final long getFullFeatureID() {
        return fullFeatureID;
    }
    
    public String getFullFeatureIDString() {
        return encodeFeatureID(getFullFeatureID());
    }

    /**
     * @return the keyString
     */
    public final String getKeyString() {
        return keyString;
    }

    /**
     * @return the keyVersion
     */
    public final int getKeyVersion() {
        return keyVersion;
    }

    /**
     * @return the licenseType
     */
    public final int getLicenseType() {
        return licenseType;
    }

    /**
     * Codes outside 1 to 3, including 0, fall back to the generic "other" label.
     */
    public String getLicenseTypeStr()
    {
        switch (licenseType)
        {
            case LICENSE_TYPE_NODE:
                return RKConsts.messagesBundle.getString("licensedetails.type.values.nodelocked");

            case LICENSE_TYPE_SITE:
                return RKConsts.messagesBundle.getString("licensedetails.type.values.site");

            case LICENSE_TYPE_FLOAT:
                return RKConsts.messagesBundle.getString("licensedetails.type.values.float");

            default:
                return RKConsts.messagesBundle.getString("licensedetails.type.values.other");
        }
    }

    /**
     * @return the numUsers
     */
    public final int getNumUsers() {
        return numUsers;
    }

    /**
     * @return the productFeatureID
     */
    public final int getProductFeatureID() {
        return productFeatureID;
    }

    /**
     * @return the product ID
     */
    public final int getProductID() {
        return productID;
    }

    /**
     * @return the extraData
     */
    public final ExtraData getExtraData() {
        return extraData;
    }

    /**
     * @return the signature
     */
    public final int getSignature() {
        return signature;
    }

    public HardwareID getHardwareID() {
        return hardwareID;
    }

    /**
     * Each field gets its localized label as a prefix; a null expiry record would throw here.
     */
    public String toString() {
        final StringBuilder keyDetailsBuilder = new StringBuilder();
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.licensekey"))
            .append(getKeyString()).append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.featureid"))
            .append(getFullFeatureIDString()).append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.company")).append(getCompanyID())
            .append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.product")).append(getProductID())
            .append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.feature"))
            .append(getProductFeatureID()).append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.expires"))
            .append(getExpiryData().toString()).append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.numusers")).append(getNumUsers())
            .append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.keyversion"))
            .append(getKeyVersion()).append("\n");
        keyDetailsBuilder.append(RKConsts.getMessage("licensedetails.keyversion"))
            .append(getSignature());
        return keyDetailsBuilder.toString();
    }

    /**
     * Only NONE and DATE expiry produce a response; other types leave it null and yield the
     * "unknown" label. For a date 12 days away, 12 < 30 gives the warning response carrying 12,
     * and a negative distance gives the expired response.
     */
    private String getStatusString()
    {
        RKResponse response = null;
        if (getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_NONE)
            response = RKResponse.getDefaultOK();
        if (getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_DATE)
        {
            KeyExpiryDate dateExpiry = (KeyExpiryDate)getExpiryData();
            int daysApart = dateExpiry.getDaysApart(new Date(System.currentTimeMillis()));
            if (daysApart < 0)
                response = new RKResponse(4, 2);
            else if (daysApart < KeyData.EXPIRY_DAYS_BEFORE_WARNING)
                response = new RKResponse(2, 7, new Object[] { Integer.valueOf(((KeyExpiryDate) dateExpiry).getDaysApart(new Date(System.currentTimeMillis()))) });
            else
                response = RKResponse.getDefaultOK();
        }
        if (response == null)
            return RKConsts.messagesBundle.getString("general.unknown");
        return response.getCombinedMessage();
    }

    /**
     * Each row pairs a localized label with a value, and the finished HTML is passed to
     * removeSwingHtmlFormatting with the swingHTML flag. It needs a completed decode because
     * privateRequestCode is dereferenced.
     */
    public String toString(boolean swingHTML)
    {
        StringBuffer sb=new StringBuffer();
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.status"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(getStatusString());
        sb.append("<!--LINE--></td></tr>");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.type"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(getLicenseTypeStr());
        sb.append("<!--LINE--></td></tr>");
        String numUsersString = null;
        // A user count of zero or less is shown as unlimited rather than as a number.
        if (getNumUsers()>0)
            numUsersString = String.valueOf(getNumUsers());
        else
            numUsersString = RKConsts.messagesBundle.getString("licensedetails.numusers.values.unlimited");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.numusers"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(numUsersString);
        sb.append("<!--LINE--></td></tr>");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.expires"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(getExpiryData().toString());
        sb.append("<!--LINE--></td></tr>");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.featureid"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(RKUtils.encodeWhitespace(String.valueOf(getFullFeatureID()), '-', KeyData.KEY_GROUP_SIZE));
        sb.append("<!--LINE--></td></tr>");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.requestcode"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(privateRequestCode.getRequestCode());
        sb.append("<!--LINE--></td></tr>");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.licensekey"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(getKeyString());
        sb.append("<!--LINE--></td></tr>");
        return RKUtils.removeSwingHtmlFormatting(sb.toString(), swingHTML);
    }

    private void decodeKey(String key, HardwareID hardwareID)
            throws RKException {
        try {
            key = RKUtils.stripWhitespace(key);
            MiniByteAppender encryptedKey = new MiniByteAppender(KEY_BASE_SIZE,
                    key, KEY_ALPHABET);
            // The signature is at the end of the key
            short signatureVal = (short) encryptedKey.getNumber(
                    encryptedKey.length() - SIGNATURE_BITS, encryptedKey.length());
            // Encryption is only applied up to the signature
            encryptedKey.removeBitsFromEnd(SIGNATURE_BITS);
            // Calculate the encryption mask and decrypt the key
            MiniByteAppender decodedKey = MiniByteAppender
                    .xorMiniBytes(encryptedKey, calculateScramble(
                            encryptedKey.length(), hardwareID, signatureVal));
            // Calculate signature to verify (after decryption)
            int offset = 0;
            // The signature is recomputed over the descrambled bits, so the check depends on both
            // the key bits and the hardware ID used to build the mask.
            int signatureCalc = calculateSignature(decodedKey,
                    decodedKey.length());
            // Set the signature
            signature = signatureVal;
            // Check is signature matches
            if (signatureCalc != signatureVal)
                throw new RKException(3);
            // Check the version
            keyVersion = (int) decodedKey.getNumber(offset, offset
                    + KEY_VERSION_BITS);
            offset += KEY_VERSION_BITS;
            if (keyVersion > KEY_VERSION)
                throw new RKException(2);
            // Get the feature ID
            fullFeatureID = decodedKey.getNumber(offset, offset + COMPANY_BITS
                    + PRODUCT_BITS + FEATURE_BITS);
            // offset was not advanced after reading fullFeatureID, so companyID re-reads the first
            // 10 of those same 30 bits.
            companyID = (int) decodedKey.getNumber(offset, offset + COMPANY_BITS);
            offset += COMPANY_BITS;
            productID = (int) decodedKey.getNumber(offset, offset
                    + PRODUCT_BITS);
            offset += PRODUCT_BITS;
            productFeatureID = (int) decodedKey.getNumber(offset, offset
                    + FEATURE_BITS);
            offset += FEATURE_BITS;
            // Get the license type
            licenseType = (int) decodedKey.getNumber(offset, offset
                    + LICENSE_TYPE_BITS);
            offset += LICENSE_TYPE_BITS;
            // Get the number of users
            numUsers = (int) decodedKey.getNumber(offset, offset
                    + NUMBER_USERS_BITS);
            offset += NUMBER_USERS_BITS;
            // Get the expiry type
            expiryType = (int) decodedKey.getNumber(offset, offset
                    + EXPIRY_TYPE_BITS);
            offset += EXPIRY_TYPE_BITS;
            // The expiry bytes are cut from bit offsets 54 to 70, and the factory chooses the
            // concrete type from expiryType.
            expiryData = KeyExpiryFactory.getKeyExpiry(expiryType, decodedKey.getData(offset, offset
                            + EXPIRY_DATA_BITS));
            offset += EXPIRY_DATA_BITS;
            // Every bit from offset 70 to the end of the descrambled key, which no longer holds
            // the signature, becomes extra data together with its bit count.
            extraData = new ExtraData(decodedKey.getData(offset, decodedKey.length()), decodedKey.length()-offset);
            offset += 16;
            // Generate the request code
            privateRequestCode = new RequestCode(getCompanyID(), getProductID(), getProductFeatureID(), getHardwareID());
        } catch (Exception e) {
            // Every failure, including the signature and version RKExceptions thrown above, leaves
            // here wrapped as the cause of a new RKException.
            throw new RKException(e);
        }
    }

    /**
     * Equality depends on the grouped key string, and hashCode adds a signature decoded from that
     * same string, so equal keys give equal hashes.
     */
    public boolean equals(Object o) {
        if (!(o instanceof KeyData))
            return false;
        return getKeyString().equals(((KeyData) o).getKeyString());
    }

    public int hashCode() {
        return getKeyString().hashCode() + signature;
    }

    /**
     * Orders first by expiry data, then by license type reversed, then by user count ascending.
     * With equal expiry, node type 1 against site type 2 gives -1 * compare(1, 2) = 1, so the node
     * key sorts after the site key.
     */
    public int compareTo(KeyData data) {
        // first compare the key expiry data
        int expiryCompare = getExpiryData().compareTo(data.getExpiryData());
        if (expiryCompare != 0)
            return expiryCompare;
        if (getLicenseType() != data.getLicenseType())
            return -1 * Integer.valueOf(getLicenseType()).compareTo(Integer.valueOf(data.getLicenseType()));
        if (getNumUsers() != data.getNumUsers())
            return Integer.valueOf(getNumUsers()).compareTo(Integer.valueOf(data.getNumUsers()));
        return 0;
    }

    /**
     * Uses the same date thresholds as the status text, but any non-date expiry, including use
     * counts, is reported as OK.
     */
    public RKResponse getQuickValidation()
    {
        if (getExpiryData() instanceof KeyExpiryDate)
        {
            int daysApart = ((KeyExpiryDate)getExpiryData()).getDaysApart(new Date(System.currentTimeMillis()));
            if (daysApart < 0)
                return new RKResponse(4, 2);
            else if (daysApart < KeyData.EXPIRY_DAYS_BEFORE_WARNING)
                return new RKResponse(2, 7, new Object[] { Integer.valueOf(((KeyExpiryDate) getExpiryData()).getDaysApart(new Date(System.currentTimeMillis()))) });
        }
        return RKResponse.getDefaultOK();
    }
}
