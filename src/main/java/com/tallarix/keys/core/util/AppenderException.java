package com.tallarix.keys.core.util;

import java.util.ResourceBundle;

/**
 * This class is a subclass of RuntimeException that represents a problem with MiniByteAppender.
 */
public class AppenderException extends RuntimeException
{
	private static final String BUNDLE_NAME = "RKMessages";
	/**
	 * Loaded once when the class initialises; if the bundle is missing, the class fails to load.
	 */
	private static ResourceBundle messagesBundle = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * The index in this array is the error code, so the order must match CODE_OTHER through
	 * CODE_DIFFERENT_LENGTH_APPENDERS (0 to 5).
	 */
	private static final String[] MESSAGES = new String[] 
	{
		"appenderexception.other", "appenderexception.invalidbytesize", "appenderexception.invalidnumbits", "appenderexception.alphabettoosmall", "appenderexception.notdivisible", "appenderexception.combinedifferentlengths"
	};

	/**
	 * Error type: other or unknown
	 */
	public static final int CODE_OTHER = 0;

	/**
	 * Error type: {@link MiniByteAppender} initialized with wrong byte size (can't be less than 1 or greater than 8)
	 */
	public static final int CODE_INVALID_BYTE_SIZE = 1;

	public static final int CODE_INVALID_NUM_BITS = 2;
	public static final int CODE_ALPHABET_TOO_SMALL = 3;
	public static final int CODE_TOTAL_BITS_NOT_DIVISIBLE_BY_BYTE_SIZE = 4;
	public static final int CODE_DIFFERENT_LENGTH_APPENDERS = 5;
	private static final long serialVersionUID = -2536499144324371295L;

	private int code;

	/**
	 * A code outside 0 to 5 fails in the array lookup before the exception is created.
	 */
	public AppenderException(int code)
	{
		super(messagesBundle.getString(MESSAGES[code]));
		this.code = code;
	}

	/**
	 * A free-text message always carries CODE_OTHER.
	 */
	public AppenderException(String message)
	{
		super(message);
		this.code = CODE_OTHER;
	}

	public int getCode()
	{
		return code;
	}
}
