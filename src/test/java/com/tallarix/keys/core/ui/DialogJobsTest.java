/*
 * Drives the licence dialogs directly through their panels, using example LicenseUtils whose
 * hardware ID file sits in a temporary folder. Private widgets are reached through
 * TestSupport.field and find, and buttons are pressed with doClick. Each dialog a panel opens is
 * captured by catchDialogs as a title and text to check. The tests cover the update licence panel,
 * the key pack install panel with its file chooser and file sources, the error panel with licence
 * details, a key that cannot be decoded, and when LongMessagePane is used instead of JOptionPane.
 */
package com.tallarix.keys.core.ui;

import static com.tallarix.keys.core.TestSupport.catchDialogs;
import static com.tallarix.keys.core.TestSupport.exampleUtils;
import static com.tallarix.keys.core.TestSupport.field;
import static com.tallarix.keys.core.TestSupport.find;
import static com.tallarix.keys.core.TestSupport.utilsWithHardware;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.TestSupport;
import com.tallarix.keys.core.TestSupport.Caught;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyPack;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.keys.example.FileRFile;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 13 to 17: the update licence, key pack, licence details, compare and message dialogs.
 */
public class DialogJobsTest {
	/**
	 * Each test gets a fresh folder for its hardware ID and key pack files, and JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LicenseUtils utils;
	private String machineID;

	@Before
	public void setUp() throws Exception {
		// machineID is the first hardware ID the manager finds. It is the expected ID in every
		// panel below.
		utils = exampleUtils(new File(tmp.getRoot(), "hardwareids.xml"));
		machineID = utils.getHardwareIDManager().getHardwareIDs(false)[0].getIDString();
	}

	/**
	 * Sends a KEY_TYPED event straight to each key listener of the field, not through the event
	 * queue, and reports whether any listener consumed it. A consumed character is one the field
	 * refuses.
	 */
	private static boolean typedIsConsumed(JTextField field, char c) {
		KeyEvent e = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
		for (KeyListener l : field.getKeyListeners()) {
			l.keyTyped(e);
		}
		return e.isConsumed();
	}

