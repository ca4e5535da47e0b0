package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.util.RKUtils;

import java.text.MessageFormat;

/**
 * Indicates the results of an operation in the key data model. This 
 * class is designed to be compared with other RKResponse instances,
 * usually to pick the "worst" condition. The order of worst to best
 * is TYPE_ERROR > TYPE_NO_LICENSE > TYPE_WARN > TYPE_OK.
 * 
 * This is accomplished in this class by utilizing an int value on the actual 
 * field, where the higher value indicates the higher side of the above 
 * order. 
 */
public class RKResponse  implements Comparable {

    /**
     * Message key used to combine a response type with a message.
     */
    private static final String
        MESSAGE_FORMATTED = "rkresponse.formatted";
    
    /**
     * Indicates the result of an operation was "OK."
     */
    public static final int TYPE_OK = 1;
    /**
     * Indicates the result of an operation generated a warning.
     */
    public static final int TYPE_WARN = 2;
    /**
     * Indicates that the operation requires a license and one 
     * could not be found.
     */
    public static final int TYPE_NO_LICENSE = 3;
    /**
     * Indicates the result of an operation was "ERROR."
     */
    public static final int TYPE_ERROR = 4;
    
    /**
     * Each call returns a new instance with code CODE_NONE.
     */
    public static RKResponse getDefaultOK() {
        return new RKResponse(TYPE_OK, CODE_NONE);
    }
    public static RKResponse getDefaultNoLicense() {
        return new RKResponse(TYPE_NO_LICENSE, CODE_NONE);
    }

