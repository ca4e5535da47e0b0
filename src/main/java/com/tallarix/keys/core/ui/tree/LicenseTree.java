/*
 * Builds a Swing tree of license features under two groups, active and available, from the
 * descriptor, license data and hardware id managers supplied by LicenseUtils. refreshData replaces
 * the whole model on each call and keeps the selected feature selected when it is still present.
 * It gathers every failure into one RKException and returns it in an RKResponse instead of
 * stopping. The LicenseTreeRenderer draws each node, and refreshTreeColours copies this tree's
 * colours, or its parent's colours, into that renderer whenever opacity or the component hierarchy
 * changes.
 */
package com.tallarix.keys.core.ui.tree;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.ILicenseDataManager;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A subclass of JTree that contains a list of all known feature ids. Feature ids are shown in a human readable way.
 */
public class LicenseTree extends JTree
{
	private static final long serialVersionUID = -3889039736354219666L;
	/**
	 * Source of the three managers that refreshData reads again on every call.
	 */
	private LicenseUtils utils;

	/**
	 *
	 * @param utils
	 *            the LicenseUtils used to get descriptors, license data and hardware ids
	 */
	public LicenseTree(LicenseUtils utils)
	{
		super();
		this.utils = utils;
		((DefaultTreeModel) getModel()).setRoot(new DefaultMutableTreeNode(""));
		// Single selection, so refreshData has at most one path to remember and restore.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setCellRenderer(new LicenseTreeRenderer());
		// The renderer's tooltips show only on a tree registered with the tooltip manager.
		ToolTipManager.sharedInstance().registerComponent(this);
		// When the tree is not opaque, the renderer takes its colours from the parent. Re-running
		// the sync on hierarchy changes picks up a parent that did not exist when the constructor
		// ran.
		addHierarchyListener(new HierarchyListener()
		{
			@Override
			public void hierarchyChanged(HierarchyEvent e)
			{
				refreshTreeColours();
			}
		});
	}

	/**
	 * Changing opacity changes whose colours the renderer should copy, so the colours are synced
	 * again at once.
	 */
	@Override
	public void setOpaque(boolean isOpaque)
	{
		super.setOpaque(isOpaque);
		refreshTreeColours();
	}

	/**
	 * Update the tree renderer to use the tree's background color instead of the "none" colour specified by the licence tree renderer.
	 *
	 * This is necessary to ensure the tree blends in with the background.
	 */
	public void refreshTreeColours()
	{
		// Only a DefaultTreeCellRenderer has these colour setters; any other renderer keeps its
		// own colours.
		if (getCellRenderer() instanceof DefaultTreeCellRenderer)
		{
			if (isOpaque())
			{
				((DefaultTreeCellRenderer) getCellRenderer()).setBackgroundNonSelectionColor(getBackground());
				((DefaultTreeCellRenderer) getCellRenderer()).setForeground(getForeground());
			}
			else
			{
				// With no parent yet, the renderer's colours are left as they are until the
				// hierarchy listener fires.
				if (getParent() != null)
				{
					((DefaultTreeCellRenderer) getCellRenderer()).setBackgroundNonSelectionColor(getParent().getBackground());
					((DefaultTreeCellRenderer) getCellRenderer()).setForeground(getParent().getForeground());
				}
			}
		}
	}

	/**
	 * Returns nullWord for a null string, e.g. repNull(null, "") gives "", so the comparisons and
	 * messages below never call methods on null.
	 */
	private String repNull(String str, String nullWord)
	{
		if (str == null)
		{
			return nullWord;
		}
		return str;
	}