	private File packFile(String name, String xml) throws IOException {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File undecodablePack() throws IOException {
		// The key has only four groups, so the pack is well-formed XML but its key cannot be
		// decoded.
		return packFile("undecodable.keypack", "<keypack><keys><licensekey key=\"ABCDE-FGHJK-LMNPQ-RSTVW\" hardwareid=\""
				+ machineID + "\"/></keys></keypack>");
	}

	private File emptyPack() throws Exception {
		File file = tmp.newFile("empty.keypack");
		// The stream is closed before the file is returned, so the pack is complete on disk when a
		// panel reads it.
		FileOutputStream out = new FileOutputStream(file);
		new KeyPack().write(out);
		out.close();
		return file;
	}

	/**
	 * Each dialog test fails after sixty seconds.
	 */
	@Test(timeout = 60000)
	public void job13_updateLicenseDialog() throws Exception {
		final KeyInstallPanel panel = new KeyInstallPanel(utils, TestSupport.ZYX_LINK);
		panel.refreshData();
		// Hardware found on the machine is shown read-only.
		JTextField hardwareField = field(panel, "dispHardwareID");
		assertEquals(machineID, hardwareField.getText());
		assertFalse(hardwareField.isEditable());
		JLabel codeLabel = field(panel, "dispRequestCode");
		// The request code label parses back to the ZYX Link full feature ID and this machine's
		// hardware ID.
		RequestCode code = new RequestCode(codeLabel.getText());
		assertEquals(TestSupport.ZYX_LINK, code.getFullFeatureID());
		assertEquals(machineID, code.getHardwareID().getIDString());
		JEditorPane details = field(field(panel, "detailsText"), "editorPane");
		assertTrue(details.getText().contains("ZYX Link") && details.getText().contains("No License"));

		((JButton) field(panel, "copyButton")).doClick();
		// Copy has put the request code on the system clipboard. The key text placed there next is
		// what paste puts into the key field.
		assertEquals(codeLabel.getText(), RKUtils.pasteStringFromClipboard());
		RKUtils.copyStringToClipboard("ABCDE-FGHJK");
		((JButton) field(panel, "pasteButton")).doClick();
		JTextField keyField = field(panel, "dispLicenseKey");
		assertEquals("ABCDE-FGHJK", keyField.getText());
		// Digits, a lower-case b, a capital Z and the hyphen pass through. A, I, O, U, punctuation
		// and space are consumed.
		for (char c : "09bZ-".toCharArray()) {
			assertFalse(String.valueOf(c), typedIsConsumed(keyField, c));
		}
		for (char c : "AIOU! ".toCharArray()) {
			assertTrue(String.valueOf(c), typedIsConsumed(keyField, c));
		}

		// doInstallKeyPack returns false here and opens an Install Key Pack dialog that names the
		// machine ID.
		List<Caught> opened = catchDialogs(() -> assertFalse(panel.doInstallKeyPack()));
		assertEquals("Install Key Pack", opened.get(0).title);
		assertTrue(opened.get(0).text.contains(machineID));

		// At DIALOG_WIDTH, a height of 300 keeps the GridLayout, and one pixel more switches the
		// content panel to BorderLayout.
		panel.setSize(KeyInstallPanel.DIALOG_WIDTH, 300);
		panel.updatePanelOrientation();
		assertTrue(panel.getContentPanel().getLayout() instanceof GridLayout);
		panel.setSize(KeyInstallPanel.DIALOG_WIDTH, 301);
		panel.updatePanelOrientation();
		assertTrue(panel.getContentPanel().getLayout() instanceof BorderLayout);
	}

	@Test(timeout = 60000)
	public void updateLicenseDialogTakesATypedHardwareIDWhenNoneIsFound() throws Exception {
		// The hardware source returns an empty array, so no ID is found and install starts
		// disabled.
		final KeyInstallPanel panel = new KeyInstallPanel(utilsWithHardware(new File(tmp.getRoot(), "ids.xml"),
				ignore -> new HardwareID[0]), TestSupport.ZYX_LINK);
		JButton install = field(panel, "installButton");
		assertFalse(install.isEnabled());
		panel.refreshData();
		JTextField hardwareField = field(panel, "dispHardwareID");
		// With nothing found, the hardware field is editable after refreshData.
		assertTrue(hardwareField.isEditable());

		// A valid typed ID is taken on the next refresh: the status reads OK, the request code
		// carries that ID and install is enabled.
		hardwareField.setText(machineID);
		panel.refreshData();
		assertEquals("OK", ((JLabel) field(panel, "dispHardwareIDStatus")).getText());
		assertEquals(machineID, new RequestCode(((JLabel) field(panel, "dispRequestCode")).getText()).getHardwareID().getIDString());
		assertTrue(install.isEnabled());

		// Text that is not a hardware ID disables install and empties the request code. Installing
		// a key pack then shows an Error dialog.
		hardwareField.setText("XYZ");
		panel.refreshData();
		assertFalse(install.isEnabled());
		assertEquals("", ((JLabel) field(panel, "dispRequestCode")).getText());

		List<Caught> refused = catchDialogs(() -> assertFalse(panel.doInstallKeyPack()));
		assertEquals("Error", refused.get(0).title);
	}

	@Test(timeout = 60000)
	public void job14_installKeyPackDialog() throws Exception {
		final KeyPackInstallPanel panel = new KeyPackInstallPanel(utils);
		assertEquals(machineID, ((JLabel) field(panel, "dispHardwareID")).getText());
		find(panel, JButton.class, "Copy").doClick();
		assertEquals(machineID, RKUtils.pasteStringFromClipboard());

		FileFilter filter = KeyPackInstallPanel.getFileChooser().getFileFilter();
		// The extension check ignores case, since a.KeyPack passes.
		assertTrue(filter.accept(new File("a.KeyPack")));
		assertFalse(filter.accept(new File("a.txt")));
		assertEquals("Key packs (*.keypack)", filter.getDescription());

		File empty = emptyPack();
		KeyPackInstallPanel.getFileChooser().setSelectedFile(empty);
		// Choosing an empty pack opens two dialogs, the second titled Empty key pack. The path is
		// still shown, and the table stays empty.
		List<Caught> shown = catchDialogs(() -> panel.doChooseFile());
		assertEquals(2, shown.size());
		assertEquals("Empty key pack", shown.get(1).title);
		assertEquals(empty.getAbsolutePath(), ((JTextField) field(panel, "fileLocation")).getText());
		assertEquals(0, ((JTable) field(panel, "packTable")).getRowCount());

		// An undecodable pack makes the second dialog Invalid key pack.
		KeyPackInstallPanel.getFileChooser().setSelectedFile(undecodablePack());
		shown = catchDialogs(() -> panel.doChooseFile());
		assertEquals("Invalid key pack", shown.get(1).title);

		// With no keys loaded, doInstall returns false and reports No keys.
		shown = catchDialogs(() -> assertFalse(panel.doInstall()));
		assertEquals("No keys", shown.get(0).title);

		try {
			// When the hardware source returns null, the constructor throws.
			new KeyPackInstallPanel(utilsWithHardware(new File(tmp.getRoot(), "ids.xml"), ignore -> null));
			fail();
		} catch (RKException e) {
			assertEquals("No hardware IDs could be found.", e.getMessage());
		}
	}

	@Test(timeout = 60000)
	public void keyPackDialogReadsTheFileItIsGiven() throws Exception {
		File empty = emptyPack();
		// Given a File, the panel reads it at once and shows its absolute path.
		KeyPackInstallPanel fromFile = new KeyPackInstallPanel(utils, empty);
		assertEquals(0, ((JTable) field(fromFile, "packTable")).getRowCount());
		assertEquals(empty.getAbsolutePath(), ((JTextField) field(fromFile, "fileLocation")).getText());
		// A KeyPack object handed to the panel is the one it returns.
		assertEquals(0, new KeyPackInstallPanel(utils, new KeyPack()).getKeyPack().getKeyCount());
		try {
			new KeyPackInstallPanel(utils, undecodablePack());
			fail();
		} catch (RKException expected) {
		}
	}

	@Test(timeout = 60000)
	public void keyPackDialogReadsTheIRFileItIsGiven() throws Exception {
		File empty = emptyPack();
		// Given a FileRFile, the location shows the file's getPath, not the absolute path. An
		// undecodable pack throws RKException, and a missing file lets FileNotFoundException
		// through.
		KeyPackInstallPanel fromRFile = new KeyPackInstallPanel(utils, new FileRFile(empty));
		assertEquals(0, ((JTable) field(fromRFile, "packTable")).getRowCount());
		assertEquals(empty.getPath(), ((JTextField) field(fromRFile, "fileLocation")).getText());
		try {
			new KeyPackInstallPanel(utils, new FileRFile(undecodablePack()));
			fail();
		} catch (RKException expected) {
		}
		try {
			new KeyPackInstallPanel(utils, new FileRFile(new File(tmp.getRoot(), "missing.keypack")));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test(timeout = 60000)
	public void job15_licenseDetails() throws Exception {
		LicenseDescriptor descriptor = utils.getLicenseDescriptorManager().getDescriptor(TestSupport.ZYX_LINK);
		RKResponse expired = new RKResponse(RKResponse.TYPE_ERROR, RKResponse.CODE_EXPIRED);
		// An expired error response gives an error title, the error background and the response's
		// long message. The details HTML names the error, the product and the feature ID.
		final ErrorPanel panel = new ErrorPanel(utils, new RKLicenseDetailsMessage(descriptor, null, expired), true);
		assertEquals("Error: License expired", panel.getTitleText());
		assertEquals(TitledPanel.ERROR_BACKGROUND, ((JLabel) field(panel, TitledPanel.class, "titleText")).getBackground());
		assertEquals(expired.getLongMessage(), ((JTextArea) field(panel, "longMessage")).getText());
		RKLicenseDetailsText detailsText = field(panel, "detailsText");
		String html = ((JEditorPane) field(detailsText, "editorPane")).getText();
		assertTrue(html, html.contains("License Error") && html.contains("System XYZ") && html.contains("10506-27"));
		assertTrue(((JButton) field(detailsText, "printButton")).isEnabled());
		// clear empties the details and turns printing off.
		detailsText.clear();
		assertFalse(((JButton) field(detailsText, "printButton")).isEnabled());

		// doUpdateKey opens the Update License dialog with the machine ID in its text.
		List<Caught> opened = catchDialogs(() -> panel.doUpdateKey());
		assertEquals("Update License", opened.get(0).title);
		assertTrue(opened.get(0).text.contains(machineID));

		// A warning that the expiry date is near, with argument 3, gives the warning background.
		RKResponse soon = new RKResponse(RKResponse.TYPE_WARN, RKResponse.CODE_EXPIRE_SOON_DATE, new Object[] { 3 });
		ErrorPanel warning = new ErrorPanel(utils, new RKLicenseDetailsMessage(descriptor, null, soon), false);
		assertEquals(TitledPanel.WARNING_BACKGROUND, ((JLabel) field(warning, TitledPanel.class, "titleText")).getBackground());
	}

	@Test(timeout = 60000)
	public void job16_compareLicencesNeedsADecodedKey() throws Exception {
		final KeyInstallPanel panel = new KeyInstallPanel(utils, TestSupport.ZYX_LINK);
		panel.refreshData();
		((JTextField) field(panel, "dispLicenseKey")).setText("abcde-fghjk-lmnpq");
		// A lower-case three-group key fails to decode. doInstall returns false after exactly one
		// Key not valid dialog, which names the product and feature and repeats the key as typed.
		List<Caught> shown = catchDialogs(() -> assertFalse(panel.doInstall()));
		assertEquals(1, shown.size());
		assertEquals("Key not valid", shown.get(0).title);
		assertTrue(shown.get(0).text, shown.get(0).text.contains("System XYZ ZYX Link could not be decoded: abcde-fghjk-lmnpq"));
	}

	/**
	 * Repeats "word " and cuts the result to exactly length characters, so 141 and 140 differ by
	 * one character.
	 */
	private static String text(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append("word ");
		}
		return sb.substring(0, length);
	}

	@Test(timeout = 60000)
	public void job17_longMessages() throws Exception {
		final String longText = text(141);
		// At 141 characters the text goes into a LongMessagePane whose close button reads OK.
		List<Caught> shown = catchDialogs(() -> LongMessagePane.showMessageDialog(null, longText, "Long", RKResponse.TYPE_ERROR));
		assertNotNull(shown.get(0).find(LongMessagePane.class));
		assertTrue(shown.get(0).text.contains(longText));
		assertEquals("OK", shown.get(0).find(LongMessagePane.class).getCloseButton().getText());

		// Each row maps an RKResponse type to the JOptionPane message type expected for it.
		int[][] iconByType = { { RKResponse.TYPE_OK, JOptionPane.INFORMATION_MESSAGE },
				{ RKResponse.TYPE_WARN, JOptionPane.WARNING_MESSAGE }, { RKResponse.TYPE_ERROR, JOptionPane.ERROR_MESSAGE } };
		for (final int[] pair : iconByType) {
			// At 140 characters no LongMessagePane appears, and a plain JOptionPane shows with the
			// icon for the type.
			shown = catchDialogs(() -> LongMessagePane.showMessageDialog(null, text(140), "Short", pair[0]));
			assertNull(shown.get(0).find(LongMessagePane.class));
			assertEquals(pair[1], shown.get(0).find(JOptionPane.class).getMessageType());
		}

		final RKResponse expired = new RKResponse(RKResponse.TYPE_ERROR, RKResponse.CODE_EXPIRED);
		// showMessage builds the dialog title from the response's type and message and includes
		// its long message in the text.
		shown = catchDialogs(() -> new TitledPanel().showMessage(expired));
		assertEquals("Error: License expired", shown.get(0).title);
		assertTrue(shown.get(0).text.contains(expired.getLongMessage()));
	}
}
