/*
 * Checks the response and exception texts, the order of responses, and the extra-info text that
 * the dialogs show.
 */
package com.tallarix.keys.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.keys.core.model.RKResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Job 11: responses and exceptions.
 */
public class ResponsesTest {

	@Test
	public void job11_responsesAndExceptions() throws Exception {
		// An error response with the expired code: type word, short, long and combined messages,
		// and a false boolean value.
		RKResponse expired = new RKResponse(RKResponse.TYPE_ERROR, RKResponse.CODE_EXPIRED);
		assertEquals("Error", expired.getResponseTypeString());
		assertEquals("License expired", expired.getShortMessage());
		assertEquals(RKConsts.getMessage("rkresponse.code.expired.long"), expired.getLongMessage());
		assertEquals("Error: License expired", expired.getCombinedMessage());
		assertFalse(expired.booleanValue());

		// The argument 5 is formatted into both the short and the long message, and a warning
		// still counts as true.
		RKResponse soon = new RKResponse(RKResponse.TYPE_WARN, RKResponse.CODE_EXPIRE_SOON_DATE, new Object[] { 5 });
		assertEquals("Warning: Expires in 5 days", soon.toString());
		assertTrue(soon.getLongMessage().contains("expires in 5 days"));
		assertTrue(soon.booleanValue());
		// The default responses carry only their type word, with no code message.
		assertEquals("OK", RKResponse.getDefaultOK().getCombinedMessage());
		assertEquals("No license", RKResponse.getDefaultNoLicense().getCombinedMessage());

		RKException ex = new RKException(RKException.CODE_INVALID_SIGNATURE);
		assertEquals("The signature is not valid.", ex.getMessage());
		// A null additional exception adds nothing, and each real one is joined to the message
		// after a blank line.
		ex.appendAdditionalException(new RKException("second"));
		ex.appendAdditionalException(null);
		assertEquals("The signature is not valid.\n\nsecond", ex.getMessage());
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		ex.printStackTrace(new PrintStream(trace, true, "UTF-8"));
		// The printed stack trace also includes the appended exception.
		assertTrue(trace.toString("UTF-8").contains("RKException: second"));

		RKResponse fromException = new RKResponse(ex);
		assertEquals(RKResponse.CODE_EXCEPTION, fromException.getResponseCode());
		// A response built from an exception takes the exception code and the exception's whole
		// message.
		assertEquals("Error: " + ex.getMessage(), fromException.getCombinedMessage());
	}

	@Test
	public void theWorstResponseWins() {
		RKResponse ok = RKResponse.getDefaultOK();
		RKResponse licenseOK = new RKResponse(RKResponse.TYPE_OK, RKResponse.CODE_LICENSE_OK);
		RKResponse warn = new RKResponse(RKResponse.TYPE_WARN, RKResponse.CODE_GRACE);
		RKResponse noLicense = RKResponse.getDefaultNoLicense();
		RKResponse error = RKResponse.getNotImplemented();
		List<RKResponse> all = Arrays.asList(error, warn, licenseOK, noLicense, ok);
		assertEquals(error, Collections.max(all));
		// Two OK responses with different codes compare unequal, the default OK ranking lower,
		// while two warnings with different codes rank equal.
		assertEquals(-1, ok.compareTo(licenseOK));
		assertEquals(0, warn.compareTo(new RKResponse(RKResponse.TYPE_WARN, RKResponse.CODE_EXPIRE_SOON_DATE, new Object[] { 1 })));
		// Anything that is not a response ranks below any response.
		assertEquals(1, ok.compareTo("not a response"));
	}

	@Test
	public void extraInfoShowsTheExceptionOrTheLongMessageOfWarningsAndErrors() {
		// A response built from a short message and an exception keeps that short message.
		RKResponse failed = new RKResponse("Short", new RKException("Broken <file>"));
		assertEquals("Short", failed.getShortMessage());
		// The plain form lists the raw exception text, and the HTML form escapes its angle
		// brackets.
		assertEquals("Exception: Broken <file>\n", failed.toExtraInfoString(false));
		assertTrue(failed.toExtraInfoString(true).contains("Broken &lt;file&gt;"));
		RKResponse warn = new RKResponse(RKResponse.TYPE_WARN, RKResponse.CODE_EXPIRE_SOON_USES, new Object[] { 3 });
		// A warning's extra info is its long message after the type word.
		assertEquals("Warning: " + warn.getLongMessage() + "\n", warn.toExtraInfoString(false));
		// OK and no-licence responses add no extra info, whichever form is asked for.
		assertEquals("", new RKResponse(RKResponse.TYPE_OK, RKResponse.CODE_ALREADY_UP_TO_DATE).toExtraInfoString(false));
		assertEquals("", new RKResponse(RKResponse.TYPE_NO_LICENSE, RKResponse.CODE_UNLICENSED).toExtraInfoString(true));
	}
}
