/*
 * Checked exception for the keys package that carries a numeric code with its message and can
 * collect further Throwables to report together. Constructors that take only a code get their text
 * from RKConsts by indexing CODE_STRINGS, so each CODE_ constant must equal its array position.
 * Once anything is appended, getMessage and getLocalizedMessage join all the messages, and both
 * printStackTrace overloads print each extra trace after the main one.
 */
package com.tallarix.keys.core;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;

public class RKException extends Exception {
	
	private static final long serialVersionUID = -2394853734468652345L;
	public static final int CODE_OTHER = 0;
	public static final int CODE_EXCEPTION = 1;
	public static final int CODE_INVALID_VERSION = 2;
	public static final int CODE_INVALID_SIGNATURE = 3;
	public static final int CODE_VALUE_TOO_LARGE = 4;
	public static final int CODE_INCORRECT_PASSWORD = 5;
	public static final int CODE_FALSE_CHECKOUT = 6;
	
	private int code;
	private Collection<Throwable> additionalExceptions;
	
	public static final String[] CODE_STRINGS = new String[] {
		"rkexception.code.other",
		"rkexception.code.exception",
		"rkexception.code.invalid_version",
		"rkexception.code.invalid_signature",
		"rkexception.code.value_too_large",
		"rkexception.code.incorrect_password",
		"rkexception.code.false_checkout"
	};
	
	/**
	 * A code outside 0..6 throws ArrayIndexOutOfBoundsException, so an unknown code passed to a
	 * code-only constructor fails before the exception is built.
	 */
	public static String getMessage(int code) {
		return RKConsts.getMessage(CODE_STRINGS[code]);
	}
	
	public RKException(int code) {
		super(getMessage(code));
		this.code = code;
	}
	
	public RKException(int code, Throwable source) {
		super(getMessage(code), source);
		this.code = code;
	}
	
	public RKException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public RKException(int code, String message, Throwable source) {
		super(message, source);
		this.code = code;
	}
	
	/**
	 * Constructors given a message but no code record CODE_OTHER when there is no cause and
	 * CODE_EXCEPTION when there is one.
	 */
	public RKException(String message) {
		super(message);
		this.code = CODE_OTHER;
	}

	public RKException(String message, Throwable source) {
		super(message, source);
		this.code = CODE_EXCEPTION;
	}

	/**
	 * A null source throws NullPointerException, since its message is read first.
	 */
	public RKException(Throwable source) {
		super(source.getLocalizedMessage(), source);
		this.code = CODE_EXCEPTION;
	}
	
	public int getCode() {
		return this.code;
	}
	
	public void appendAdditionalException(Throwable source) {
		getAdditionalExceptions().add(source);
	}
	
	public boolean hasAdditionalExceptions() {
		if(additionalExceptions != null && !additionalExceptions.isEmpty()) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * The list is created lazily on first access, which is why hasAdditionalExceptions reads the
	 * field directly instead of calling this getter.
	 */
	public Collection<Throwable> getAdditionalExceptions() {
		if(additionalExceptions == null) {
			additionalExceptions = new LinkedList<Throwable>();
		}
		return additionalExceptions;
	}
	
	@Override
	public String getLocalizedMessage() {
		if(!hasAdditionalExceptions()) {
			return super.getLocalizedMessage();
		}
		// Joins the main message, then each non-null extra message, separated by a blank line:
		// "load failed" plus one extra "bad file" gives "load failed\n\nbad file". Null entries
		// and null messages add no separator.
		StringBuffer buf = new StringBuffer();
		String message = super.getMessage();
		if(message != null) {
			buf.append(message);
		}
		for(Throwable ex : getAdditionalExceptions()) {
			if(ex != null) {
				message = ex.getLocalizedMessage();
				if(message != null) {
					if(buf.length() > 0) {
						buf.append("\n\n");
					}
					buf.append(message);
				}
			}
		}
		return buf.toString();
	}
	
	@Override
	public String getMessage() {
		if(!hasAdditionalExceptions()) {
			return super.getMessage();
		}
		return getLocalizedMessage();
	}
	
	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if(hasAdditionalExceptions()) {
			for(Throwable x : getAdditionalExceptions()) {
				if(x != null) {
					x.printStackTrace(s);
				}
			}
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if(hasAdditionalExceptions()) {
			for(Throwable x : getAdditionalExceptions()) {
				if(x != null) {
					x.printStackTrace(s);
				}
			}
		}
	}
}