    public static RKResponse getNotImplemented() {
        return new RKResponse(TYPE_ERROR, CODE_FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * Storage for message strings.
     */
    private static final String TYPE_STRINGS[] = new String[] {
    	"",
        "rkresponse.type.ok",
        "rkresponse.type.warn",
        "rkresponse.type.no_license",
        "rkresponse.type.error",
    };

    /**
     * No specific condition resulted in this generic response.
     */
    public static final int CODE_NONE = 0;
    /**
     * Indicates some other message that does not need a 
     * specific message.
     */
    public static final int CODE_OTHER = 1;
    /**
     * Indicates that the operation required the use of
     * at least one license, and that as of today the
     * license(s) used are no longer valid.
     */
    public static final int CODE_EXPIRED = 2;
    /**
     * Indicates that the operation required the use of
     * at least one license, and that the license(s) used 
     * were invalid.
     */
    public static final int CODE_UNLICENSED = 3;
    /**
     * Indicates that the operation required the use of
     * at least one license, but that the user is currently
     * using the product in a grace period because they 
     * do not have a license.
     */
    public static final int CODE_GRACE = 4;
    /**
     * Indicates that the operation required the use of
     * at least one license, but that the grace period
     * allowed by the user has expired. 
     */
    public static final int CODE_GRACE_EXPIRE = 5;
    /**
     * Indicates that the operation required the use of
     * at least one license, but that no more floating 
     * licenses could be acquired.
     */
    public static final int CODE_NO_FLOAT = 6;
    /**
     * Indicates a date-based license is going to expire
     * soon.
     */
    public static final int CODE_EXPIRE_SOON_DATE = 7;
    /**
     * Indicates a use-based license is going to expire
     * soon.
     */
    public static final int CODE_EXPIRE_SOON_USES = 8;
    /**
     * Indicates that a date tampering method has been detected,
     * as a warning or as an error respectively.
     */
    public static final int CODE_DATE_TAMPER_WARN = 9;
    public static final int CODE_DATE_TAMPER_ERROR = 10;
    /**
     * Indicates that the operation required the use of
     * at least one product descriptor file, and that
     * the file is already up to date. 
     */
    public static final int CODE_ALREADY_UP_TO_DATE = 11;
    /**
     * Indicates that the operation required the use of
     * at least one request code key pair, and that
     * the key pair provided is not valid. 
     */
    public static final int CODE_INVALID_REQUEST_KEY_PAIR = 12;
    /**
     * Indicates that the operation required the use of
     * at least one data file, and that
     * the file could not be found.
     */
    public static final int CODE_FILE_NOT_FOUND = 13;
    /**
     * Indicates that the operation required the use of
     * at least one license, but that the license found
     * did not match the hardware ID found.
     */
    public static final int CODE_INVALID_HARDWARE_LOCK = 14;
    /**
     * Indicates that the operation required the use of
     * at least one license, but that the license found
     * did not match the type requested.
     */
    public static final int CODE_INVALID_LICENSE_TYPE = 15;
    /**
     * Indicates that the operation requested is not 
     * yet implemented.
     */
    public static final int CODE_FEATURE_NOT_IMPLEMENTED = 16;
    /**
     * Indicates that the operation is the last that
     * can be performed unless licensed.
     */
    public static final int CODE_FINAL_USE = 17;
    /**
     * Indicates the result of an operation generated a 
     * result exception.
     */
    public static final int CODE_EXCEPTION = 18;
    /**
     * Indicates that the operation required the use of
     * at least one license, and that a hardware ID could
     * not be created using hardware information available.
     */
    public static final int CODE_HARDWARE_MISSING = 19;
    /**
     * Indicates that the operation required the use of at least
     * one expirable license and that all licenses are valid.
     */
    public static final int CODE_LICENSE_OK = 20;

    /**
     * Storage for message strings.
     */
    private static final String CODE_STRINGS[] = new String[] {
        "rkresponse.code.none",
        "rkresponse.code.other",
        "rkresponse.code.expired",
        "rkresponse.code.unlicensed",
        "rkresponse.code.grace",
        "rkresponse.code.grace_expired",
        "rkresponse.code.no_float",
        "rkresponse.code.expire_soon_date",
        "rkresponse.code.expire_soon_uses",
        "rkresponse.code.date_tamper_warn",
        "rkresponse.code.date_tamper_error",
        "rkresponse.code.already_up_to_date",
        "rkresponse.code.invalid_request_key_pair",
        "rkresponse.code.file_not_found",
        "rkresponse.code.invalid_hardware_lock",
        "rkresponse.code.invalid_license_type",
        "rkresponse.code.feature_not_implemented",
        "rkresponse.code.final_use",
        "rkresponse.code.exception",
        "rkresponse.code.no_hardwareid",
        "rkresponse.code.license_ok",
    };
    
    private int responseType;
    private int responseCode;
    private String responseTypeStr;
    private String shortMessage;
    private String longMessage;
    private Exception exception;

    /**
     * Returns the localized response string.
     * 
     * @param responseType One of the response types listed above. 
     * @return As above.
     */
    private static String getTypeMessage(int responseType) {
        // TYPE_STRINGS is indexed directly by type. Its first entry is a filler so that TYPE_OK
        // (1) lands on its own key. Types past the end give a null type string.
        if (responseType < TYPE_STRINGS.length) {
        	return RKConsts.getMessage(TYPE_STRINGS[responseType]);
        }
        return null;
    }
    
    /**
     * Returns the localized short response string. 
     */
    private static String getShortMessage(int responseCode) {
        // CODE_STRINGS is indexed directly by code, so a new code constant needs its key added at
        // the same position. Codes past the end give null.
        if (responseCode < CODE_STRINGS.length) {
        	return RKConsts.getMessage(CODE_STRINGS[responseCode]);
        }
        return null;
    }
    
    /**
     * Returns the localized long response string. 
     */
    private static String getLongMessage(int responseCode) {
        if (responseCode < CODE_STRINGS.length) {
        	// The long message key is the short key with ".long" appended, for example
        	// "rkresponse.code.grace.long".
        	return RKConsts.getMessage(CODE_STRINGS[responseCode]+".long");
        }
        return null;
    }
    
	/**
	 * The response type must be one of the Constants declared above. 
	 * An arbitrary message can be passed in via the 
	 * <code>shortMessage</code> attribute.
     * 
     * This method sets the response code to 1 by default, and should not 
     * be used except for backward compatibility.
     * 
	 * @param responseType One of the response types listed above. 
	 * @param shortMessage The response in human-
	 * 		readable format.
     * @param longMessage Additional information, or instructions, 
	 * 		useful to the user while performing a given operation.
     */
    public RKResponse(int responseType, String shortMessage, String longMessage) {
        this.responseType = responseType;
        this.shortMessage = shortMessage;
        // The code is always CODE_OTHER here, whatever the type. This matters to compareTo, which
        // only looks at codes when one of them is CODE_NONE.
        this.responseCode = CODE_OTHER;
		responseTypeStr = getTypeMessage(this.responseType);
		this.longMessage = longMessage;
    }

    /**
	 * The response type must be one of the Constants declared above,
	 * as well as the response code. A message for the given code is 
	 * translated from a built-in list. 
     * 
	 * @param responseType One of the response types listed above.
	 * @param responseCode One of the response codes listed above. 
     */
    public RKResponse(int responseType, int responseCode) {
        this.responseType = responseType;
        this.responseCode = responseCode;
		shortMessage = getShortMessage(this.responseCode);
		responseTypeStr = getTypeMessage(this.responseType);
		longMessage = getLongMessage(this.responseCode);
    }

    /**
	 * The response type must be one of the Constants declared above,
	 * as well as the response code. A message for the given code is 
	 * translated from a built-in list and formatted with the given data.
     * 
	 * @param responseType One of the response types listed above.
	 * @param responseCode One of the response codes listed above. 
	 * @param formatData Arguments for the translated messages.
     */
    public RKResponse(int responseType, int responseCode, Object[] formatData) {
        this.responseType = responseType;
        this.responseCode = responseCode;
		// formatData fills the placeholders of both the short and the long message for the code.
		shortMessage = MessageFormat.format(getShortMessage(this.responseCode), formatData);
		responseTypeStr = getTypeMessage(this.responseType);
		longMessage = MessageFormat.format(getLongMessage(this.responseCode), formatData);
    }

	/**
	 * Generates an RKResponse of type TYPE_ERROR with code CODE_EXCEPTION,
	 * using the given <code>shortMessage</code> and a default 
	 * <code>longMessage</code> built from the exception message.
     * 
	 * @param shortMessage The response in human-readable format.
	 * @param exception The exception that caused this response.
	 */
	public RKResponse(String shortMessage, Exception exception) {
        this.responseType = TYPE_ERROR;
        this.responseCode = CODE_EXCEPTION;
		this.shortMessage = shortMessage;
		this.responseTypeStr = getTypeMessage(responseType);
		// The exception is dereferenced here, so it must not be null. Its message becomes argument
		// {0} of the long exception text, while the caller's short message is used as it is.
		this.longMessage = MessageFormat.format(getLongMessage(this.responseCode), exception.getMessage());

		this.exception = exception;
    }

	/**
	 * Generates an RKResponse of type TYPE_ERROR with code CODE_EXCEPTION,
	 * and assigns both the <code>shortMessage</code> and 
	 * <code>longMessage</code> variables to a default message built from 
	 * the exception message.
     * 
	 * @param exception The exception that caused this response.
	 */
	public RKResponse(Exception exception) {
        this.responseType = TYPE_ERROR;
        this.responseCode = CODE_EXCEPTION;
		
		// Both messages come from the CODE_EXCEPTION keys, each given the exception message as
		// argument {0}.
		this.shortMessage = MessageFormat.format(getShortMessage(this.responseCode), exception.getMessage());
		this.responseTypeStr = getTypeMessage(responseType);
		this.longMessage = MessageFormat.format(getLongMessage(this.responseCode), exception.getMessage());

		this.exception = exception;
    }

	public Exception getException() {
		return exception;
	}

	/**
	 * The response type must be one of the Constants declared above,
	 * as well as the response code. An arbitrary message can be passed
	 * in via the <code>responseMessage</code> attribute, and will override 
	 * the default message for the response code supplied.
	 * 
	 * @param responseType One of the response types listed above.
	 * @param responseCode One of the response codes listed above.
	 * @param responseMessage Same as above except in human-
	 * 		readable format.
	 * @param longMessage Additional information, or instructions, 
	 * 		useful to the user while performing a given operation.
	 */
    public RKResponse(int responseType, int responseCode, String responseMessage, String longMessage) {
        this.responseType = responseType;
        this.shortMessage = responseMessage;
		this.longMessage = longMessage;
        this.responseCode = responseCode;
		responseTypeStr = getTypeMessage(this.responseType);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Provides the response type string and response message combined
     * into one string. How they're combined is not guaranteed.
     * 
     * @return Combined response string including message and type.
     */
    public String getCombinedMessage() {
        // A null or blank short message yields just the type string. Otherwise the type and
        // message are combined through the "rkresponse.formatted" pattern.
        if ((getShortMessage() == null) 
        		|| (getShortMessage().trim().length() == 0)) {
            return repNull(getResponseTypeString());
        } else {
        	// repNull keeps a missing part from appearing as the text "null".
        	return RKConsts.getFormattedMessage(MESSAGE_FORMATTED, new Object[] {repNull(getResponseTypeString()), repNull(getShortMessage())});
        }                
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getLongMessage() {
        return longMessage;
    }

    /**
     * Returns the localized response type string.
     * 
     * @return As above.
     */
    public String getResponseTypeString() {
        return responseTypeStr;
    }

    /**
     * Returns the response type. Compare this
     * to the constants declared above.
     * 
     * @return As above.
     */
    public int getResponseType() {
        return responseType;
    }

    /**
     * Returns true if the response provides
     * implication that a product can be used.
     * That is, they can be used as if they
     * were valid keys. 
     * <br/><br/>
     * <i>This method returns true if the 
     * {@link #getResponseType() } value is either 
     * {@link #TYPE_OK} or {@link #TYPE_WARN}.<i>
     * 
     * @return As above.
     */
    public boolean booleanValue() {
        // Warnings still allow use. TYPE_NO_LICENSE and TYPE_ERROR do not, and neither does any
        // type value outside the constants.
        if ((getResponseType() == TYPE_OK)
                || (getResponseType() == TYPE_WARN)) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Compares this object with the specified object for order.  Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object. Objects that
	 * are not RKResponse instances always compare as less.
	 *
	 * @param o the Object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object
	 *		is less than, equal to, or greater than the specified object.
	 */
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof RKResponse)) {
			return 1;
		}
		RKResponse rkResponse = (RKResponse) o;
		// The type decides the order first. A higher type is worse, so sorting puts TYPE_ERROR
		// last and taking the maximum picks the worst response.
		int response = Integer.valueOf(responseType).compareTo(rkResponse.getResponseType());
		// Codes are compared only when both types match and at least one code is CODE_NONE, and
		// then the CODE_NONE side orders first. For example, OK/NONE against OK/LICENSE_OK gives
		// -1, but WARN/GRACE against WARN/EXPIRE_SOON_DATE gives 0.
		if ((response == 0) && 
				((responseCode == CODE_NONE) || (rkResponse.getResponseCode() == CODE_NONE))) {
			return Integer.valueOf(responseCode).compareTo(rkResponse.getResponseCode());
		}
		return response;
	}
    
    private String repNull(String str) {
    	if (str == null) {
    		return "";
    	} else {
    		return str;
    	}
    }
    
    @Override
    public String toString() {
    	return getCombinedMessage();
    }
    
	public String toExtraInfoString(boolean swingHTML) {
		StringBuffer sb = new StringBuffer();
		// An exception message takes precedence over the long message. The long message is shown
		// only for TYPE_ERROR or TYPE_WARN, and only when it is not blank; in every other case the
		// result is built from an empty string.
		if ((exception != null) && (exception.getLocalizedMessage() != null)) {
			sb.append("<tr><td align=\"right\" valign=\"top\" style=\"padding-right: 5px;\"><nobr><strong><!--LONG-->");
			sb.append(RKConsts.messagesBundle.getString("licensedetails.exception"));
			sb.append("<!--LONG--></strong></nobr></td><td align=\"left\" valing=\"top\" width=\"100%\">");
			sb.append(RKUtils.stringToHTMLString(exception.getLocalizedMessage(), swingHTML));
			sb.append("<!--LONG--></td></tr>");
		} else if (((getResponseType() == TYPE_ERROR) || (getResponseType() == TYPE_WARN))
				&& (getLongMessage() != null) && (getLongMessage().trim().length() > 0)) {
			sb.append("<tr><td align=\"right\" valign=\"top\" style=\"padding-right: 5px;\"><nobr><strong><!--LONG-->");
			// The label is the type string put through the combining pattern with an empty
			// message, so it matches how getCombinedMessage labels types.
			sb.append(RKConsts.getFormattedMessage(MESSAGE_FORMATTED, new Object[] {getResponseTypeString(), ""}));
			sb.append("<!--LONG--></strong></nobr></td><td align=\"left\" valing=\"top\" width=\"100%\">");
			sb.append(RKUtils.stringToHTMLString(getLongMessage(), swingHTML));
			sb.append("<!--LONG--></td></tr>");
		}
		return RKUtils.removeSwingHtmlFormatting(sb.toString(),swingHTML);
	}
    
}