	public RKResponse refreshData()
	{
		// The first error becomes the head, and later ones are appended to it, so each step still
		// runs after an earlier failure.
		RKException combinedException = null;
		// remember what node is currently selected
		TreePath selectedPath = getSelectionModel().getSelectionPath();
		LicenseTreeNode selectedNode = null;
		LicenseTreeNode newSelectedNode = null;

		// Only a license node can be restored; a selected group label or "none" row is dropped.
		if (selectedPath != null)
		{
			Object obj = selectedPath.getLastPathComponent();

			if (obj instanceof LicenseTreeNode)
			{
				selectedNode = (LicenseTreeNode) obj;
			}
		}

		DefaultMutableTreeNode root = new DefaultMutableTreeNode(RKConsts.getMessage("tree.licenses"), true);
		DefaultMutableTreeNode activeNode = new DefaultMutableTreeNode(RKConsts.getMessage("tree.active"));
		DefaultMutableTreeNode availableNode = new DefaultMutableTreeNode(RKConsts.getMessage("tree.available"));
		boolean activeUsed = false;
		boolean availableUsed = false;

		ILicenseDescriptorManager descriptorManager = utils.getLicenseDescriptorManager();
		ILicenseDataManager dataManager = utils.getLicenseDataManager();
		LicenseDescriptor[] descriptors = null;
		try
		{
			// On failure the call is retried with true. If both calls fail, an empty array is
			// used, so the tree still shows both groups with their "none" rows.
			descriptors = descriptorManager.getDescriptors(false);
		}
		catch (RKException e)
		{
			if (combinedException == null)
			{
				combinedException = e;
			}
			else
			{
				combinedException.appendAdditionalException(e);
			}
			try
			{
				descriptors = descriptorManager.getDescriptors(true);
			}
			catch (RKException e1)
			{
				if (combinedException == null)
				{
					combinedException = e;
				}
				else
				{
					combinedException.appendAdditionalException(e1);
				}
				descriptors = new LicenseDescriptor[0];
			}
		}
		// Sort the feature ids.
		Arrays.sort(descriptors, new Comparator<LicenseDescriptor>()
		{
			@Override
			public int compare(LicenseDescriptor o1, LicenseDescriptor o2)
			{
				// Null descriptors sort first. The rest order by product feature name, then
				// product name, then company name; a missing name sorts as empty text.
				if (o1 == null && o2 == null)
				{
					return 0;
				}
				if (o1 == null && o2 != null)
				{
					return -1;
				}
				if (o1 != null && o2 == null)
				{
					return 1;
				}
				int retValue = repNull(o1.getProductFeatureName(), "").compareTo(repNull(o2.getProductFeatureName(), ""));
				if (retValue == 0)
				{
					retValue = repNull(o1.getProductName(), "").compareTo(repNull(o2.getProductName(), ""));
				}
				if (retValue == 0)
				{
					retValue = repNull(o1.getCompanyName(), "").compareTo(repNull(o2.getCompanyName(), ""));
				}
				return retValue;
			}
		});
		// Same fallback as for descriptors. If both calls fail, hardwareIDs stays null and is
		// passed as null to each node's setData.
		HardwareID[] hardwareIDs = null;
		try
		{
			hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(false);
		}
		catch (RKException e)
		{
			if (combinedException == null)
			{
				combinedException = e;
			}
			else
			{
				combinedException.appendAdditionalException(e);
			}
			try
			{
				hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(true);
			}
			catch (RKException e1)
			{
				if (combinedException == null)
				{
					combinedException = e;
				}
				else
				{
					combinedException.appendAdditionalException(e1);
				}
			}
		}
		for (int i = 0; i < descriptors.length; i++)
		{
			// Null descriptors are skipped; the comparator put them at the front of the array.
			if (descriptors[i] != null)
			{
				LicenseTreeNode treeNode = new LicenseTreeNode(descriptors[i]);
				RKException exceptionToUse;
				LicenseData licenseData = null;
				try
				{
					licenseData = dataManager.getLicenseData(descriptors[i]);
					treeNode.setData(licenseData, hardwareIDs);
				}
				catch (RKException e)
				{
					treeNode.setData(e);
					exceptionToUse = e;
					if (descriptors[i] != null)
					{
						// Wraps the error with the feature id, product and feature names, so the
						// combined message shows which license failed. The original error is kept
						// as the cause.
						exceptionToUse = new RKException(RKConsts.getMessage("licensedetails.featureid") + descriptors[i].getFullFeatureIDString()
								+ "\n" + RKConsts.getMessage("licensedetails.product")
								+ repNull(descriptors[i].getProductName(), "") + "\n" + RKConsts.getMessage("licensedetails.feature")
								+ repNull(descriptors[i].getProductFeatureName(), "") + "\n" + repNull(e.getLocalizedMessage(), ""), e);
					}
					if (combinedException == null)
					{
						combinedException = exceptionToUse;
					}
					else
					{
						combinedException.appendAdditionalException(exceptionToUse);
					}
				}

				// if a node was selected, and this new node has the same feature id, then select this one
				if (selectedNode != null && selectedNode.getDescriptor().getFullFeatureID() == descriptors[i].getFullFeatureID())
				{
					newSelectedNode = treeNode;
				}
				// add the node to the tree in an active node or an available node
				if (treeNode.isActive())
				{
					activeNode.add(treeNode);
					activeUsed = true;
				}
				else
				{
					availableNode.add(treeNode);
					availableUsed = true;
				}
			}
		}
		// An empty group gets a "none" leaf, so it is shown with a row instead of appearing empty.
		if (!activeUsed)
		{
			activeNode.add(new DefaultMutableTreeNode(RKConsts.getMessage("tree.none")));
		}
		if (!availableUsed)
		{
			availableNode.add(new DefaultMutableTreeNode(RKConsts.getMessage("tree.none")));
		}
		root.add(activeNode);
		root.add(availableNode);
		((DefaultTreeModel) getModel()).setRoot(root);
		// getRowCount grows as rows expand. Expanding the root at row 0 adds active and available
		// as rows 1 and 2, and the loop then reaches and expands those rows too.
		for (int row = 0; row < getRowCount(); row++)
		{
			expandRow(row);
		}
		doLayout();
		// The path is built from the new node, which belongs to the root that was just installed.
		if (newSelectedNode != null)
		{
			setSelectionPath(new TreePath(newSelectedNode.getPath()));
		}
		// A single response carries every collected error, under the refresh-error title.
		if (combinedException != null)
		{
			return new RKResponse(RKConsts.getMessage("dialog.licensetree.refresherror.title"), combinedException);
		}
		else
		{
			return RKResponse.getDefaultOK();
		}
	}
}
