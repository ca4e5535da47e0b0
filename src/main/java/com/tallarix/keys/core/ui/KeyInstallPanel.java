/*
 * Builds a panel, shown as a modal dialog, where the user installs a license key for one feature
 * by typing or pasting it, or by opening a keypack installer. The constructor reads the hardware
 * IDs and builds the request-code pane, the details text and the license-key pane.
 * performActionInDialog then opens the dialog after refreshData has filled in the request code,
 * taken from the first hardware ID or from one the user types. The install button's listener runs
 * doInstall, which decodes the key, checks it against the request code, asks before a downgrade
 * and installs it. On success the listener closes the dialog, and the shared install flag becomes
 * the dialog's result.
 */
package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.util.RKUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class KeyInstallPanel extends DialogableTitledPanel {
	// Constants
	public static final int DIALOG_WIDTH = 480;
	public static final int DIALOG_HEIGHT = 430;
	
	/**
	 * Below this panel height the panels are laid out in a horizontal grid
	 */
	private static final int PANEL_MINIMUM_HEIGHT = 301;
	
	private static final long serialVersionUID = 2719637022112831894L;
	
	/**
	 * The display widgets are created once in the constructor and reused; buildLicensePanel only
	 * re-adds the three panes, so their state survives a change of orientation.
	 */
	private JLabel dispRequestCode;
	private JTextField dispHardwareID;
	private JLabel dispHardwareIDStatus;
	private RKLicenseDetailsText detailsText;
	private JTextField dispLicenseKey;
	private JButton dispKeyPackButton;
	private JButton installButton;
	private JButton copyButton;
	private JButton pasteButton;
	
	private JPanel requestCodePane;
	private JPanel licenseKeyPane;
	
	/**
	 * descriptor and code are replaced by each refreshData call, and doInstall may rebuild code
	 * from the decoded key; code is null while a typed hardware ID fails to parse.
	 */
	private LicenseDescriptor descriptor;
	private LicenseUtils utils;
	private long featureID;
	private RequestCode code;
	/**
	 * install holds the latest outcome of doInstall or doInstallKeyPack and is what
	 * performActionInDialog returns once the modal dialog closes.
	 */
	private boolean install = false;
	/**
	 * noHardwareIDs is set here from the constructor's lookup and reset by every refreshData call;
	 * it decides whether the hardware ID field is editable and how doInstall supplies IDs.
	 */
	private boolean noHardwareIDs = false;
	/**
	 * Created at field initialisation so the constructor can register it on the install button
	 * before any dialog exists; performActionInDialog hands it the dialog later.
	 */
	private InstallButtonActionListener installButtonListener = new InstallButtonActionListener();
	
	public KeyInstallPanel(LicenseUtils utils, long featureID) throws RKException {
		super(DIALOG_WIDTH, DIALOG_HEIGHT);
		this.utils = utils;
		this.featureID = featureID;
		
		HardwareID[] hardwareIDs = null;
		// The first lookup does not ignore exceptions; if it throws, a second lookup with
		// ignoreExceptions true is tried, and an RKException from that retry propagates out of the
		// constructor.
		try {
			hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(false);
		}
		catch (RKException e1) {
			hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(true);
		}

		if (hardwareIDs == null || hardwareIDs.length == 0) {
			noHardwareIDs = true;
		}
		
		setTitleInfo(RKConsts.messagesBundle.getString("dialog.updatelicense.title"),
				TITLE_TYPE_NEUTRAL);
		
		// Layout
		getContentPanel().setLayout(new BorderLayout());
		
		requestCodePane = new JPanel();
		requestCodePane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.weighty = 0.;
		dispRequestCode = new JLabel();
		copyButton = new JButton(RKConsts.getMessage("general.copyclip"));
		copyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The copy does nothing while no valid request code exists, for example while the
				// typed hardware ID is invalid.
				if (code != null) {
					RKUtils.copyStringToClipboard(code.getRequestCode());
				}
			} }
		);
		JPanel reqCodePanel = new JPanel(new BorderLayout());
		reqCodePanel.add(dispRequestCode, BorderLayout.CENTER);
		if (!UIUtils.isTouchUI()) {
			reqCodePanel.add(copyButton, BorderLayout.EAST);
		}
		addToGrid(requestCodePane, RKConsts.messagesBundle.getString("licensedetails.requestcode").trim(),
				reqCodePanel, c);
		
		dispHardwareID = new JTextField();
		if (noHardwareIDs) {
			// Without detected IDs the field stays editable and each change in its text rebuilds
			// the request code; comparing with the last seen text skips keys such as arrows that
			// leave the text unchanged. Errors from refreshData are ignored here because the
			// status label and install button already show failure.
			dispHardwareID.addKeyListener(new KeyAdapter() {
				private String hardwareID = "";
				@Override
				public void keyReleased(KeyEvent e) {
					if (hardwareID.equals(dispHardwareID.getText())) return;
					hardwareID = dispHardwareID.getText();
					try {
						refreshData();
					} catch (RKException ex) {
						// do nothing
					}
				}
			});
		} else {
			dispHardwareID.setBorder(BorderFactory.createEmptyBorder());
			dispHardwareID.setEditable(false);
			dispHardwareID.setOpaque(false);
		}
		
		// Two spaces are the label's "no status" text; refreshData restores them when a typed ID
		// fails to parse.
		dispHardwareIDStatus = new JLabel("  ");
		dispHardwareIDStatus.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 3));
		
		JPanel pnlHardwareID = new JPanel(new BorderLayout());
		pnlHardwareID.add(dispHardwareID, BorderLayout.CENTER);
		pnlHardwareID.add(dispHardwareIDStatus, BorderLayout.EAST);
		addToGrid(requestCodePane, RKConsts.messagesBundle.getString("licensedetails.hardwareid").trim(), 
				pnlHardwareID, c);

		if (!UIUtils.formatInsetJPanel(requestCodePane)) {
			requestCodePane.setBorder(NON_RCLNF_BORDER);
		}
		
		detailsText = new RKLicenseDetailsText(!UIUtils.isTouchUI());
		if (!UIUtils.rossCommonLookAndFeel()) {
			detailsText.setBorder(BorderFactory.createCompoundBorder(NON_RCLNF_BORDER, detailsText.getBorder()));
		}

		licenseKeyPane = new JPanel();
		licenseKeyPane.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridy = 0;
		c.weighty = 0.;
		dispLicenseKey = new JTextField();
		dispLicenseKey.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Only characters in this set, compared after upper-casing, plus '-' pass through;
				// for example 'b' becomes "B" and is accepted, while 'a' becomes "A" and is
				// consumed. Text set by the paste button bypasses this filter.
				if ("0123456789BCDEFGHJKLMNPQRSTVWXYZ".indexOf(String.valueOf(e.getKeyChar()).toUpperCase()) >= 0 ||
						e.getKeyChar() == '-') {
					return;
				}
				e.consume();
			} }
		);
		pasteButton = new JButton(RKConsts.getMessage("general.pasteclip"));
		pasteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String retStr = RKUtils.pasteStringFromClipboard();
				if (retStr != null && retStr.trim().length() > 0) {
					dispLicenseKey.setText(retStr);
					dispLicenseKey.grabFocus();
					dispLicenseKey.selectAll();
				}
			} }
		);
		dispKeyPackButton = new RKLinkButton(RKConsts.messagesBundle.getString("dialog.button.installkeypack"));
		dispKeyPackButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Storing the result means performActionInDialog reports true after a successful
				// keypack install even if the dialog is then closed with the close button.
				install = doInstallKeyPack();
			}
		});

		installButton = new JButton(RKConsts.messagesBundle.getString("general.install"));
		addInstallButtonListener(installButtonListener);
		JPanel keyPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		keyPanel.add(dispLicenseKey, BorderLayout.CENTER);
		buttonPanel.add(installButton);
		if (!UIUtils.isTouchUI()) {
			buttonPanel.add(pasteButton);
		}
		keyPanel.add(buttonPanel, BorderLayout.EAST);
		addToGrid(licenseKeyPane, RKConsts.messagesBundle.getString("licensedetails.licensekey").trim(),
				keyPanel, c);
		if (!UIUtils.isTouchUI()) {
			addToGrid(licenseKeyPane, RKConsts.messagesBundle.getString("general.or"), dispKeyPackButton, c, GridBagConstraints.NONE);
		}

		if (!UIUtils.formatInsetJPanel(licenseKeyPane)) {
			licenseKeyPane.setBorder(NON_RCLNF_BORDER);
		}
		
		// With no hardware ID there is no request code yet, so installing stays disabled until
		// refreshData parses a typed ID.
		if (noHardwareIDs) {
			installButton.setEnabled(false);
		}

		this.addComponentListener(new ComponentAdapter() {
			/**
			 * When the panel is resized, translate horizontal panels to vertical (and visa versa) depending upon size
			 * */
			@Override
			public void componentResized(ComponentEvent e) {
				KeyInstallPanel panel = (KeyInstallPanel) e.getSource();
				panel.updatePanelOrientation();
			} 
		});

		//This will be overridden if the dialog is less than the minimum panel height
		buildLicensePanel(false);
	}
	
	/**
	 * With BorderLayout the request code sits on top, the details in the centre and the key entry
	 * at the bottom. With the GridLayout set by updatePanelOrientation the position constraints
	 * are ignored and only the order of adding counts, giving one row: details, request code,
	 * license key.
	 */
	protected void buildLicensePanel(boolean isHorizontal) {
		// make sure panel is empty before rebuilding it
		getContentPanel().removeAll();
		
		if(isHorizontal) {
			addToContentPanel(detailsText, BorderLayout.CENTER);
			addToContentPanel(requestCodePane, BorderLayout.NORTH);
		}
		else {		
			addToContentPanel(requestCodePane, BorderLayout.NORTH);
			addToContentPanel(detailsText, BorderLayout.CENTER);
		}
		
		addToContentPanel(licenseKeyPane, BorderLayout.SOUTH);
		
		revalidate();
	}
		
	
	private void addToContentPanel(JPanel panelToBeAdded, String layout) {
		getContentPanel().add(panelToBeAdded, layout);		
	}
	
	/**
	 * Change orientation of panel depending on the current panel size
	 * */
	protected void updatePanelOrientation() {
		
		// The height of the whole panel, not the content panel, is compared with the limit; for
		// example, a height of 300 switches to the one-row grid, while 301 or more uses the
		// BorderLayout stack.
		int contentPanelHeight = getSize().height;
		
		//If the panel is resized smaller than the minimum panel height, then change to horizontal
		if(contentPanelHeight < PANEL_MINIMUM_HEIGHT) {
			//If no resize is necessary (already GridLayout), don't bother rebuilding the license panel
			if(getContentPanel().getLayout() instanceof GridLayout) return;
			
			getContentPanel().setLayout(new GridLayout());
			buildLicensePanel(true);
		}
		//If the panel is resized larger than the minimum panel height, then change to vertical
		else {
			//If no resize is necessary (already BorderLayout), don't bother rebuilding the license panel
			if(getContentPanel().getLayout() instanceof BorderLayout) return;
			
			getContentPanel().setLayout(new BorderLayout());
			buildLicensePanel(false);
		}
	}
	
	
	public void addInstallKeypackButtonListener(ActionListener listener) {
		dispKeyPackButton.addActionListener(listener);
	}
	
	public void removeInstallKeypackButtonListener(ActionListener listener) {
		dispKeyPackButton.removeActionListener(listener);
	}
	
	public void addInstallButtonListener(ActionListener listener) {
		installButton.addActionListener(listener);
	}
	
	public void removeInstallButtonListener(ActionListener listener) {
		installButton.removeActionListener(listener);
	}

	@Override
	public boolean performActionInDialog(Component dialogOwner) {
		// The warning appears before the dialog is built, so the user knows to type an ID into the
		// editable field.
		if (noHardwareIDs) {
			JOptionPane.showMessageDialog(this, "No hardware ID's could be found. You will need to manually enter\n"
					+ "a valid hardware identifier to install a key for this feature",
					"Warning: No Hardware ID", JOptionPane.WARNING_MESSAGE);
		}
		// The order matters: the dialog must exist before the listener can dispose it, and
		// refreshData fills the fields before the modal setVisible call blocks until the dialog
		// closes.
		addCloseButton(CLOSE_TYPE_CANCEL);
		JDialog dialog = getModalDialog(dialogOwner);
		installButtonListener.setDialog(dialog);
		try {
			refreshData();
		} catch (RKException e) {
			showMessage(new RKResponse(e));
		}
		dialog.setVisible(true);
		return install;
	}
	
	/**
	 * Fetches the descriptor and hardware IDs and updates the request code, hardware ID field,
	 * install button and details text. A failure to load the descriptor is kept in ex and thrown
	 * only after the display has been filled, using a descriptor built with the error message. A
	 * failure to read the license data is shown in the details and thrown at once, which replaces
	 * ex.
	 */
	public void refreshData() throws RKException {
		RKResponse validationResponse = null;
		RKException ex = null;
		try {
			descriptor = utils.getLicenseDescriptorManager().getDescriptor(featureID);
		} catch (RKException e) {
			ex = e;
			descriptor = new LicenseDescriptor(featureID, e.getLocalizedMessage());
		}
		if (descriptor == null) {
			descriptor = new LicenseDescriptor(featureID);
		}
    	
    	HardwareID[] hardwareIDs = null;
		try {
			hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(false);
		}
		catch (RKException e1) {
			hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(true);
		}

		// Only the first detected hardware ID is used for the request code and display.
		if (hardwareIDs != null && hardwareIDs.length != 0) {
			noHardwareIDs = false;
			dispHardwareID.setBorder(BorderFactory.createEmptyBorder());
			dispHardwareID.setEditable(false);
			dispHardwareID.setOpaque(false);
			
			code = descriptor.getRequestCode(hardwareIDs[0]);
			dispHardwareID.setText(hardwareIDs[0].getIDString());
			dispRequestCode.setText(code.getRequestCode());
			installButton.setEnabled(true);
			
			try {
				validationResponse = utils.getLicenseDataManager().validate(featureID, false);
			} catch (RKException e) {
				validationResponse = new RKResponse(e);
			}
		} else {
			noHardwareIDs = true;
			dispHardwareID.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			dispHardwareID.setEditable(true);
			dispHardwareID.setOpaque(true);
			String hardwareID = dispHardwareID.getText().trim();
			try {
				HardwareID hwid = new HardwareID(hardwareID);
				code = descriptor.getRequestCode(hwid);
				dispHardwareIDStatus.setText(RKConsts.getMessage("general.ok"));
				dispRequestCode.setText(code.getRequestCode());
				installButton.setEnabled(true);
			} catch (RKException e) {
				dispHardwareIDStatus.setText("  ");
				code = null;
				dispRequestCode.setText("");
				installButton.setEnabled(false);
			}
		}
    	
    	try {
    		detailsText.setDetailsMessage(descriptor, utils.getLicenseDataManager().getLicenseData(descriptor), validationResponse);
    	} catch (RKException e) {
    		detailsText.setDetailsMessage(descriptor, null, new RKResponse(e));
    		throw e;
    	}
    	
    	if (ex != null) throw ex;
	}
	
	/**
	 * Returns true only after installKey reports success; every failure shows a message and
	 * returns false. If code is null, the first access to it throws and lands in the outer catch
	 * as a "no install" message.
	 */
	public boolean doInstall() {
		try {
			// The key is upper-cased and trimmed because pasted text bypasses the typing filter.
			String encodedKey = dispLicenseKey.getText().toUpperCase().trim();
			KeyData decodedKey = null;
			try {
				decodedKey = new KeyData(encodedKey, code.getHardwareID());
			} catch (RKException e) {
				// fall back to decoding with the hardware ID manager below
			}
			IHardwareIDManager hwManager = null;
			
			final String hardwareID = dispHardwareID.getText().trim();
			// With no detected IDs, a one-off manager supplies only the typed ID, so the fallback
			// decode below tries just that ID.
			if (noHardwareIDs)
				hwManager = new IHardwareIDManager() {
					@Override
					public HardwareID[] getHardwareIDs(boolean ignoreExceptions) throws RKException {
						return new HardwareID[] { new HardwareID(hardwareID) };
					}
				};
			else
				hwManager = utils.getHardwareIDManager();

			// The fallback decode runs when the direct decode failed or produced a key for a
			// different feature. If the result does not suit the request code but its request ID
			// does match, the request code is rebuilt from the key's company, product, feature and
			// hardware IDs so that installKey receives matching values.
			if (decodedKey == null || decodedKey.getFullFeatureID() != code.getFullFeatureID()) {
				// didn't match, but try decoding it with the locally entered hardware ID...
				decodedKey = KeyData.decodeKeyData(code.getFullFeatureID(), encodedKey, hwManager);
				if (decodedKey != null && !code.isValidFor(decodedKey)) {
					if (!code.isValidRequestID(decodedKey)) {
						showMessage(RKResponse.TYPE_ERROR,
								RKConsts.getMessage("dialog.updatelicense.nodecode.title"),
								RKConsts.getFormattedMessage("dialog.updatelicense.nodecode.text",
										new Object[] {descriptor.getProductName(),
										descriptor.getProductFeatureName(), dispLicenseKey.getText()}));
						return false;
					} else {
						// request ID matches, so rebuild the request code from the decoded key
						code = new RequestCode(decodedKey.getCompanyID(), decodedKey.getProductID(),
								decodedKey.getProductFeatureID(), decodedKey.getHardwareID());
						dispRequestCode.setText(code.getRequestCode());
					}
				}
			}
			// The request ID is checked again here because a key from the direct decode has not
			// yet been checked.
			if (decodedKey != null) {
				if (!code.isValidRequestID(decodedKey)) {
					showMessage(RKResponse.TYPE_ERROR,
							RKConsts.getMessage("dialog.updatelicense.nodecode.title"),
							RKConsts.getFormattedMessage("dialog.updatelicense.nodecode.text",
									new Object[] {descriptor.getProductName(),
									descriptor.getProductFeatureName(), dispLicenseKey.getText()}));
					return false;
				}

				try {
					LicenseData ld = utils.getLicenseDataManager().getLicenseData(descriptor);
					if (ld != null) {
						// The new key is compared with the first entry returned by next() on the
						// installed license's key data; a negative result counts as a downgrade
						// and requires confirmation in LicenseComparePanel, and declining cancels
						// the install. Any exception in this check is ignored and installation
						// continues.
						int compareResponse = decodedKey.compareTo(ld.getKeyData().next());
						if (compareResponse < 0) {
							// downgrade detected
							if (!(new LicenseComparePanel(
									descriptor,
									ld,
									decodedKey)).performActionInDialog(this)) {
								return false;
							}
						}
					}
				} catch (Exception ex) { }

				// installKey has three outcomes: false shows the response's own messages, null
				// shows the generic "no install" message, and true shows the success message.
				RKResponse response = utils.getLicenseDataManager().installKey(decodedKey, code);
				if (response != null && !response.booleanValue()) {
					showMessage(RKResponse.TYPE_ERROR, response.getShortMessage(),
							response.getLongMessage());
					return false;
				}
				else if (response == null) {
					showMessage(RKResponse.TYPE_ERROR,
							RKConsts.getMessage("dialog.updatelicense.noinstall.title"),
							RKConsts.getFormattedMessage("dialog.updatelicense.noinstall.text",
									new Object[] {descriptor.getProductName(), descriptor.getProductFeatureName(),
									dispLicenseKey.getText()}));
					return false;
				} else {
					showMessage(RKResponse.TYPE_OK,
							RKConsts.getMessage("dialog.updatelicense.installmessage.title"),
							RKConsts.getFormattedMessage("dialog.updatelicense.installmessage.text",
									new Object[] {descriptor.getProductName(), descriptor.getProductFeatureName()}));
					return true;
				}
			} else {
				showMessage(RKResponse.TYPE_ERROR, RKConsts.getMessage("dialog.updatelicense.nodecode.title"),
						RKConsts.getFormattedMessage("dialog.updatelicense.nodecode.text",
								new Object[] {descriptor.getProductName(), descriptor.getProductFeatureName(),
								dispLicenseKey.getText()}));
				return false;
			}
		} catch (Exception e) {
			showMessage(RKResponse.TYPE_ERROR,
					RKConsts.getMessage("dialog.updatelicense.noinstall.title"),
					RKConsts.getFormattedMessage("dialog.updatelicense.noinstall.text",
							new Object[] {descriptor.getProductName(), descriptor.getProductFeatureName(),
							dispLicenseKey.getText()}));
			return false;
		}
	}
	
	/**
	 * Keypacks need a detected hardware ID, so manual mode refuses them. After a successful
	 * keypack install the fields are refreshed, and the cancel button is renamed to close because
	 * a change has been made. An RKException from the installer or from refreshData is shown and
	 * yields false.
	 */
	public boolean doInstallKeyPack() {
		if (noHardwareIDs) {
			JOptionPane.showMessageDialog(this, "No hardware ID's found - unable to install a keypack",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			KeyPackInstallPanel keyPackInstaller = new KeyPackInstallPanel(utils);
			boolean value = keyPackInstaller.performActionInDialog(this);
			if (value) {
				refreshData();
				if (getCloseButton() != null) {
					getCloseButton().setText(RKConsts.getMessage("general.close"));
				}
			}
			return value;
		} catch (RKException e) {
			showMessage(new RKResponse(e));
			return false;
		}
	}
	
	/**
	 * Closes the dialog only after a successful install, so a failed attempt leaves it open for
	 * another try; before setDialog is called, clicks run doInstall without closing anything.
	 */
	private class InstallButtonActionListener implements ActionListener {

		private JDialog dialog;

		/**
		 * @param dialog
		 *            the dialog to set
		 */
		public void setDialog(JDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			install = doInstall();
			if (install && dialog != null)
				dialog.dispose();
		}

	}

}
