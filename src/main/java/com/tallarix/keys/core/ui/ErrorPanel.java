package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.RKResponse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic panel used to show an error message.
 * The title bar will take the color of the response type.
 * The response gets assigned using the detailsText, which
 * will automatically display the message and details in the
 * middle.
 * 
 */
public class ErrorPanel extends DialogableTitledPanel {
    private static Logger cat= LoggerFactory.getLogger(DialogableTitledPanel.class);
    
    private static final long serialVersionUID = 9005183479568499841L;
    //The long message, shown below the title and above the detailed text
    private JTextArea longMessage;
    //The panel that contains the long message, placed into the NORTH
    private JPanel longMessagePanel;
    
    //The RKLicenseDetailsMessage used to set other information into this panel
    private RKLicenseDetailsMessage detailsMessage;
    //Text area that scrolls and shows the detailed message
    private RKLicenseDetailsText detailsText;
    //Button that may be used to update the license
    private JButton installButton;
    
    // The CENTER panel in this panel.
    private JPanel centerPanel;
    
    //License Utils to use in the KeyInstallPanel
    private LicenseUtils utils;
    
    //True if a new key was installed while this dialog is/was up
    private boolean install = false;
    //If the install button should be shown
    private boolean showInstall;
    
    /**
     * Creates a new ErrorPanel with the specified details and
     * response. If no response is given, then no response
     * information will be displayed.
     * 
     * @param utils The LicenseUtils to use.
     * @param message The RKLicenseDetailsMessage used to display information.
     * @param showInstall True if the Install New Key button should
     *   be shown, false to hide it.
     */
    public ErrorPanel(LicenseUtils utils, RKLicenseDetailsMessage message, boolean showInstall) {
        this.showInstall = showInstall;
        detailsMessage = message;
        this.utils = utils;
        
        getContentPanel().setLayout(new BorderLayout());
        // The content panel itself is the center panel, so the long message (NORTH) and the
        // details (CENTER) share one BorderLayout.
        centerPanel = getContentPanel();
        
        // Create the panel
        createLongMessage();
        
        detailsText = new RKLicenseDetailsText();
        if (!UIUtils.rossCommonLookAndFeel()) {
            detailsText.setBorder(BorderFactory.createCompoundBorder(NON_RCLNF_BORDER, detailsText.getBorder()));
        }

        // Add the install key button
        installButton = new JButton(RKConsts.messagesBundle.getString("dialog.button.updatelicense"));
        if (showInstall) {
            addButton(installButton);
            addInstallButtonActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    doUpdateKey();
                }
            });
        }

        centerPanel.add(detailsText, BorderLayout.CENTER);

        detailsText.setDetailsMessage(message);
        // Must run after createLongMessage and the layout setup, because setLongMessage uses
        // longMessagePanel and centerPanel. message must be non-null; a null response leaves the
        // title and long message unset.
        setResponse(message.getResponse());
    }
    
    /**
     * Sets the response and updates the title with its type and message
     * and the bottom message with its long message.
     * 
     * @param response The response to use.
     */
    protected void setResponse(RKResponse response) {
        if (response != null) {
            // OK, warning and error responses get the matching title colours; any other type
            // falls back to neutral.
            int titleType = TITLE_TYPE_NEUTRAL;
            //Map the response type to the matching title type
            switch (response.getResponseType()) {
                case RKResponse.TYPE_OK:
                    titleType = TITLE_TYPE_OK;
                    break;
                case RKResponse.TYPE_WARN:
                    titleType = TITLE_TYPE_WARNING;
                    break;
                case RKResponse.TYPE_ERROR:
                    titleType = TITLE_TYPE_ERROR;
                    break;
                default:
                    break;
            }
            //Set the title
            setTitleInfo(response.getCombinedMessage(), titleType);
            
            //Set the long message
            setLongMessage(response.getLongMessage());
        }
    }
    
    /**
     * Adds the ActionListener to be fired when the Install New Key button
     * is clicked.
     * 
     * @param listener The ActionListener to add.
     */
    public void addInstallButtonActionListener(ActionListener listener) {
        installButton.addActionListener(listener);
    }
    
    /**
     * Removes the specified ActionListener from the Install New Key button
     * if it is still there.
     * 
     * @param listener The ActionListener to remove.
     */
    public void removeInstallButtonActionListener(ActionListener listener) {
        installButton.removeActionListener(listener);
    }
    
    /**
     * Initializes the long message and the panel that holds it.
     */
    private void createLongMessage() {
        longMessage = new JTextArea();
        longMessage.setBorder(null);
        longMessage.setOpaque(false);
        longMessage.setEditable(false);
        longMessage.setLineWrap(true);
        longMessage.setWrapStyleWord(true);
        longMessage.setForeground(getForeground());
        //Make a somewhat bold font
        Font startFont = new Font(getFont().getName(), Font.BOLD, getFont().getSize() + 1);
        longMessage.setFont(startFont);

        longMessagePanel = new JPanel(new BorderLayout());
        // The 5-pixel empty border is used only when formatBottomJPanel returns false.
        if (!UIUtils.formatBottomJPanel(longMessagePanel)) {
            longMessagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
        longMessagePanel.add(longMessage, BorderLayout.CENTER);
    }
    
    /**
     * Sets the long message to the specified text and adds the text
     * panel to the NORTH of the center panel, or removes it
     * if text is null, blank, or empty.
     * 
     * @param text The text to set into the long message.
     */
    public void setLongMessage(String text) {
        longMessage.setText(text);
        // Whitespace-only text counts as empty, though the text area still receives it. Adding the
        // panel again is harmless, because a container removes a child before re-adding it.
        if ((text != null) && (text.trim().length() > 0)) {
            centerPanel.add(longMessagePanel, BorderLayout.NORTH);
        } else {
            centerPanel.remove(longMessagePanel);
        }
    }
    
    /**
     * Displays the KeyInstallPanel dialog to allow the user to install a new license key.
     * If a new license key was installed and the License Data Manager holds a
     * LicenseData object for the current detailsMessage, updates the response from
     * that object. Finally, updates this panel's details text with the newly
     * created RKLicenseDetailsMessage.
     */
    public void doUpdateKey() {
        try {
            KeyInstallPanel kip = new KeyInstallPanel(utils
                    ,detailsMessage.getLicenseDescriptor().getFullFeatureID());
            // Blocks until the modal install dialog closes. Overwritten on every click, so the
            // value reflects the last install attempt only.
            install = kip.performActionInDialog(this);
            
            if (install) {
                //Now revalidate
                RKResponse response = detailsMessage.getResponse();
                LicenseData data = utils.getLicenseDataManager()
                        .getLicenseData(detailsMessage.getLicenseDescriptor());
                if (data != null) {
                    response = utils.getLicenseDataManager().validate(data, true);
                    //Set the updated response
                    setResponse(response);
                }
                //Set up the new details message
                detailsMessage = new RKLicenseDetailsMessage(detailsMessage
                        .getLicenseDescriptor(), data, response);
                detailsText.setDetailsMessage(detailsMessage);
            }
        }
        catch (Exception e) {
            // Any failure, including from the install dialog, is logged and shown to the user.
            // install keeps its earlier value if the failure came before the assignment.
            cat.error("Unable to update license details after new key was installed", e);

            showMessage(RKResponse.TYPE_ERROR, 
                    RKConsts.getMessage("dialog.errorpanel.noloadkey.title"),
                    RKConsts.getFormattedMessage("dialog.errorpanel.noloadkey.text",
                            new Object[] {e.getLocalizedMessage()}));
        }
    }
    
    /**
     * Performs the action "behind" this license panel.
     * The panel will be displayed in a modal dialog, attached to the
     * owner Window.<p>
     * This method should set up the dialog using <code>getModalDialog</code> and
     * display it.
     * 
     * @param dialogOwner The owning Window of the new dialog.
     *
     * @return true if the action succeeded, false if the user
     *      canceled the operation.
     * 
     * @see com.tallarix.keys.core.ui.DialogableTitledPanel#performActionInDialog(java.awt.Component)
     */
    @Override
    public boolean performActionInDialog(Component dialogOwner) {
        if (showInstall) {
            addCloseButton(CLOSE_TYPE_CLOSE);
        } else {
            addCloseButton(CLOSE_TYPE_OK);
        }
        JDialog dialog = getModalDialog(dialogOwner);
        // Blocks until the Close button disposes the dialog. install is false unless an install
        // attempt succeeded while the dialog was open.
        dialog.setVisible(true);
        
        return install;
    }
}
