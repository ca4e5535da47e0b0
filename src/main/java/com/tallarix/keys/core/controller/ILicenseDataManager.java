package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.KeyPack;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.model.UserData;

public interface ILicenseDataManager {

	/**
	 * Returns a LicenseData object describing the license for the given company, product and feature IDs.
	 * 
	 * @param companyID
	 * @param productID
	 * @param featureID
	 * @return the license information, or null if there is no available data
	 * @throws RKException
	 */
	public LicenseData getLicenseData(int companyID, int productID, int featureID) throws RKException;

	/**
	 * Returns a LicenseData object describing the license with the corresponding fullFeatureID.
	 * 
	 * @param fullFeatureID with company, product and feature IDs combined
	 * @return the license information, or null if there is no available data
	 * @throws RKException
	 */
	public LicenseData getLicenseData(long fullFeatureID) throws RKException;

	/**
	 * Returns a LicenseData object describing the license corresponding to the given descriptor.
	 * @param descriptor Descriptor containing IDs required to load license data
	 * @throws RKException
	 */
	public LicenseData getLicenseData(LicenseDescriptor descriptor) throws RKException;

	/**
	 * Returns an array of LicenseData objects describing the available (or relevant to this
	 * identity) licenses. Errors for records where License data cannot be loaded will cause a
	 * null entry. Use the <code>getLicenseData(long)</code> call on single items if more detailed
	 * error reporting is required.
	 * @param showInactiveOnly boolean that is true if only inactive licenses should be returned
	 * @return array of LicenseData objects, corresponding to available or otherwise relevant keys
	 * @throws RKException if an error occurs, such as retrieving the entire list
	 */
	public LicenseData[] getLicenseData(boolean showInactiveOnly) throws RKException;

	/**
	 * Returns an array of LicenseData objects describing the available (or relevant to this
	 * identity) licenses filtered by Company. Errors for records where License data cannot be loaded will cause a
	 * null entry. Use the <code>getLicenseData(long)</code> call on single items if more detailed
	 * error reporting is required.
	 * @param companyID company to use to filter the list
	 * @param showInactiveOnly boolean that is true if only inactive licenses should be returned
	 * @return array of LicenseData objects, corresponding to available or otherwise relevant keys
	 * @throws RKException if an error occurs, such as retrieving the entire list
	 */
	public LicenseData[] getLicenseData(int companyID, boolean showInactiveOnly) throws RKException;

	/**
	 * Returns an array of LicenseData objects describing the available (or relevant to this
	 * identity) licenses filtered by Company and Product. Errors for records where License data cannot be loaded will cause a
	 * null entry. Use the <code>getLicenseData(long)</code> call on single items if more detailed
	 * error reporting is required.
	 * @param companyID company to use to filter the list
	 * @param productID product to use to filter the list
	 * @param showInactiveOnly boolean that is true if only inactive licenses should be returned
	 * @return array of LicenseData objects, corresponding to available or otherwise relevant keys
	 * @throws RKException if an error occurs, such as retrieving the entire list
	 */
	public LicenseData[] getLicenseData(int companyID, int productID, boolean showInactiveOnly) throws RKException;

	/**
	 * Create a key pack holding the keys corresponding to the passed in license data array.
	 * @param data array of license data
	 * @return a key pack holding the keys corresponding to the passed in license data array
	 * @throws RKException
	 */
	public KeyPack createKeyPack(LicenseData[] data) throws RKException;

	/**
	 * Appends the key data to the local (cached) store (if any).
	 * 
	 * @param key key data to append
	 * @return RKResponse indicating success or containing error information.
	 */
	public RKResponse appendKey(KeyData key);

	/**
	 * Asks the keys server to install the given key.
	 * 
	 * @param key key data to install
	 * @param auto request code details for the installation
	 * @return RKResponse indicating success or containing error information.
	 */
	public RKResponse installKey(KeyData key, RequestCode auto);

	/**
	 * Asks the keys server to cache the given LicenseData.
	 * 
	 * @param data license data to cache
	 * @return RKResponse indicating success or containing error information.
	 */
	public RKResponse cacheLicense(LicenseData data);

	/**
	 * Validates that the license has available uses and if it does then uses one up (checkout).
	 * 
	 * @param data Data to validate and checkout
	 * @param ignoreHardwareIdentifierErrors Whether we do not throw hardware identifier
	 *                                       exceptions if we can't read hardware identifiers or a
	 *                                       matching one isn't found
	 * @throws RKException
	 */
	public RKResponse checkout(LicenseData data, boolean ignoreHardwareIdentifierErrors) throws RKException;

	/**
	 * Validates and then uses up one use of the license (checkout) for the given featureID.
	 * 
	 * @param fullFeatureID combined value of company/product/feature IDs
	 * @param ignoreHardwareIdentifierErrors Whether we do not throw hardware identifier
	 *                                       exceptions if we can't read hardware identifiers or a
	 *                                       matching one isn't found
	 * @throws RKException
	 */
	public RKResponse checkout(long fullFeatureID, boolean ignoreHardwareIdentifierErrors) throws RKException;

	/**
	 * Returns user usage data for a license.
	 * 
	 * @param data license data to get usage for
	 * @return usage data for the given license
	 * @throws RKException
	 */
	public UserData getUsage(LicenseData data) throws RKException;

	public RKResponse removeLicense(LicenseData licenseData);

	public RKResponse removeLicense(long featureID);

	public RKResponse refreshLocalKeys(LicenseData data);

	public RKResponse refreshLocalKeys(long featureID);

	public RKResponse refreshLocalKeys();

	public RKResponse installKeys(KeyPack pack);

	public RKResponse validate(LicenseData data, boolean ignoreHardwareIdentifierErrors) throws RKException;

	public RKResponse validate(long featureID, boolean ignoreHardwareIdentifierErrors) throws RKException;

	public int[] getAvailableLicenseTypes();

	public boolean isLicenseTypeAvailable(int licenseType);
}
