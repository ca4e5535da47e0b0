/*
 * Loads every descriptor element of an XML stream once, in the constructor, and answers all later
 * lookups from that list. Lookups by company and product filter it in document order, and lookups
 * by feature ID compare the combined ID that RKUtils builds from company, product and feature. The
 * list can't change after construction: install and remove return a not-implemented response.
 */
package com.tallarix.keys.example;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.keys.core.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The calling program's descriptors: every descriptor element of a descriptors XML file.
 */
public class FileDescriptorManager implements ILicenseDescriptorManager {
	/**
	 * Filled only by the constructor, in document order.
	 */
	private List<LicenseDescriptor> descriptors = new ArrayList<LicenseDescriptor>();

	public FileDescriptorManager(InputStream in) throws RKException {
		try {
			// getElementsByTagName finds descriptor elements at any depth, not only directly under
			// the root; the builder rejects DOCTYPE declarations, so such a file fails here.
			NodeList nl = XMLUtils.getSecuredDocumentBuilder().parse(in).getElementsByTagName(LicenseDescriptor.TAG_DESCRIPTOR);
			for (int i = 0; i < nl.getLength(); i++) {
				descriptors.add(new LicenseDescriptor((Element) nl.item(i)));
			}
		} catch (ParserConfigurationException e) {
			// Each of the three parse failures is wrapped the same way, so callers handle one
			// exception type.
			throw new RKException(e);
		} catch (SAXException e) {
			throw new RKException(e);
		} catch (IOException e) {
			throw new RKException(e);
		}
	}

	public LicenseDescriptor[] getDescriptors(boolean onlyValid) {
		return descriptors.toArray(new LicenseDescriptor[descriptors.size()]);
	}

	public LicenseDescriptor[] getDescriptors(int companyID, boolean onlyValid) {
		return getDescriptors(companyID, -1, onlyValid);
	}

	/**
	 * A product ID of -1 takes every product of the company.
	 */
	public LicenseDescriptor[] getDescriptors(int companyID, int productID, boolean onlyValid) {
		List<LicenseDescriptor> found = new ArrayList<LicenseDescriptor>();
		for (LicenseDescriptor descriptor : descriptors) {
			if (descriptor.getCompanyID() == companyID && (productID == -1 || descriptor.getProductID() == productID)) {
				found.add(descriptor);
			}
		}
		// An empty array, never null, when nothing matches.
		return found.toArray(new LicenseDescriptor[found.size()]);
	}

	public LicenseDescriptor getDescriptor(long fullFeatureID) {
		for (LicenseDescriptor descriptor : descriptors) {
			// A linear search that returns the first match, so with duplicate IDs the earlier
			// descriptor wins; null when none matches.
			if (descriptor.getFullFeatureID() == fullFeatureID) {
				return descriptor;
			}
		}
		return null;
	}

	public LicenseDescriptor getDescriptor(int companyID, int productID, int productFeatureID) {
		// Company 1, product 2, feature 3 combine to 1050627, the ID the search then compares.
		return getDescriptor(RKUtils.combineFullFeatureID(companyID, productID, productFeatureID));
	}

	public RKResponse installDescriptor(LicenseDescriptor descriptor) {
		return RKResponse.getNotImplemented();
	}

	public RKResponse removeDescriptor(LicenseDescriptor descriptor) {
		return RKResponse.getNotImplemented();
	}
}
