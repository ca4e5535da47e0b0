package com.tallarix.keys.example;

import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.keys.core.controller.AbstractLicenseDataManager;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.model.UserData;

/**
 * STAND-IN for the client of the vendor's keys server, which is not available here. It holds no
 * licences (every lookup gives null or an empty array) and, like any licence-server stand-in, it
 * refuses every install, append, cache and checkout. Only the hardware ID cache of the library's
 * AbstractLicenseDataManager is real: it is kept in a file.
 */
public class ServerStandInLicenseDataManager extends AbstractLicenseDataManager {

	public ServerStandInLicenseDataManager(IHardwareIDManager hardwareIDManager, ILicenseDescriptorManager descriptorManager,
			IRFile hardwareIDCacheFile) {
		super(hardwareIDManager, descriptorManager, hardwareIDCacheFile);
	}

	public LicenseData getLicenseData(int companyID, int productID, int featureID) {
		return null;
	}

	public LicenseData getLicenseData(long fullFeatureID) {
		return null;
	}

	public LicenseData getLicenseData(LicenseDescriptor descriptor) {
		return null;
	}

	public LicenseData[] getLicenseData(boolean showInactiveOnly) {
		return new LicenseData[0];
	}

	public LicenseData[] getLicenseData(int companyID, boolean showInactiveOnly) {
		return new LicenseData[0];
	}

	public LicenseData[] getLicenseData(int companyID, int productID, boolean showInactiveOnly) {
		return new LicenseData[0];
	}

	public RKResponse appendKey(KeyData key) {
		return RKResponse.getNotImplemented();
	}

	public RKResponse installKey(KeyData key, RequestCode auto) {
		return RKResponse.getNotImplemented();
	}

	public RKResponse cacheLicense(LicenseData data) {
		return RKResponse.getNotImplemented();
	}

	public RKResponse checkout(LicenseData data, boolean ignoreHardwareIdentifierErrors) {
		return RKResponse.getNotImplemented();
	}

	public UserData getUsage(LicenseData data) {
		return null;
	}

	public RKResponse removeLicense(long featureID) {
		return RKResponse.getDefaultNoLicense();
	}

	public int[] getAvailableLicenseTypes() {
		return new int[] { KeyData.LICENSE_TYPE_NODE, KeyData.LICENSE_TYPE_SITE, KeyData.LICENSE_TYPE_FLOAT };
	}
}
