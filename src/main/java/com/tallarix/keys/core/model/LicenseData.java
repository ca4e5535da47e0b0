package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.AppenderException;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Container class for all license information. Includes methods for validating signature and 
 * retrieving license information.
 */
public abstract class LicenseData
{
    // Instance data
    
    protected long fullFeatureID;
    
    protected int companyID;
    
    protected int productID;
    
    protected int productFeatureID;
    
    protected Set<KeyData> keyData = new LinkedHashSet<KeyData>();
    
    protected RequestCode requestCode;
    
    protected Date dateActivated;
    
    protected String dateActivatedSTR;
    
    protected Date lastCheckout[];
    
    protected String lastCheckoutSTR[];
    
    protected int usedCount;
    
    protected String signature;
    
    protected boolean signatureValid = false;
    
    // Validated data
    
    private long _fullFeatureID;
    
    private int _companyID;
    
    private int _productID;
    
    private int _productFeatureID;
    
    private Set<KeyData> _keyData = new LinkedHashSet<KeyData>();
    
    private Map<HardwareID, KeyData> _keyDataMap = new HashMap<HardwareID, KeyData>();
    
    private RequestCode _requestCode;
    
    private Date _dateActivated;
    
    private String _dateActivatedSTR;
    
    private Date _lastCheckout[];
    
    private String _lastCheckoutSTR[];
    
    private int _usedCount;
    
    private String _signature;
    
    // Number of last checkout dates tracked
    public static final int LAST_CHECKOUT_TRACKING = 5;
    
    // How many future dates do we allow?
    public static final int DATE_DIFFERENCE_TOLERANCE = 3;
    
    // 12 hours in miliseconds
    public static final long ALLOWABLE_DATE_DIFFERENCE = 12L * 60L * 60L * 1000L;
    
    // Private salt random data (placeholder, the real salt must be supplied)
    private static final transient byte[] randomBytes = new byte[128];
    
    public static final char SIGNATURE_GROUP_SEPARATOR = ':';
    
    public static final int SIGNATURE_GROUP_SIZE = 2;
    
    public static final int SIGNATURE_BYTE_SIZE = 4;
    
    private DateFormat dateFormat;
    
    protected LicenseData()
    {
        // setup our formatter
        dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd' 'H':'mm':'s' 'Z");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    // Calculate the signature
    private String calculateSignature() throws RKException
    {
        StringBuffer sb = new StringBuffer();
        
        // combine our bits of data
        sb.append(fullFeatureID);
        sb.append("\n");
        Iterator<KeyData> keyIt = keyData.iterator();
        while (keyIt.hasNext())
        {
            sb.append(keyIt.next().getKeyString());
            sb.append("\n");
        }
        sb.append(requestCode.getRequestCode());
        sb.append("\n");
        sb.append(this.dateActivatedSTR);
        sb.append("\n");
        if (this.lastCheckoutSTR != null)
        {
            for (int i = 0; i < this.lastCheckoutSTR.length; i++)
            {
                sb.append(i+":"+this.lastCheckoutSTR[i]);
                sb.append("\n");
            }
        }
        sb.append(usedCount);
        
        // to UTF-8 and add random data
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(RKUtils.combineBytes(sb.toString().getBytes("UTF-8"), randomBytes));
            
            MiniByteAppender b = new MiniByteAppender(SIGNATURE_BYTE_SIZE);
            b.appendBytes(md5Bytes, md5Bytes.length*8);
            
            return RKUtils.encodeWhitespace(b.toAlphabet("0123456789BCDEFGHJKLMNPQRSTVWXYZ"), 
                    SIGNATURE_GROUP_SEPARATOR, SIGNATURE_GROUP_SIZE);
        }
        catch (AppenderException ae)
        {
            throw new RKException(ae);
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new RKException(uee);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RKException(nsae);
        }
    }
    
    protected String formatDateWithTimezone(Date date)
    {
        synchronized(dateFormat)
        {
            return dateFormat.format(date);
        }
    }
    
    protected Date parseDateWithTimezone(String date) throws ParseException
    {
        synchronized(dateFormat)
        {
            return dateFormat.parse(date);
        }
    }
    
