package com.tallarix.keys.core.ui.tree;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A Tree Node to describe a given FeatureID.
 */
public class LicenseTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = -5258336994880076360L;

	/**
	 * The LicenseDescriptor of this node
	 */
	private LicenseDescriptor descriptor;

	/**
	 * The LicenseData of this node, if any
	 */
	private LicenseData data;

	/** Indicates what the validationStatus of this LicenseTreeNode is. "NO LICENSE" if there is no data available, etc. */
	private RKResponse validationStatus = null;

	/**
	 * A license node is always a leaf and reports no license until setData is called.
	 */
	public LicenseTreeNode(LicenseDescriptor descriptor)
	{
		super();
		setAllowsChildren(false);
		this.descriptor = descriptor;
		// assume no license...
		validationStatus = RKResponse.getDefaultNoLicense();
	}

	public LicenseDescriptor getDescriptor()
	{
		return descriptor;
	}

	public LicenseData getData()
	{
		return data;
	}

	/**
	 * @param exception
	 * @see com.tallarix.keys.core.model.RKResponse#RKResponse(java.lang.Exception)
	 */
	public void setData(RKException exception)
	{
		// Only the status changes; data set earlier stays, so isActive then depends on this
		// response's booleanValue.
		validationStatus = new RKResponse(exception);
	}

	/**
	 * @param data
	 * @param hardwareIDs
	 * @see com.tallarix.keys.core.model.LicenseData#validateLicense(com.tallarix.keys.core.model.HardwareID[])
	 */
	public void setData(LicenseData data, HardwareID[] hardwareIDs)
	{
		this.data = data;
		// Null data resets the status to no license instead of keeping an older status.
		if (data != null)
		{
			validationStatus = data.validateLicense(hardwareIDs);
		}
		else
		{
			validationStatus = RKResponse.getDefaultNoLicense();
		}
	}

	/**
	 * Returns the {@link RKResponse} for this LicenseTreeNode that indicates what the status of the license is. For example if there was an error getting data,
	 * or the key is not valid for this machine.
	 *
	 * @return
	 */
	public RKResponse getValidationStatus()
	{
		return validationStatus;
	}

	/**
	 * Active nodes have license data with a successful validation status and are placed in the "active" area of the tree.
	 *
	 * @return
	 */
	public boolean isActive()
	{
		// Both data and a true status are needed, so a node with an error but no data is never
		// active.
		if (data != null && validationStatus != null)
		{
			return validationStatus.booleanValue();
		}
		return false;
	}

	@Override
	public String toString()
	{
		if (descriptor != null)
		{
			// This text is the label the tree shows for the node.
			return descriptor.getProductFeatureName();
		}
		return "empty";
	}
}
