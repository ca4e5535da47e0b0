/*
 * Checks the helper rules that the feature-ID and licence-detail code relies on. These are packing
 * company, product and feature numbers into one full feature ID, regrouping text with separators,
 * and escaping text for Swing HTML. They also cover the plain and HTML forms of a licence details
 * message. Each test calls the helpers directly with small literal inputs.
 */
package com.tallarix.keys.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.ui.RKLicenseDetailsMessage;

import org.junit.Test;

/**
 * The rules under the jobs: feature IDs, grouping, and the HTML and plain-text details.
 */
public class RKUtilsTest {

	@Test
	public void featureIDsSplitAndCombineTenBitsEach() {
		// Each part takes ten bits, so 1<<20 + 2<<10 + 3 = 1048576 + 2048 + 3 = 1050627, and 1023,
		// the largest ten-bit value, survives a round trip next to 0.
		assertEquals(1050627L, RKUtils.combineFullFeatureID(1, 2, 3));
		assertArrayEquals(new int[] { 1, 2, 3 }, RKUtils.splitFullFeatureID(1050627L));
		assertArrayEquals(new int[] { 1023, 0, 1023 }, RKUtils.splitFullFeatureID(RKUtils.combineFullFeatureID(1023, 0, 1023)));
		LicenseDescriptor d = new LicenseDescriptor(RKUtils.combineFullFeatureID(1023, 1, 0), "x");
		assertEquals(1023, d.getCompanyID());
		assertEquals(1, d.getProductID());
		assertEquals(0, d.getProductFeatureID());
		// The encoded form is the decimal digits grouped in fives with a dash.
		assertEquals("10506-27", KeyData.encodeFeatureID(1050627L));
	}

	@Test
	public void groupingDropsOldSeparatorsAndWhitespace() {
		assertEquals("10506-27", RKUtils.encodeWhitespace("1050627", '-', 5));
		// Existing separators and whitespace are removed before grouping, so already grouped text
		// comes out unchanged, and A BC, tab, :DE in groups of two becomes AB:CD:E.
		assertEquals("10506-27", RKUtils.encodeWhitespace("10506-27", '-', 5));
		assertEquals("AB:CD:E", RKUtils.encodeWhitespace("A BC\t:DE", ':', 2));
		assertEquals("ABCDE-FG", RKUtils.encodeWhitespace(" abc".toUpperCase() + "DE FG", 5));
		// stripWhitespace removes dashes as well as spaces, tabs and newlines.
		assertEquals("ABCDEFG", RKUtils.stripWhitespace(" ABC-DE\n F-G "));
		assertArrayEquals(new byte[] { 1, 2, 3 }, RKUtils.combineBytes(new byte[] { 1 }, new byte[] { 2, 3 }));
	}

	@Test
	public void detailsAreSwingHTMLOrPlainText() {
		// With true, the newline becomes <br>, and a null input gives an empty string.
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot;<br>d", RKUtils.stringToHTMLString("a <b> & \"c\"\nd", true));
		assertEquals("", RKUtils.stringToHTMLString(null, false));

		LicenseDescriptor d = new LicenseDescriptor(1, 2, 3, "Line one\nLine <two>");
		RKResponse failed = new RKResponse("Failed", new RKException("Broken <file>"));
		RKLicenseDetailsMessage message = new RKLicenseDetailsMessage(d, null, failed);
		// The plain form keeps the description as given, including its newline and angle brackets,
		// and shows the exception's message on the Exception line.
		assertEquals("License Error\nCompany: 1\nProduct: 2\nFeature: 3\nFeature ID: 10506-27\n"
				+ "Exception: Broken <file>\nDescription: Line one\nLine <two>\n", message.getFormattedMessage());

		String html = message.getFormattedMessage(true);
		// The HTML form escapes the description, marks its line break with <br> and contains no
		// HTML comment markers.
		assertEquals(true, html.startsWith("<html><table") && html.contains("Line one<br>Line &lt;two&gt;"));
		assertEquals(false, html.contains("<!--"));
	}
}
