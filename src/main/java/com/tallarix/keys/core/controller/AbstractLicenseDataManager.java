/*
 * Checks licenses against this machine's hardware IDs and creates extra local keys so a license
 * unlocked on one known machine identity also holds keys for the others. It relies on
 * getLicenseData, appendKey, removeLicense and getAvailableLicenseTypes, which ILicenseDataManager
 * declares but this class does not define. Call init first. It loads the signed hardware ID cache
 * and then runs refreshLocalKeys, which merges the current IDs into the cache, saves it if it
 * grew, and regenerates keys for every license. Per-key and per-license responses are ranked with
 * compareTo so the highest-priority one is returned, and errors are chained into one combined
 * RKException.
 */
package com.tallarix.keys.core.controller;

import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.KeyPack;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDataUnlocked;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.TmpUtilExtension;
import com.tallarix.keys.core.util.AppenderException;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.keys.core.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

abstract public class AbstractLicenseDataManager extends TmpUtilExtension implements ILicenseDataManager {
	private static Logger cat = LoggerFactory.getLogger(AbstractLicenseDataManager.class);

	/**
	 * Appended to the concatenated ID strings before hashing in
	 * HardwareIDCache.calculateSignature, so the stored signature depends on it as well as on the
	 * IDs.
	 */
	private static final transient byte[] salty = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final String TAG_HARDWARE_IDS = "hardwareids";
	private static final String TAG_HARDWARE_ID = "hardwareid";
	private static final String TAG_SIGNATURE = "signature";
	private static final String A_TAG_VALUE = "value";
	/**
	 * HARDWARE_ID_SIGNATURE_SIZE sizes the MiniByteAppender that renders the cache signature, and
	 * HARDWARE_ID_GROUP_SIZE is passed with ':' to encodeWhitespace when that signature is
	 * formatted.
	 */
	private static final int HARDWARE_ID_SIGNATURE_SIZE = 4;
	private static final int HARDWARE_ID_GROUP_SIZE = 2;

	/**
	 * Slot indexes into the array from getDescriptorStrings; DESC_COUNT must stay equal to the
	 * number of these indexes.
	 */
	protected static final int DESC_INDEX_COMPANY = 0;
	protected static final int DESC_INDEX_PRODUCT = 1;
	protected static final int DESC_INDEX_FEATURE = 2;
	protected static final int DESC_INDEX_FEATURE_ID = 3;

	private ILicenseDescriptorManager descriptorManager;

	/** Number of strings in a descriptor string array. */
	protected static int DESC_COUNT = 4;

	/**
	 * Null until init runs; both refreshLocalKeys variants dereference it, so they must not be
	 * called before init.
	 */
	private HardwareIDCache hardwareIDCache;
	private IHardwareIDManager hardwareManager;
	private IRFile cacheFile;

	/**
	 * Constructor.
	 */
	public AbstractLicenseDataManager(IHardwareIDManager hardwareIDManager, ILicenseDescriptorManager descriptorManager, IRFile hardwareIDCacheFile) {
		super();
		cacheFile = hardwareIDCacheFile;
		hardwareManager = hardwareIDManager;
		this.descriptorManager = descriptorManager;
	}

