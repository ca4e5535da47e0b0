/*
 * Drives the library's AbstractLicenseDataManager through the example managers that TestSupport
 * builds, each test using its own files in a temporary folder. Hardware IDs come from lambdas, so
 * each test chooses exactly which machines the cache sees. The cache tests call init repeatedly on
 * new managers over one file, each call reading what the previous one wrote. Two tests subclass
 * the example data manager to supply licences, refresh results or licence types that it lacks, and
 * give it a descriptor manager whose every call throws.
 */
package com.tallarix.keys.core.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.TestSupport;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.KeyPack;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.example.FileRFile;
import com.tallarix.keys.example.ServerStandInLicenseDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 7 to 9: validation, the hardware ID cache and installing through the manager.
 */
public class ManagerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Hardware IDs from different names differ, so each name stands for one machine.
	 */
	private static HardwareID hardware(String machine) throws Exception {
		return new HardwareID(machine.getBytes("UTF-8"), false);
	}

	private AbstractLicenseDataManager manager(File cache, IHardwareIDManager hardware) throws Exception {
		// Uses the example managers with these hardware IDs over this cache file.
		return (AbstractLicenseDataManager) TestSupport.utilsWithHardware(cache, hardware).getLicenseDataManager();
	}

	private AbstractLicenseDataManager manager() throws Exception {
		// Uses this machine's host name ID and a fresh cache file.
		return (AbstractLicenseDataManager) TestSupport.exampleUtils(new File(tmp.getRoot(), "ids.xml")).getLicenseDataManager();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void job07_noLicenseForAFeatureWithoutOne() throws Exception {
		AbstractLicenseDataManager m = manager();
		// The example manager holds no licences, so validation, checkout and refresh by feature ID
		// all give no-licence, not an error.
		assertEquals(RKResponse.TYPE_NO_LICENSE, m.validate(TestSupport.ZYX_LINK, false).getResponseType());
		assertEquals(RKResponse.TYPE_NO_LICENSE, m.checkout(TestSupport.ZYX_LINK, false).getResponseType());
		assertEquals(RKResponse.TYPE_NO_LICENSE, m.refreshLocalKeys(TestSupport.ZYX_LINK).getResponseType());
		// A null licence is treated as no licence, not as a failure.
		assertEquals(RKResponse.TYPE_NO_LICENSE, m.validate((LicenseData) null, false).getResponseType());
	}

	@Test
	public void job08_hardwareIDCache() throws Exception {
		File cache = new File(tmp.getRoot(), "hardwareids.xml");
		final HardwareID a = hardware("machine-a");
		final HardwareID b = hardware("machine-b");
		// The first init writes both IDs and a signature element to the cache and answers OK with
		// no code.
		RKResponse first = manager(cache, ignore -> new HardwareID[] { a, b }).init();
		assertEquals(RKResponse.TYPE_OK, first.getResponseType());
		assertEquals(RKResponse.CODE_NONE, first.getResponseCode());
		String saved = read(cache);
		assertTrue(saved, saved.contains(a.getIDString()) && saved.contains(b.getIDString()) && saved.contains("<signature"));

		// The same IDs in the other order count as up to date, so order doesn't matter.
		assertEquals(RKResponse.CODE_ALREADY_UP_TO_DATE, manager(cache, ignore -> new HardwareID[] { b, a }).init().getResponseCode());
		final HardwareID c = hardware("machine-c");
		// A new ID is written to the cache, and the earlier ID stays in the file.
		assertEquals(RKResponse.CODE_NONE, manager(cache, ignore -> new HardwareID[] { c }).init().getResponseCode());
		assertTrue(read(cache).contains(a.getIDString()));
	}

	@Test
	public void aTamperedOrUnreadableCacheIsNamedAndReplaced() throws Exception {
		File cache = new File(tmp.getRoot(), "tampered.xml");
		final HardwareID a = hardware("machine-a");
		IHardwareIDManager machine = ignore -> new HardwareID[] { a };
		manager(cache, machine).init();
		HardwareID b = hardware("machine-b");
		// Swapping an ID in the saved text breaks the signature without breaking the XML.
		Files.write(cache.toPath(), read(cache).replace(a.getIDString(), b.getIDString())
				.getBytes(StandardCharsets.UTF_8));
		RKResponse tampered = manager(cache, machine).init();
		assertEquals(RKResponse.TYPE_ERROR, tampered.getResponseType());
		// The error names the cache file by its path.
		assertTrue(tampered.getLongMessage(), tampered.getLongMessage().contains(cache.getPath() + " is corrupt"));
		// The failed init has rewritten the cache, so the next one over the same file finds it up
		// to date.
		assertEquals(RKResponse.CODE_ALREADY_UP_TO_DATE, manager(cache, machine).init().getResponseCode());

		Files.write(cache.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
		// Text that isn't XML is reported as corrupt, like a bad signature.
		assertTrue(manager(cache, machine).init().getLongMessage().contains("is corrupt"));

		File unreadable = tmp.newFolder("cache-folder");
		// A folder in place of the cache file can't be read, which gives a different message from
		// corruption.
		RKResponse load = manager(unreadable, machine).init();
		assertEquals(RKResponse.TYPE_ERROR, load.getResponseType());
		assertTrue(load.getLongMessage(), load.getLongMessage().contains(unreadable.getPath() + " could not be loaded"));
	}

	@Test
	public void withoutHardwareIDsTheCacheGivesTheNoHardwareIDError() throws Exception {
		// A hardware manager that returns null gives the missing-hardware error rather than an
		// exception.
		RKResponse none = manager(new File(tmp.getRoot(), "none.xml"), ignore -> null).init();
		assertEquals(RKResponse.TYPE_ERROR, none.getResponseType());
		assertEquals(RKResponse.CODE_HARDWARE_MISSING, none.getResponseCode());
	}

	@Test
	public void eachLicenceThatFailsToRefreshIsReportedOnceWithItsOwnError() throws Exception {
		final HardwareID a = hardware("machine-a");
		// Three distinct anonymous licences, so indexOf in refreshLocalKeys maps each one to its
		// own error.
		final LicenseData[] licences = { new LicenseData() {}, new LicenseData() {}, new LicenseData() {} };
		final RKException[] errors = { new RKException("A"), new RKException("B"), new RKException("C") };
		AbstractLicenseDataManager m = new ServerStandInLicenseDataManager(ignore -> new HardwareID[] { a },
				TestSupport.failing(ILicenseDescriptorManager.class, "descriptor store down"),
				new FileRFile(new File(tmp.getRoot(), "refresh.xml"))) {
			public LicenseData[] getLicenseData(boolean showInactiveOnly) {
				return licences;
			}

			public RKResponse refreshLocalKeys(LicenseData data) {
				return new RKResponse(errors[Arrays.asList(licences).indexOf(data)]);
			}
		};
		// init gathers the refresh failures into one RKException: its cause wraps the first
		// licence's error, and its additional exceptions wrap the others in order, each exactly
		// once.
		RKException combined = (RKException) m.init().getException().getCause();
		assertEquals(errors[0], combined.getCause());
		Iterator<Throwable> more = combined.getAdditionalExceptions().iterator();
		assertEquals(errors[1], more.next().getCause());
		assertEquals(errors[2], more.next().getCause());
		assertFalse(more.hasNext());
	}

	@Test
	public void job09_installingThroughTheManager() throws Exception {
		AbstractLicenseDataManager m = manager();
		// An empty key pack installs as OK with no code, since there is no key to refuse.
		RKResponse installed = m.installKeys(new KeyPack());
		assertEquals(RKResponse.TYPE_OK, installed.getResponseType());
		assertEquals(RKResponse.CODE_NONE, installed.getResponseCode());
		// A pack built from no licences holds no keys.
		assertEquals(0, m.createKeyPack(new LicenseData[0]).getKeyCount());
		assertEquals(RKResponse.TYPE_NO_LICENSE, m.removeLicense((LicenseData) null).getResponseType());

		// A known feature gives the names from the descriptor file, then its ID 1050627 grouped in
		// fives as 10506-27.
		assertArrayEquals(new String[] { "Example Company", "System XYZ", "ZYX Link", "10506-27" },
				m.getDescriptorStrings(TestSupport.ZYX_LINK));
		// An unknown feature falls back to its numbers: 5, 6 and 7 combine to 5249031, shown as
		// 52490-31.
		assertArrayEquals(new String[] { "5", "6", "7", "52490-31" }, m.getDescriptorStrings(5, 6, 7));
	}

	@Test
	public void licenseTypeRulesAndNames() throws Exception {
		AbstractLicenseDataManager m = manager();
		// The test expects exactly types 1 to 3 to be available, the three that the example
		// manager lists.
		for (int type = 0; type <= 4; type++) {
			assertEquals(String.valueOf(type), type >= 1 && type <= 3, m.isLicenseTypeAvailable(type));
		}
		assertFalse(m.isLicenseTypeAvailable((KeyData) null));
		assertEquals("Node locked", m.getLicenseTypeStr(KeyData.LICENSE_TYPE_NODE));
		assertEquals("Site", m.getLicenseTypeStr(KeyData.LICENSE_TYPE_SITE));
		assertEquals("Floating", m.getLicenseTypeStr(KeyData.LICENSE_TYPE_FLOAT));
		// A type outside the three named ones is shown as Other.
		assertEquals("Other", m.getLicenseTypeStr(6));

		AbstractLicenseDataManager noTypes = new ServerStandInLicenseDataManager(ignore -> null,
				TestSupport.failing(ILicenseDescriptorManager.class, "descriptor store down"),
				new FileRFile(new File(tmp.getRoot(), "x.xml"))) {
			public int[] getAvailableLicenseTypes() {
				return null;
			}
		};
		// A null type list makes every type unavailable rather than throwing.
		assertFalse(noTypes.isLicenseTypeAvailable(KeyData.LICENSE_TYPE_NODE));
		// Descriptor lookup throws here, so the strings fall back to the numbers, as for an
		// unknown feature.
		assertArrayEquals(new String[] { "1", "2", "3", "10506-27" }, noTypes.getDescriptorStrings(TestSupport.ZYX_LINK));
	}
}