    // Validate the signature : validates only if signature is valid
    protected void validateSignature()
    {
        // assume not valid
        this.signatureValid = false;
        
        // calculate what the signature matches
        try
        {
            String calculatedSignature = calculateSignature();
            if (this.signature.equals(calculatedSignature))
            {
                this.signatureValid = true;
            }
            else
            {
                this.signatureValid = false;
            }
        }
        catch (RKException e)
        {
            this.signatureValid = false;
        }
        
        // if valid, we set all of exposed data into validated data
        if (this.signatureValid)
        {
            this._companyID = this.companyID;
            this._dateActivated = this.dateActivated;
            this._dateActivatedSTR = this.dateActivatedSTR;
            this._fullFeatureID = this.fullFeatureID;
            this._keyData = this.keyData;
            this._keyDataMap.clear();
            if (this.keyData != null)
            {
                Iterator<KeyData> keyIt = getKeyData();
                while(keyIt.hasNext())
                {
                    KeyData d = keyIt.next();
                    this._keyDataMap.put(d.getHardwareID(), d);
                }
            }
            this._lastCheckout = this.lastCheckout;
            this._lastCheckoutSTR = this.lastCheckoutSTR;
            this._productFeatureID = this.productFeatureID;
            this._productID = this.productID;
            this._requestCode = this.requestCode;
            this._signature = this.signature;
            this._usedCount = this.usedCount;
        }
    }
    
    /**
     * @return full feature id.
     */
    public final long getFullFeatureID()
    {
        return _fullFeatureID;
    }
    
    /**
     * @return full feature id as readable string.
     */
    public String getFullFeatureIDString()
    {
        return KeyData.encodeFeatureID(getFullFeatureID());
    }
    
    /**
     * @return company id.
     */
    public final int getCompanyID()
    {
        return _companyID;
    }
    
    /**
     * @return product id.
     */
    public final int getProductID()
    {
        return _productID;
    }
    
    /**
     * @return product feature id.
     */
    public final int getProductFeatureID()
    {
        return _productFeatureID;
    }
    
    /**
     * @return an iterator of key data.
     */
    public final Iterator<KeyData> getKeyData()
    {
        return _keyData.iterator();
    }
    
    /**
     * @return associated request code.
     */
    public final RequestCode getRequestCode()
    {
        return _requestCode;    
    }
    
    /**
     * @return date activated.
     */
    public final Date getDateActivated()
    {
        return _dateActivated;
    }
    
    /**
     * @return date activated raw string.
     */
    public final String getDateActivatedSTR()
    {
        return _dateActivatedSTR;
    }
    
    /**
     * @return array of most recent used-up dates.
     */
    public final Date[] getLastCheckout()
    {
        return _lastCheckout;
    }
    
    /**
     * @return array of most recent used-up dates (raw strings).
     */
    public final String[] getLastCheckoutSTR()
    {
        return _lastCheckoutSTR;
    }
    
    /**
     * @return total number of times we claim to have been used.
     */
    public final int getUsedCount()
    {
        return _usedCount;
    }
    
    /**
     * @return signature.
     */
    public final String getSignature()
    {
        return _signature;
    }
    
    /**
     * @return a string version of the license status.
     */
    public String getStatusString()
    {
        return validateLicense().getCombinedMessage();
    }
    
    /**
     * Validate whether or not a set of hardware IDs match the hardware ID for this license.
     * @param hardwareID list of hardware IDs you want validated.
     * @return true only if the license matches *any* of the hardware IDs.
     */
    public final boolean validateHardwareID(HardwareID[] hardwareID)
    {
        for (int i = 0; i < hardwareID.length; i++)
        {
            if (_keyDataMap.containsKey(hardwareID[i]))
                return true;
        }
        return false;
    }
    
    /**
     * Validate the license. May check the date or number of uses against real values.
     * A pass of the checksum is necessary, but not sufficient.
     * @return an RKResponse object containing a status of the license.
     */
    public final RKResponse validateLicense()
    {
        return validateLicense(
                (KeyData)getKeyData().next(), 
                getLastCheckout());
    }
    
