/*
 * Declares lookup and install/remove operations for license descriptors. Lookups are keyed either
 * by one combined feature ID or by company, product and feature numbers, and can be limited to
 * valid descriptors.
 */
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

public interface ILicenseDescriptorManager {
    LicenseDescriptor[]     getDescriptors(boolean onlyValid) throws RKException;

    LicenseDescriptor[]     getDescriptors(int companyID, boolean onlyValid) throws RKException;

    LicenseDescriptor[]     getDescriptors(int companyID,int productID, boolean onlyValid) throws RKException;

    /**
     * The long parameter has the same type as KeyData.getFullFeatureID, not a separate int per
     * part.
     */
    LicenseDescriptor       getDescriptor(long fullFeatureID) throws RKException;

    LicenseDescriptor       getDescriptor(int companyID, int productID, int productFeatureID) throws RKException;

    /**
     * Install and remove report their outcome as an RKResponse instead of declaring RKException
     * like the lookups.
     */
    RKResponse              installDescriptor(LicenseDescriptor descriptor);

    RKResponse              removeDescriptor(LicenseDescriptor descriptor);
}
