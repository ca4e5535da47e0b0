package com.tallarix.keys.core.ui.tree;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.ui.SwingResponseIcons;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A {@link DefaultTreeCellRenderer} that is customized to do special rendering on LicenseTreeNodes.
 */
public class LicenseTreeRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = -6097680511158813841L;

	public LicenseTreeRenderer()
	{
		super();
		// A value of null means "use the background of the parent"
		setBackgroundNonSelectionColor(null);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The super call sets text and selection colours first; only the tooltip and icon are
		// overridden after it.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The renderer is shared: rows that are not license nodes have no status to show.
		setToolTipText(null);
		if (value instanceof LicenseTreeNode)
		{
			LicenseTreeNode node = (LicenseTreeNode) value;
			// The tooltip shows the full status message of the node.
			setToolTipText(node.getValidationStatus().getCombinedMessage());
			setIcon(getIcon(node));
		}
		else if (leaf)
		{
			// Leaves that are not license nodes, such as the "none" placeholder, get the white
			// status icon; headings keep the default folder icons.
			setIcon(getDefaultLeafIcon());
		}
		return this;
	}

	/**
	 * Produce an icon appropriate to the status of the node.
	 *
	 * @param treeNode
	 * @return
	 */
	public Icon getIcon(LicenseTreeNode treeNode)
	{
		RKResponse resp = treeNode.getValidationStatus();
		// The icon colour follows the response type of the node's validation status.
		return SwingResponseIcons.getStatusIcon(SwingResponseIcons.DEFAULT_ICON_SIZE, resp.getResponseType());
	}

	@Override
	public Icon getDefaultLeafIcon()
	{
		// Plain leaves use a white status icon
		return SwingResponseIcons.getStatusIcon(SwingResponseIcons.DEFAULT_ICON_SIZE, Color.WHITE);
	}

	@Override
	public Color getBackground()
	{
		// The renderer always reports no background of its own, whatever colour was set on it.
		return null;
	}
}
