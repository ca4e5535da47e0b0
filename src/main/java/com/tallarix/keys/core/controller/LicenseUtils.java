/*
 * Holds the managers for license data, hardware IDs and license descriptors so they can be passed
 * around as one object. It performs no logic of its own: each manager is stored and handed back
 * through plain getters and setters.
 */
package com.tallarix.keys.core.controller;

public class LicenseUtils {

    private ILicenseDataManager     licenseDataManager;

    private IHardwareIDManager      hardwareIDManager;

    private ILicenseDescriptorManager licenseDescriptorManager;

    /**
     * Leaves all three managers null, so each must be set through its setter before a getter's
     * result is used.
     */
    public LicenseUtils() {

    }

    /**
     * Wires all three managers at once; the arguments are stored as given, with no null checks.
     */
    public LicenseUtils(ILicenseDataManager licenseDataManager,
            IHardwareIDManager hardwareIDManager,
            ILicenseDescriptorManager licenseDescriptorManager) {
        this.licenseDataManager = licenseDataManager;
        this.hardwareIDManager = hardwareIDManager;
        this.licenseDescriptorManager = licenseDescriptorManager;
    }

    /**
     * @return the hardwareIDManager
     */
    public IHardwareIDManager getHardwareIDManager() {
        return hardwareIDManager;
    }

    /**
     * @param hardwareIDManager the hardwareIDManager to set
     */
    public void setHardwareIDManager(IHardwareIDManager hardwareIDManager) {
        this.hardwareIDManager = hardwareIDManager;
    }

    /**
     * @return the licenseDataManager
     */
    public ILicenseDataManager getLicenseDataManager() {
        return licenseDataManager;
    }

    /**
     * @param licenseDataManager the licenseDataManager to set
     */
    public void setLicenseDataManager(ILicenseDataManager licenseDataManager) {
        this.licenseDataManager = licenseDataManager;
    }

    /**
     * @return the licenseDescriptorManager
     */
    public ILicenseDescriptorManager getLicenseDescriptorManager() {
        return licenseDescriptorManager;
    }

    /**
     * @param licenseDescriptorManager the licenseDescriptorManager to set
     */
    public void setLicenseDescriptorManager(
            ILicenseDescriptorManager licenseDescriptorManager) {
        this.licenseDescriptorManager = licenseDescriptorManager;
    }

}
