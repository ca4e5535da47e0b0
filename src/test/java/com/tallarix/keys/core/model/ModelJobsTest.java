/*
 * Tests the key model types by round trips. A request code built from company, product and feature
 * numbers plus a hardware ID is turned into text and parsed back. Hardware IDs are formatted and
 * re-read, and key packs, licence descriptors and licence data files are written and read again.
 * Next to each round trip, input that must be refused is fed in, such as key text that does not
 * verify, broken XML or a signature that fails, and the RKException is checked.
 */
package com.tallarix.keys.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.TestSupport;
import com.tallarix.keys.core.util.RKUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Jobs 1 to 6: request codes, hardware IDs, keys, key packs, descriptors and licence data files.
 */
public class ModelJobsTest {
	/**
	 * Regex class for code characters: the digits and every capital letter except A, I, O and U.
	 */
	private static final String CODE_CHARS = "[0-9B-HJ-NP-TV-Z]";
	/**
	 * Key text in five groups that the tests expect never to verify.
	 */
	private static final String UNDECODABLE_KEY = "ABCDE-FGHJK-LMNPQ-RSTVW-XYZ01";

	/**
	 * Builds a hardware ID from the UTF-8 bytes of a machine name, so equal names give equal IDs.
	 */
	static HardwareID hardware(String machine) throws Exception {
		return new HardwareID(machine.getBytes("UTF-8"), false);
	}

	static InputStream stream(String text) throws Exception {
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	@Test
	public void job01_requestCodes() throws Exception {
		HardwareID hw = hardware("machine-a");
		RequestCode code = new RequestCode(1, 2, 3, hw);
		// A request code is three groups of five characters, each followed by a hyphen, then one
		// final character.
		assertTrue(code.getRequestCode(), code.getRequestCode().matches("(" + CODE_CHARS + "{5}-){3}" + CODE_CHARS));

		// Padding, and spaces around each hyphen, must not change the parsed code.
		RequestCode read = new RequestCode(" " + code.getRequestCode().replace("-", " - ") + " ");
		assertEquals(code.getRequestCode(), read.getRequestCode());
		assertEquals(1, read.getCompanyID());
		assertEquals(2, read.getProductID());
		assertEquals(3, read.getProductFeatureID());
		// This is the full feature ID for company 1, product 2 and feature 3. Its string form is
		// the same digits with a hyphen before the last two.
		assertEquals(1050627L, read.getFullFeatureID());
		assertEquals("10506-27", read.getFullFeatureIDString());
		assertEquals(hw, read.getHardwareID());
		assertEquals(code.getRequestID(), read.getRequestID());
		assertEquals("Request code: " + code.getRequestCode() + "\nCompany: 1\nProduct: 2\nFeature: 3", read.toString());

		RequestCode fromDescriptor = new LicenseDescriptor(7, 8, 9).getRequestCode(hw);
		// A descriptor's request code carries the same full feature ID that RKUtils combines from
		// the three parts.
		assertEquals(RKUtils.combineFullFeatureID(7, 8, 9), fromDescriptor.getFullFeatureID());
	}

	@Test
	public void requestCodesKeepEveryFieldAtItsLimits() throws Exception {
		HardwareID hw = hardware("machine-b");
		// Each row holds company, product, feature and request ID. The first row puts company and
		// feature at 1023 and the request ID at 511. The second puts those at zero and product at
		// 1023, so each field is seen at both ends.
		int[][] cases = { { 1023, 0, 1023, 511 }, { 0, 1023, 0, 0 } };
		for (int[] c : cases) {
			RequestCode read = new RequestCode(new RequestCode(c[0], c[1], c[2], hw, (short) c[3]).getRequestCode());
			assertEquals(c[0], read.getCompanyID());
			assertEquals(c[1], read.getProductID());
			assertEquals(c[2], read.getProductFeatureID());
			assertEquals(c[3], read.getRequestID());
			// After parsing, only a match with the original hardware ID is required.
			assertTrue(read.getHardwareID().matches(hw));
		}
	}

	@Test
	public void job02_hardwareIDs() throws Exception {
		HardwareID hw = hardware("machine-a");
		// A hardware ID shows as five code characters, a hyphen and two more.
		assertTrue(hw.getIDString(), hw.getIDString().matches(CODE_CHARS + "{5}-" + CODE_CHARS + "{2}"));
		// Typed text with a leading space, a space before the hyphen and a trailing tab must give
		// an equal ID.
		HardwareID typed = new HardwareID(" " + hw.getIDString().replace("-", " -") + "\t");
		assertEquals(hw, typed);
		assertEquals(hw.getIDString(), typed.getIDString());
		assertTrue(hw.matches(typed));
		assertFalse(hw.equals(hardware("machine-b")));
		assertFalse(hw.matches(hardware("machine-b")));
		// These are six characters with no hyphen, three characters after the hyphen, and no text
		// at all. Each must throw RKException.
		for (String wrongLength : new String[] { "ABCDEF", "ABCDE-FGH", "" }) {
			try {
				new HardwareID(wrongLength);
				fail(wrongLength);
			} catch (RKException expected) {
			}
		}
	}

	@Test
	public void job03_keysThatDoNotVerifyAreRefused() throws Exception {
		final HardwareID hw = hardware("machine-a");
		try {
			new KeyData(UNDECODABLE_KEY, hw);
			fail();
		} catch (RKException expected) {
		}
		// The lambda supplies the candidate hardware IDs. Whether it returns this machine or null,
		// decodeKeyData answers null instead of throwing.
		assertNull(KeyData.decodeKeyData(TestSupport.ZYX_LINK, UNDECODABLE_KEY, b -> new HardwareID[] { hw }));
		assertNull(KeyData.decodeKeyData(TestSupport.ZYX_LINK, UNDECODABLE_KEY, b -> null));
	}

	@Test
	public void job04_keyPacks() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An empty pack writes a keypack root with an empty keys element, and reads back with no
		// keys and no groups.
		assertTrue(new KeyPack().write(out).booleanValue());
		String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("<keypack>") && xml.contains("<keys/>"));
		KeyPack read = new KeyPack(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(0, read.getKeyCount());
		assertFalse(read.getKeyGroups().hasNext());
	}