	public RKResponse init() {
		RKException combinedException = null;
		if (cacheFile.exists()) {
			InputStream is = null;
			try {
				is = cacheFile.openRead();
				// The stream is closed here only on success; each catch below closes it separately
				// and ignores close failures.
				hardwareIDCache = new HardwareIDCache(is);
				is.close();

			} catch (IOException e) {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (Exception e1) {
					}
				}
				combinedException = new RKException(RKConsts.getFormattedMessage("rkexception.code.hardware_cache_load", new Object[] { cacheFile.getName() }), e);
				// An unreadable cache is replaced by an empty one so the refresh below can still
				// run, and the error is kept for the final response.
				hardwareIDCache = new HardwareIDCache();

			} catch (RKException e) {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (Exception e1) {
					}
				}
				// RKException here covers a parse failure or a signature mismatch raised by the
				// HardwareIDCache constructor.
				combinedException = new RKException(RKConsts.getFormattedMessage("rkexception.code.hardware_cache_corrupt", new Object[] { cacheFile.getName() }), e);
				hardwareIDCache = new HardwareIDCache();

			}
		} else {
			hardwareIDCache = new HardwareIDCache();
		}

		// Runs even after a cache failure, because the current IDs are then new to the empty cache
		// and the refresh saves them, rewriting the cache file.
		RKResponse response = refreshLocalKeys(); // Look for any additional keys for the hardware IDs if needed

		if (response.getException() == null && combinedException == null) {
			return response;
		}

		// A refresh failure is wrapped under the local key refresh message and chained after any
		// cache load error, so one response carries both.
		RKException newEx = new RKException(RKConsts.getMessage("rkexception.code.local_key_refresh"), response.getException());
		if (combinedException == null) {
			combinedException = newEx;
		} else {
			combinedException.appendAdditionalException(newEx);
		}

		return new RKResponse(combinedException);
	}

	protected String[] getDescriptorStrings(long fullFeatureID) {
		// The combined ID is split into company, product and feature parts, in that order.
		int[] ids = RKUtils.splitFullFeatureID(fullFeatureID);
		return getDescriptorStrings(ids[0], ids[1], ids[2]);
	}

	/**
	 * Returns DESC_COUNT strings with no null slot. A descriptor load error is logged, not thrown,
	 * and any missing value falls back to the raw number. For example, company 5, product 2 and
	 * feature 7 with no descriptor give "5", "2", "7" and the encoded combined feature ID.
	 */
	protected String[] getDescriptorStrings(int company, int product, int feature) {
		String[] descStrings = new String[DESC_COUNT];

		try {
			LicenseDescriptor desc = descriptorManager.getDescriptor(company, product, feature);

			if (desc != null) {
				descStrings[DESC_INDEX_COMPANY] = desc.getCompanyName();
				descStrings[DESC_INDEX_PRODUCT] = desc.getProductName();
				descStrings[DESC_INDEX_FEATURE] = desc.getProductFeatureName();
				descStrings[DESC_INDEX_FEATURE_ID] = desc.getFullFeatureIDString();
			}

		} catch (RKException e) {

			cat.error("Error loading license descriptor for " + KeyData.encodeFeatureID(RKUtils.combineFullFeatureID(company, product, feature)), e);
		}

		// Also fills slots that the descriptor itself left null, so callers such as installKeys
		// can append them without null checks.
		for (int i = 0; i < DESC_COUNT; i++) {
			if (descStrings[i] == null) {
				String theStr = "";
				switch (i) {
					case DESC_INDEX_COMPANY:
						theStr = String.valueOf(company);
						break;

					case DESC_INDEX_PRODUCT:
						theStr = String.valueOf(product);
						break;

					case DESC_INDEX_FEATURE:
						theStr = String.valueOf(feature);
						break;

					case DESC_INDEX_FEATURE_ID:
						theStr = KeyData.encodeFeatureID(RKUtils.combineFullFeatureID(company, product, feature));
						break;
				}

				descStrings[i] = theStr;
			}
		}

		return descStrings;
	}

	public RKResponse checkout(long featureID, boolean ignoreHardwareIdentifierErrors) throws RKException {
		LicenseData data = null;
		try {
			// Lookup errors become error responses instead of being thrown, and a missing license
			// gives the default no-license response.
			data = getLicenseData(featureID);
		} catch (RKException e) {
			return new RKResponse(e);
		}

		if (data != null) {
			return checkout(data, ignoreHardwareIdentifierErrors);
		}

		return RKResponse.getDefaultNoLicense();
	}

	public RKResponse validate(long featureID, boolean ignoreHardwareIDExceptions) throws RKException {
		LicenseData data = null;
		try {
			data = getLicenseData(featureID);
		} catch (RKException e) {
			return new RKResponse(e);
		}
		if (data != null) {
			return validate(getLicenseData(featureID), ignoreHardwareIDExceptions);
		}

		return RKResponse.getDefaultNoLicense();
	}

	public RKResponse validate(LicenseData data, boolean ignoreHardwareIDExceptions) throws RKException {
		if (data == null) {
			// A null license returns a fixed response code rather than throwing.
			return new RKResponse(3, 0);
		}

		// Check whether the license type is available
		KeyData keyData = (KeyData) data.getKeyData().next();

		// Only the first key's license type is checked; a type missing from
		// getAvailableLicenseTypes fails before any hardware check, and the response carries the
		// type's display string.
		if (!isLicenseTypeAvailable(keyData.getLicenseType())) {
			return new RKResponse(4, 15, new Object[] { keyData.getLicenseTypeStr() });
		}

		// The flag is passed to getHardwareIDs, so it decides whether a hardware read failure
		// throws or is tolerated.
		return data.validateLicense(hardwareManager.getHardwareIDs(ignoreHardwareIDExceptions));
	}

	public RKResponse refreshLocalKeys(LicenseData data) {
		try {
			RKException hardwareIDException = null;
			LicenseDataUnlocked unlockedData = LicenseDataUnlocked.getLicenseDataUnlocked(data);
			// The count is taken before generation so the check near the end can tell whether any
			// key was added.
			int keyCount = unlockedData.getUnlockedKeyCount();
			HardwareID[] hardwareIDs = null;
			try {
				hardwareIDs = hardwareManager.getHardwareIDs(false);

			} catch (RKException e) {
				hardwareIDException = e;
				// If the strict read fails, the IDs are read again leniently so key generation can
				// still proceed; the first error is rethrown afterwards.
				hardwareIDs = hardwareManager.getHardwareIDs(true);
			}
			// Check whether a current hardware ID exists in the local list of unlocking IDs.
			// If so then iterate through the cached hardware IDs and generate keys for them.
			if (unlockedData.validateUnlockedHardwareID(hardwareIDs)) {
				// The first unlocked key is the template whose feature, type, users, expiry and
				// extra data are copied into each generated key.
				KeyData existingData = (KeyData) unlockedData.getUnlockedKeyData().next();
				Iterator<HardwareID> idCache = hardwareIDCache.getHardwareIDs();
				while (idCache.hasNext()) {
					// Generates a key for every cached ID, not only the IDs read just now.
					unlockedData.addUnlockedKeyData(generateKey(existingData, idCache.next()));
				}
			}

			if (hardwareIDException != null) {
				// Thrown only after generation, so keys built from the lenient ID list are kept
				// while the hardware error still becomes the response.
				throw hardwareIDException;
			}

			if (keyCount == unlockedData.getUnlockedKeyCount()) {
				// An unchanged count yields a fixed response code that is not the default OK.
				return new RKResponse(1, 11);
			}

			return RKResponse.getDefaultOK();

		} catch (RKException e) {
			return new RKResponse(e);
		}
	}

	public RKResponse refreshLocalKeys(long featureID) {
		try {
			LicenseData data = getLicenseData(featureID);
			if (data != null) {
				return refreshLocalKeys(data);
			}

			return RKResponse.getDefaultNoLicense();

		} catch (RKException e) {
			return new RKResponse(e);
		}
	}

	public KeyPack createKeyPack(LicenseData[] data) {
		KeyPack retPack = new KeyPack();

		for (int i = 0; i < data.length; i++) {
			// Every key of every license is added in array order.
			Iterator<KeyData> it = data[i].getKeyData();

			while (it.hasNext()) {
				retPack.addKey(it.next());
			}
		}

		return retPack;
	}

	public RKResponse removeLicense(LicenseData licenseData) {
		if (licenseData != null) {
			return removeLicense(licenseData.getFullFeatureID());
		} else
			return RKResponse.getDefaultNoLicense();
	}

	public RKResponse installKeys(KeyPack pack) {
		RKResponse response = RKResponse.getDefaultOK();
		StringBuffer totalResponse = new StringBuffer();

		Iterator<KeyPack.GroupedKeyData> keyGroupIt = pack.getKeyGroups();
		while (keyGroupIt.hasNext()) {
			KeyPack.GroupedKeyData grouped = keyGroupIt.next();
			Iterator<KeyData> keyIterator = grouped.getAllData();

			RKResponse newResponse;
			StringBuffer keyResponse = new StringBuffer();

			while (keyIterator.hasNext()) {
				KeyData key = keyIterator.next();
				// Each key is appended through appendKey, and the response with the highest
				// priority across all keys and groups is kept.
				newResponse = appendKey(key);
				if (response.compareTo(newResponse) < 0) { // If it's a higher priority response...
					response = newResponse;
				}
				// Error and warning responses each add a report block with the messages, the key
				// string and its hardware ID.
				if (newResponse.getResponseType() == RKResponse.TYPE_ERROR || newResponse.getResponseType() == RKResponse.TYPE_WARN) {
					if (keyResponse.length() > 0) {
						keyResponse.append("\n");
					}
					keyResponse.append(newResponse.getCombinedMessage());
					keyResponse.append("\n");
					keyResponse.append(newResponse.getLongMessage());
					keyResponse.append("\n");
					keyResponse.append(RKConsts.getMessage("licensedetails.licensekey"));
					keyResponse.append(key.getKeyString());
					keyResponse.append("\n");
					keyResponse.append(RKConsts.getMessage("licensedetails.hardwareid"));
					keyResponse.append(key.getHardwareID().getIDString());
					keyResponse.append("\n");

					// An error stops the remaining keys of this group; a warning lets them
					// continue.
					if (newResponse.getResponseType() == RKResponse.TYPE_ERROR) {
						break;
					}
				}
			}

			// A group header is written only when some key in the group reported, using descriptor
			// strings and expiry from the group's primary key.
			if (keyResponse.length() > 0) {
				String[] strs = getDescriptorStrings(grouped.getPrimaryKey().getFullFeatureID());
				if (totalResponse.length() > 0) {
					totalResponse.append("\n\n");
				}
				totalResponse.append(RKConsts.getMessage("licensedetails.featureid"));
				totalResponse.append(strs[DESC_INDEX_FEATURE_ID]);
				totalResponse.append("\n");
				totalResponse.append(RKConsts.getMessage("licensedetails.company"));
				totalResponse.append(strs[DESC_INDEX_COMPANY]);
				totalResponse.append("\n");
				totalResponse.append(RKConsts.getMessage("licensedetails.product"));
				totalResponse.append(strs[DESC_INDEX_PRODUCT]);
				totalResponse.append("\n");
				totalResponse.append(RKConsts.getMessage("licensedetails.feature"));
				totalResponse.append(strs[DESC_INDEX_FEATURE]);
				totalResponse.append("\n");
				totalResponse.append(RKConsts.getMessage("licensedetails.expires"));
				totalResponse.append(grouped.getPrimaryKey().getExpiryData().toString());
				totalResponse.append("\n");
				totalResponse.append(keyResponse);
			}
		}

		if (totalResponse.length() > 0) {
			// The result keeps the highest-priority type and short message, but its long message
			// becomes the full per-group report.
			return new RKResponse(response.getResponseType(), response.getShortMessage(), totalResponse.toString());
		} else {
			return response;
		}
	}

	public RKResponse refreshLocalKeys() {
		boolean hardwareChanged = false;
		try {
			// Unlike the per-license variant, any hardware read error here ends the refresh at
			// once.
			HardwareID[] hardwareIDs = hardwareManager.getHardwareIDs(false);
			if (hardwareIDs == null) {
				return new RKResponse(RKResponse.TYPE_ERROR, RKResponse.CODE_HARDWARE_MISSING);
			}
			for (int i = 0; i < hardwareIDs.length; i++) {
				// addHardwareID is placed before || so it runs for every ID even after
				// hardwareChanged is already true.
				hardwareChanged = hardwareIDCache.addHardwareID(hardwareIDs[i]) || hardwareChanged;
			}
		} catch (RKException e) {
			return new RKResponse(e);
		}

		// The cache is saved and keys are regenerated only when a new ID appeared; otherwise an
		// already-up-to-date response is returned.
		if (hardwareChanged) {
			RKException combinedException = null;

			OutputStream os = null;
			try {
				os = cacheFile.openWrite();
				// The cache is saved before any key is regenerated, and a save failure returns
				// early, so no keys are generated for IDs that were not stored.
				hardwareIDCache.saveTo(os);
				os.close();

			} catch (IOException e) {
				if (os != null) {
					try {
						os.close();
						os = null;
					} catch (Exception e1) {
					}

				}
				return new RKResponse(new RKException(RKConsts.getMessage("rkexception.code.hardware_cache_save"), e));

			} catch (RKException e) {
				if (os != null) {
					try {
						os.close();
						os = null;
					} catch (Exception e1) {
					}
				}
				return new RKResponse(e);
			}

			// Refresh all local keys
			RKResponse response = RKResponse.getDefaultOK();
			LicenseData[] data = null;
			try {
				// All licenses are requested first; if that fails, the inactive-only list is
				// tried, and if that fails too the loop runs over an empty array.
				data = getLicenseData(false);
			} catch (RKException e) {
				RKException newEx = new RKException(RKConsts.getMessage("rkexception.code.all_license_data_load"), e);
				if (combinedException == null) {
					combinedException = newEx;
				} else {
					combinedException.appendAdditionalException(newEx);
				}

				try {
					data = getLicenseData(true);
				} catch (RKException ex) {
					combinedException.appendAdditionalException(ex);
					data = new LicenseData[0];
				}
			}
			for (int i = 0; i < data.length; i++) {
				// Null entries, which the interface uses for records that failed to load, are
				// skipped.
				if (data[i] != null) {
					RKResponse newResponse = refreshLocalKeys(data[i]);
					if (response.compareTo(newResponse) < 0) { // If it's a higher priority response...
						response = newResponse;
					}

					// Per-license exceptions are chained, and when any exist the combined
					// exception replaces the ranked response.
					if (newResponse.getException() != null) {
						RKException newEx = new RKException(RKConsts.getMessage("rkexception.code.local_key_refresh"), newResponse.getException());
						if (combinedException == null) {
							combinedException = newEx;
						} else {
							combinedException.appendAdditionalException(newEx);
						}
					}
				}
			}

			if (combinedException != null) {
				return new RKResponse(combinedException);
			}

			return response;
		}

		return new RKResponse(RKResponse.TYPE_OK, RKResponse.CODE_ALREADY_UP_TO_DATE);
	}

	/**
	 * Insertion-ordered, so the IDs are hashed in the same order when the cache is saved and when
	 * it is read back in document order.
	 */
	private class HardwareIDCache {
		private Set<HardwareID> mySet = new LinkedHashSet<HardwareID>();

		/**
		 * Joins the ID strings in set order, appends the salt and takes an MD5 digest. All 16
		 * digest bytes, 128 bits, go into the appender, which renders them in the given alphabet
		 * grouped with ':'. Changing the order of the IDs changes the signature.
		 */
		private String calculateSignature() throws RKException {
			StringBuffer sb = new StringBuffer();

			Iterator<HardwareID> it = mySet.iterator();
			while (it.hasNext()) {
				sb.append(it.next().getIDString());
			}

			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] md5Bytes = md.digest(RKUtils.combineBytes(sb.toString().getBytes("UTF-8"), salty));

				MiniByteAppender myAppender;
				try {
					myAppender = new MiniByteAppender(HARDWARE_ID_SIGNATURE_SIZE);
					myAppender.appendBytes(md5Bytes, md5Bytes.length * Byte.SIZE);
					return RKUtils.encodeWhitespace(myAppender.toAlphabet("0123456789BCDEFGHJKLMNPQRSTVWXYZ"), ':', HARDWARE_ID_GROUP_SIZE);

				} catch (AppenderException e) {
					throw new RKException(e);
				}

			} catch (UnsupportedEncodingException e) {
				throw new RKException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new RKException(e);
			}
		}

		public HardwareIDCache() {
		}

		/**
		 * Reads the value attribute of every hardwareid element, recomputes the signature and
		 * compares it with the first signature element. A missing signature leaves storedSignature
		 * null, which never matches, so RKException(3) is raised and init reports the cache as
		 * corrupt.
		 */
		public HardwareIDCache(InputStream in) throws RKException {
			try {
				DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
				Document document = builder.parse(in);
				NodeList nl = document.getElementsByTagName(TAG_HARDWARE_ID);
				for (int i = 0; i < nl.getLength(); i++) {
					String hardwareIDValue = ((Element) nl.item(i)).getAttribute(A_TAG_VALUE);
					HardwareID hardwareID = new HardwareID(hardwareIDValue);
					mySet.add(hardwareID);
				}

				String calculatedSignature = calculateSignature();
				String storedSignature = null;

				nl = document.getElementsByTagName(TAG_SIGNATURE);
				if (nl.getLength() > 0) {
					storedSignature = ((Element) nl.item(0)).getAttribute(A_TAG_VALUE);
				}
				if (!calculatedSignature.equals(storedSignature)) {
					throw new RKException(3);
				}
			} catch (ParserConfigurationException e) {
				throw new RKException(e);
			} catch (SAXException e) {
				throw new RKException(e);
			} catch (IOException e) {
				throw new RKException(e);
			}
		}

		/**
		 * Returns true on success; every failure is thrown as an RKException instead of returning
		 * false.
		 */
		public boolean saveTo(OutputStream outStream) throws RKException {
			try {
				DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
				Document document = builder.newDocument();
				document.appendChild(buildDataElement(document));
				RKUtils.saveXML(document, outStream);

				return true;

			} catch (ParserConfigurationException e) {
				throw new RKException(e);
			} catch (IOException e) {
				throw new RKException(e);
			}
		}

		/**
		 * Writes one hardwareid element per cached ID and then a single signature element, which
		 * is the layout the stream constructor reads back.
		 */
		private Element buildDataElement(Document document) throws RKException {
			Element rootElement = document.createElement(TAG_HARDWARE_IDS);

			Element elem;
			Iterator<HardwareID> it = getHardwareIDs();

			while (it.hasNext()) {
				HardwareID tmpData = it.next();
				elem = document.createElement(TAG_HARDWARE_ID);
				elem.setAttribute(A_TAG_VALUE, tmpData.getIDString());
				rootElement.appendChild(elem);
			}

			elem = document.createElement(TAG_SIGNATURE);
			elem.setAttribute(A_TAG_VALUE, calculateSignature());

			rootElement.appendChild(elem);

			return rootElement;
		}

		public boolean containsHardwareID(HardwareID id) {
			return mySet.contains(id);
		}

		public void removeHardwareID(HardwareID hardwareID) {
			mySet.remove(hardwareID);
		}

		/**
		 * Compares the set size before and after adding, so it returns true only for an ID the set
		 * did not hold under HardwareID's equality.
		 */
		public boolean addHardwareID(HardwareID hardwareID) {
			int idCount = mySet.size();
			mySet.add(hardwareID);
			if (idCount != mySet.size()) {
				return true;
			} else {
				return false;
			}
		}

		public Iterator<HardwareID> getHardwareIDs() {
			return mySet.iterator();
		}
	}

	/**
	 * Packs the template key's fields at fixed bit widths: 6, 30, 3, 13, 2 and 16 bits, 70 in all,
	 * followed by the extra data. Each value must fit its width; for example, 13 bits hold at most
	 * 8191 users. The plain bits are signed and XORed with a scramble built from their length, the
	 * target hardware ID and the signature. The 10-bit signature is then appended after the XOR,
	 * so it is not scrambled.
	 */
	private KeyData generateKey(KeyData existingKey, HardwareID hardwareID) throws RKException {
		try {
			MiniByteAppender decodedKey = new MiniByteAppender(5);
			decodedKey.appendNumber(1L, 6);
			decodedKey.appendNumber(existingKey.getFullFeatureID(), 30);
			decodedKey.appendNumber(existingKey.getLicenseType(), 3);
			decodedKey.appendNumber(existingKey.getNumUsers(), 13);
			decodedKey.appendNumber(existingKey.getExpiryData().getExpiryType(), 2);
			decodedKey.appendBytes(existingKey.getExpiryData().getData(), 16);
			decodedKey.appendBytes(existingKey.getExtraData().getData(), existingKey.getExtraData().getDataLength());
			short signature = calculateSignature(decodedKey, decodedKey.length());
			MiniByteAppender additonalScramble = calculateScramble(decodedKey.length(), hardwareID, signature);
			MiniByteAppender encryptedKey = MiniByteAppender.xorMiniBytes(decodedKey, additonalScramble);
			encryptedKey.appendNumber(signature, 10);

			return new KeyData(encryptedKey.toAlphabet("0123456789BCDEFGHJKLMNPQRSTVWXYZ"), hardwareID);

		} catch (AppenderException e) {
			throw new RKException(e);
		}
	}

	/**
	 * A null key counts as unavailable.
	 */
	public boolean isLicenseTypeAvailable(KeyData key) {
		if (key != null) {
			return isLicenseTypeAvailable(key.getLicenseType());
		}
		return false;
	}

	public boolean isLicenseTypeAvailable(int licenseType) {
		int[] licenseTypes = getAvailableLicenseTypes();
		// A null list from getAvailableLicenseTypes means that no license type is available.
		if (licenseTypes != null) {
			for (int i = 0; i < licenseTypes.length; i++) {
				if (licenseTypes[i] == licenseType) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	/**
	 * Only the node-locked, site and float types have their own text; any other value maps to the
	 * generic other message.
	 */
	public String getLicenseTypeStr(int licenseType) {
		switch (licenseType) {
			case KeyData.LICENSE_TYPE_NODE:
				return RKConsts.getMessage("licensedetails.type.values.nodelocked");
			case KeyData.LICENSE_TYPE_SITE:
				return RKConsts.getMessage("licensedetails.type.values.site");
			case KeyData.LICENSE_TYPE_FLOAT:
				return RKConsts.getMessage("licensedetails.type.values.float");
		}

		return RKConsts.getMessage("licensedetails.type.values.other");
	}
}