    // Validates a license against a key data object and a given lastCheckout date
    protected final RKResponse validateLicense(KeyData key, Date[] checkoutDates)
    {
        // We will only license "users"
        if (key.getLicenseType() != 1)
        {
            return new RKResponse(4, 15);
        }
        
        switch(key.getExpiryType())
        {   
            // expiry date
            case 1:
                
                RKResponse resp = null;
                
                int daysApart = ((KeyExpiryDate)key.getExpiryData()).getDaysApart(new Date(System.currentTimeMillis()));
                if (daysApart < 0)
                {
                    return new RKResponse(4, 2);
                }
                else if (daysApart < 30)
                {
                    resp = new RKResponse(2, 7,
                            new Object[]{Integer.valueOf(((KeyExpiryDate)key.getExpiryData()).getDaysApart(new Date(System.currentTimeMillis())))});
                }
                
                // check for unexpected value
                if (checkoutDates != null)
                {
                    int futureDates = 0;
                    long myTime = System.currentTimeMillis();
                    
                    for(int i = 0; i < checkoutDates.length; i++)
                    {
                        long checkDate = checkoutDates[i].getTime();
                        if (checkDate - myTime > ALLOWABLE_DATE_DIFFERENCE)
                        {
                            futureDates++;
                        }
                    }
                    if (futureDates > DATE_DIFFERENCE_TOLERANCE)
                    {
                        return new RKResponse(4, 10);
                    }
                    else if (futureDates > 0)
                    {
                        return new RKResponse(2, 9);
                    }
                }
                
                // if we've already found a warning, use that
                if (resp != null)
                    return resp;
                
                break;
                
            // expiry by number of uses
            case 3:
                
                // count uses allowed
                int usesAvailable = ((KeyExpiryNumUses)key.getExpiryData()).getTotalUses() - getUsedCount();
                if (usesAvailable <= 0)
                {
                    return new RKResponse(4, 2);
                }
                else if (usesAvailable < 10)
                {
                    return new RKResponse(2, 8, 
                            new Object[]{String.valueOf(usesAvailable)});
                }
                
                break;
        }
        
        // success in license validation
        return new RKResponse(1, 20);
    }
    
    /**
     * As validateLicense(), with the added step of validating the hardware ID.
     * @param hardwareIDs hardware IDs to check against this license.
     * @return an RKResponse object containing a status of the license.
     */
    public final RKResponse validateLicense(HardwareID[] hardwareIDs)
    {
        if (hardwareIDs != null && validateHardwareID(hardwareIDs))
            return validateLicense();
        else
            return new RKResponse(4, 14);
    }
    
    /**
     * Retrieves a list of details about the license. 
     */
    @Override
    public String toString()
    {
        return toString(false);
    }
    
    /**
     * Retrieves a list of details about the license as above, with optional formatting for 
     * use with Swing HTML viewer
     * @param swingHTML
     */
    public String toString(boolean swingHTML)
    {
        KeyData keyData = _keyData.iterator().next();

        StringBuffer sb = new StringBuffer();
        // status
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.status"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(getStatusString());
        sb.append("<!--LINE--></td></tr>");
        
        // license type
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.type"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(keyData.getLicenseTypeStr());
        sb.append("<!--LINE--></td></tr>");
        
        // num users
        String numUsersString = null;
        if (keyData.getNumUsers() > 0)
            numUsersString = String.valueOf(keyData.getNumUsers());
        else
            numUsersString = RKConsts.messagesBundle.getString("licensedetails.numusers.values.unlimited");
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.numusers"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(numUsersString);
        sb.append("<!--LINE--></td></tr>");
        
        // expires
        String expiryString = null;
        if (keyData.getExpiryType() == IKeyExpiryData.EXPIRY_TYPE_USES)
        {
            expiryString = 
                MessageFormat.format(RKConsts.messagesBundle.getString("licensedetails.expires.values.numuses"), 
                    new Object[]{
                    Integer.valueOf(((KeyExpiryNumUses)keyData.getExpiryData()).getTotalUses()),
                    Integer.valueOf(((KeyExpiryNumUses)keyData.getExpiryData()).getTotalUses()-getUsedCount())
                    });
        }
        else
            expiryString = keyData.getExpiryData().toString();
        
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.expires"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(expiryString);
        sb.append("<!--LINE--></td></tr>");
        
        // feature id
        sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
        sb.append(RKConsts.messagesBundle.getString("licensedetails.featureid"));
        sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
        sb.append(getFullFeatureIDString());
        sb.append("<!--LINE--></td></tr>");
        
        Iterator<KeyData> allKeyIt = _keyData.iterator();
        if (allKeyIt.hasNext())
        {
            KeyData currentKey = allKeyIt.next();
            
            // hardware id
            sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
            sb.append(RKConsts.getMessage("licensedetails.hardwareid"));
            sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
            sb.append(currentKey.getHardwareID().getIDString());
            sb.append("<!--LINE--></td></tr>");
            
            // license key
            sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
            sb.append(RKConsts.messagesBundle.getString("licensedetails.licensekey"));
            sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
            sb.append(currentKey.getKeyString());
            sb.append("<!--LINE--></td></tr>");
        }
        
        return RKUtils.removeSwingHtmlFormatting(sb.toString(), swingHTML);
    }
    
}