	@Test
	public void keyPacksRefuseUndecodableKeysAndBadXML() throws Exception {
		// Each of these must end in RKException: a key that does not verify, XML cut off after the
		// opening tags, and a DOCTYPE that declares an external entity used inside keys.
		String[] refused = {
				"<keypack><keys><licensekey key=\"" + UNDECODABLE_KEY + "\" hardwareid=\"" + hardware("machine-a").getIDString()
						+ "\"/></keys></keypack>",
				"<keypack><keys>",
				"<!DOCTYPE keypack [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><keypack><keys>&x;</keys></keypack>" };
		for (String xml : refused) {
			try {
				new KeyPack(stream(xml));
				fail(xml);
			} catch (RKException expected) {
			}
		}
	}

	@Test
	public void job05_licenseDescriptors() throws Exception {
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2011-02-28 15:15:29");
		// Types are flagged by index. Only 1 and 3 are set, so 2 must read back as disabled.
		boolean[] types = new boolean[8];
		types[1] = true;
		types[3] = true;
		LicenseDescriptor d = new LicenseDescriptor(1, "Example Company", 2, "System XYZ", 3, "ZYX Link",
				"Use XYZ with <ZYX> & more", 2.5, date, types);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(d.saveTo(out).booleanValue());
		LicenseDescriptor back = new LicenseDescriptor(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(1050627L, back.getFullFeatureID());
		assertEquals(2, back.getProductID());
		assertEquals("Example Company", back.getCompanyName());
		assertEquals("System XYZ", back.getProductName());
		assertEquals("ZYX Link", back.getProductFeatureName());
		assertEquals("Use XYZ with <ZYX> & more", back.getDescription());
		assertEquals(2.5, back.getDescriptorVersion(), 0);
		assertEquals(date, back.getDescriptorDate());
		assertTrue(back.isTypeEnabled(1));
		assertFalse(back.isTypeEnabled(2));
		assertTrue(back.isTypeEnabled(3));

		// The plain text form gives one field per line and ends with a newline after the version.
		assertEquals("Feature ID: 10506-27\nCompany: Example Company\nProduct: System XYZ\nFeature: ZYX Link\n"
				+ "Description: Use XYZ with <ZYX> & more\nDescriptor version: 2.5\n", back.toString());
		String html = back.toString(true);
		// The HTML form must escape the markup characters and must not contain a comment opener.
		assertTrue(html, html.contains("<tr>") && html.contains("Use XYZ with &lt;ZYX&gt; &amp; more"));
		assertFalse(html, html.contains("<!--"));

		// A descriptor built only from a full feature ID uses the company, product and feature
		// numbers as names. Its description gives the ID and says the real descriptor could not be
		// loaded.
		LicenseDescriptor placeholder = new LicenseDescriptor(1050627L);
		assertEquals("1", placeholder.getCompanyName());
		assertEquals("2", placeholder.getProductName());
		assertEquals("3", placeholder.getProductFeatureName());
		assertTrue(placeholder.getDescription(), placeholder.getDescription().contains("10506-27")
				&& placeholder.getDescription().contains("could not be loaded"));
	}

	@Test
	public void descriptorsReadFromAnElementAndRefuseBadFiles() throws Exception {
		LicenseDescriptor d = TestSupport.exampleUtils(new File("unused.xml")).getLicenseDescriptorManager().getDescriptor(1050625L);
		// In the example descriptor set, full feature ID 1050625 is feature 1, Basic Editing, with
		// type 2 enabled and type 3 not.
		assertEquals("Basic Editing", d.getProductFeatureName());
		assertEquals(1, d.getProductFeatureID());
		assertTrue(d.isTypeEnabled(2));
		assertFalse(d.isTypeEnabled(3));

		// An incomplete descriptor and a truncated document must both be refused.
		for (String xml : new String[] { "<descriptors><descriptor featureid=\"1\"><descriptordate value=\"28.02.2011\"/>"
				+ "</descriptor></descriptors>", "<descriptors><descriptor" }) {
			try {
				new LicenseDescriptor(stream(xml));
				fail(xml);
			} catch (RKException expected) {
			}
		}
	}

	@Test
	public void job06_licenseDataFiles() throws Exception {
		String code = new RequestCode(1, 2, 3, hardware("machine-a")).getRequestCode();
		// A well-formed licence entry whose signature does not verify must be refused on reading,
		// with CODE_INVALID_SIGNATURE.
		String tampered = "<licenses><license featureid=\"1050627\"><requestcode value=\"" + code + "\"/>"
				+ "<dateactivated value=\"2026-01-01 10:00:00 +0000\"/><checkouts/><usesused value=\"0\"/>"
				+ "<signature value=\"00:00\"/></license></licenses>";
		try {
			new LicenseDataUnlocked(stream(tampered));
			fail();
		} catch (RKException e) {
			assertEquals(RKException.CODE_INVALID_SIGNATURE, e.getCode());
		}

		LicenseDataUnlocked data = new LicenseDataUnlocked(stream("<licenses/>"));
		Date[] dates = new Date[6];
		// Each date is one day after the previous one, starting one day after the epoch, so the
		// order of the kept entries is easy to check.
		for (int i = 0; i < dates.length; i++) {
			dates[i] = new Date(1000L * 86400 * (i + 1));
			data.setUnlockedLastCheckout(dates[i]);
		}
		// Only five checkouts are kept, newest first. Index 0 is the sixth date set and index 4
		// the second, so the first date set is dropped.
		assertEquals(5, data.getUnlockedLastCheckout().length);
		assertEquals(dates[5], data.getUnlockedLastCheckout()[0]);
		assertEquals(dates[1], data.getUnlockedLastCheckout()[4]);
		// The string list gives each entry through formatDateWithTimezone.
		assertEquals(data.formatDateWithTimezone(dates[5]), data.getUnlockedLastCheckoutSTR()[0]);

		data.setUnlockedRequestCode(new RequestCode(code));
		data.setUnlockedDateActivated(new Date());
		// With a signature that does not verify, saveTo refuses with the same code instead of
		// writing.
		data.setLockedWithSignature("00:00");
		try {
			data.saveTo(new ByteArrayOutputStream());
			fail();
		} catch (RKException e) {
			assertEquals(RKException.CODE_INVALID_SIGNATURE, e.getCode());
		}
	}
}
