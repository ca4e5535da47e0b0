/*
 * Builds the library's LicenseUtils from file-backed example managers and shows the licences in a
 * Swing window. createLicenseUtils reads the descriptors once and passes the same hardware ID
 * manager and descriptor manager to both the data manager and LicenseUtils, so both see the same
 * IDs and descriptors. main builds the utilities on the calling thread, then does all window work
 * on the event thread: it initialises the data manager, builds the tree, and reloads the tree's
 * data after the window is shown and after each details dialog.
 */
package com.tallarix.keys.example;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.ui.ErrorPanel;
import com.tallarix.keys.core.ui.LongMessagePane;
import com.tallarix.keys.core.ui.RKLicenseDetailsMessage;
import com.tallarix.keys.core.ui.tree.LicenseTree;
import com.tallarix.keys.core.ui.tree.LicenseTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A calling program of the library: it hands the library a LicenseUtils and opens a window that
 * lists the features, from which every dialog can be reached.
 *
 * Arguments: the descriptors XML file (default example/descriptors.xml) and the hardware ID cache
 * file (default hardwareids.xml in the working folder).
 */
public class ExampleMain {

	/**
	 * The caller must close neither file: the descriptor stream is opened and closed here, and the
	 * cache file is only wrapped for the data manager to read and write later.
	 */
	public static LicenseUtils createLicenseUtils(File descriptorFile, File cacheFile) throws RKException, IOException {
		HostHardwareIDManager hardwareIDManager = new HostHardwareIDManager();
		InputStream in = new FileInputStream(descriptorFile);
		// The constructor parses the whole stream, so closing it on the next line loses nothing.
		FileDescriptorManager descriptorManager = new FileDescriptorManager(in);
		in.close();
		return new LicenseUtils(new ServerStandInLicenseDataManager(hardwareIDManager, descriptorManager, new FileRFile(cacheFile)),
				hardwareIDManager, descriptorManager);
	}

	/**
	 * OK responses pass silently; a warning, error or no-licence response opens a dialog of its
	 * type, with the combined message and the long message.
	 */
	static void showIfNotOK(Component parent, RKResponse response) {
		if (response.getResponseType() != RKResponse.TYPE_OK) {
			LongMessagePane.showMessageDialog(parent, response.getLongMessage(), response.getCombinedMessage(),
					response.getResponseType());
		}
	}

	public static void main(String[] args) throws Exception {
		// Missing arguments fall back to paths relative to the working folder.
		final LicenseUtils utils = createLicenseUtils(new File(args.length > 0 ? args[0] : "example/descriptors.xml"),
				new File(args.length > 1 ? args[1] : "hardwareids.xml"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The cast holds only because createLicenseUtils always builds this data manager
				// type; init fills the hardware ID cache file before the tree loads any data.
				showIfNotOK(null, ((ServerStandInLicenseDataManager) utils.getLicenseDataManager()).init());

				final JFrame frame = new JFrame(RKConsts.getMessage(RKConsts.TREE_LICENSES));
				final LicenseTree tree = new LicenseTree(utils);
				JButton detailsButton = new JButton(RKConsts.getMessage(RKConsts.DIALOG_TITLE_FEATUREDETAILS));
				detailsButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Object selected = tree.getLastSelectedPathComponent();
						// Nothing happens when no row or a non-licence row, such as a grouping
						// node, is selected.
						if (selected instanceof LicenseTreeNode) {
							LicenseTreeNode node = (LicenseTreeNode) selected;
							new ErrorPanel(utils, new RKLicenseDetailsMessage(node.getDescriptor(), node.getData(),
									node.getValidationStatus()), true).performActionInDialog(frame);
							// The dialog may have changed licences, so the tree reloads, and a
							// failed reload is reported over the frame.
							showIfNotOK(frame, tree.refreshData());
						}
					}
				});
				frame.add(new JScrollPane(tree), BorderLayout.CENTER);
				frame.add(detailsButton, BorderLayout.SOUTH);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(360, 420);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				// The first load comes after setVisible, so its error dialog can sit over the
				// visible frame.
				showIfNotOK(frame, tree.refreshData());
			}
		});
	}
}
