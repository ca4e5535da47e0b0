/*
 * Builds a LicenseTree over licence utilities loaded from a descriptor XML file in a temporary
 * folder. It checks the node layout and sort order, the renderer's tooltips and status icon, and
 * that the selection survives refreshData. It also checks how load failures merge into one error
 * response. Each test writes its own XML into the TemporaryFolder, so every test starts from fresh
 * files.
 */
package com.tallarix.keys.core.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.keys.core.TestSupport;
import com.tallarix.keys.core.controller.ILicenseDataManager;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.example.ExampleMain;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 18: the licence tree.
 */
public class LicenseTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The feature ID is the packed full ID, with ten bits each for company, product and feature,
	 * so 1050625 is 1<<20 + 2<<10 + 1: company 1, product 2, feature 1.
	 */
	private static String descriptor(long featureID, String product, String feature) {
		return "<descriptor featureid=\"" + featureID + "\"><companyname value=\"Example Company\"/><productname value=\""
				+ product + "\"/><featurename value=\"" + feature + "\"/></descriptor>";
	}

	private LicenseUtils utils() throws Exception {
		File file = tmp.newFile("descriptors.xml");
		// The descriptors are in neither product-name nor feature-name order, and product A has
		// the highest ID (1051649 is company 1, product 3, feature 1), so the expected child order
		// can only come from sorting by product name and then feature name.
		String xml = "<descriptors>" + descriptor(1050625, "B", "Zeta") + descriptor(1050626, "B", "Alpha")
				+ descriptor(1051649, "A", "Alpha") + "</descriptors>";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// ids.xml is only passed as a path inside the temporary folder; the test never creates it.
		return ExampleMain.createLicenseUtils(file, new File(tmp.getRoot(), "ids.xml"));
	}

	private static String children(TreeNode node) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode child = node.getChildAt(i);
			// Licence nodes print as product/feature so the sort can be checked on both names,
			// while group nodes and the None placeholder print only their own text.
			sb.append(child instanceof LicenseTreeNode ? ((LicenseTreeNode) child).getDescriptor().getProductName() + "/" : "")
					.append(child).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void job18_licenseTree() throws Exception {
		LicenseTree tree = new LicenseTree(utils());
		assertEquals(RKResponse.TYPE_OK, tree.refreshData().getResponseType());
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals("Licenses", root.toString());
		// The root holds two groups, Active then Available; with no licences stored, Active holds
		// a single None node while every descriptor appears under Available.
		assertEquals("Active Available", children(root));
		assertEquals("None", children(root.getChildAt(0)));
		assertEquals("A/Alpha B/Alpha B/Zeta", children(root.getChildAt(1)));

		LicenseTreeNode zeta = (LicenseTreeNode) root.getChildAt(1).getChildAt(2);
		LicenseTreeRenderer renderer = (LicenseTreeRenderer) tree.getCellRenderer();
		// Rendering the Zeta leaf makes the renderer take that node's tooltip, No license, because
		// nothing is stored for it; the group node rendered next leaves the tooltip null.
		renderer.getTreeCellRendererComponent(tree, zeta, false, false, true, 4, false);
		assertEquals("No license", renderer.getToolTipText());
		renderer.getTreeCellRendererComponent(tree, root.getChildAt(0), false, true, false, 1, false);
		assertEquals(null, renderer.getToolTipText());
		// The tree must be registered with the shared ToolTipManager, or the renderer's tooltip
		// text would never be shown.
		assertTrue(Arrays.asList(tree.getMouseListeners()).contains(ToolTipManager.sharedInstance()));
		Icon dot = renderer.getIcon(zeta);
		BufferedImage image = new BufferedImage(dot.getIconWidth(), dot.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		dot.paintIcon(null, image.getGraphics(), 0, 0);
		// The dot is painted into an image and the pixel at (5, 5) is read, so the check is on the
		// colour actually drawn for an unlicensed feature, gray.
		assertEquals(Color.GRAY.getRGB(), image.getRGB(5, 5));

		tree.setSelectionPath(new TreePath(zeta.getPath()));
		// refreshData rebuilds every node, and the selection comes back on a new node object with
		// the same full feature ID, 1050625.
		tree.refreshData();
		LicenseTreeNode selected = (LicenseTreeNode) tree.getSelectionPath().getLastPathComponent();
		assertTrue(selected != zeta);
		assertEquals(1050625L, selected.getDescriptor().getFullFeatureID());
	}

	@Test
	public void descriptorsWithoutNamesAreSortedFirst() throws Exception {
		File file = tmp.newFile("nameless.xml");
		// The second descriptor has only a feature ID, so its names are null; it still loads,
		// sorts ahead of the named one and prints as null/null.
		String xml = "<descriptors>" + descriptor(1050625, "B", "Zeta") + "<descriptor featureid=\"1050626\"/></descriptors>";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		LicenseTree tree = new LicenseTree(ExampleMain.createLicenseUtils(file, new File(tmp.getRoot(), "ids.xml")));
		assertEquals(RKResponse.TYPE_OK, tree.refreshData().getResponseType());
		assertEquals("null/null B/Zeta", children(((TreeNode) tree.getModel().getRoot()).getChildAt(1)));
	}

	@Test
	public void treeFailuresCombineIntoOneErrorResponse() throws Exception {
		LicenseUtils utils = utils();
		// The failing data manager makes each descriptor's validation fail while the descriptors
		// themselves still load.
		utils.setLicenseDataManager(TestSupport.failing(ILicenseDataManager.class, "licence store down"));
		LicenseTree tree = new LicenseTree(utils);
		RKResponse response = tree.refreshData();
		assertEquals(RKResponse.TYPE_ERROR, response.getResponseType());
		assertEquals("Error: Licenses could not be loaded", response.getCombinedMessage());
		String text = response.getLongMessage();
		// The long message keeps one block per failed descriptor with its grouped feature ID,
		// product, feature and exception text, while the combined message stays one summary line.
		assertTrue(text, text.contains("Feature ID: 10506-25\nProduct: B\nFeature: Zeta\nlicence store down")
				&& text.contains("Feature ID: 10516-49"));
		TreeNode available = ((TreeNode) tree.getModel().getRoot()).getChildAt(1);
		// Descriptors whose validation failed are still listed, each node keeping the error
		// response as its validation status.
		assertEquals(3, available.getChildCount());
		assertEquals(RKResponse.TYPE_ERROR, ((LicenseTreeNode) available.getChildAt(0)).getValidationStatus().getResponseType());

		// With the descriptor store failing too, no descriptors load, so Available falls back to
		// its None node.
		utils.setLicenseDescriptorManager(TestSupport.failing(ILicenseDescriptorManager.class, "descriptor store down"));
		response = tree.refreshData();
		assertTrue(response.getLongMessage().contains("descriptor store down"));
		assertEquals("None", children(((TreeNode) tree.getModel().getRoot()).getChildAt(1)));
	}
}
