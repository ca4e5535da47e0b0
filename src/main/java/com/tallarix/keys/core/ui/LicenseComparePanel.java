package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A panel which allows the user to compare a current Product License with a new 
 * proposed Product License.
 */
public class LicenseComparePanel extends DialogableTitledPanel
{
    public static final int DIALOG_WIDTH = 720;
    public static final int DIALOG_HEIGHT = 430;
    
    private static final long serialVersionUID = 2042740877223565921L;
    
    private JTextArea longMessage;
    private JPanel longMessagePanel;
    private JButton yesButton;
    
    /**
     * This stays false unless Yes is pressed. Pressing No resets it to false.
     */
    private boolean replace = false;

    /**
     * Maps a response type to the title type used by the title panels.
     */
    private int getTitleType(RKResponse resp)
    {
        // This uses the same mapping as LongMessagePane: a warning response gives the warning
        // title, an error response the error title, and anything else the neutral title.
        if (resp.getResponseType() == RKResponse.TYPE_WARN)
            return TITLE_TYPE_WARNING;
        else if (resp.getResponseType() == RKResponse.TYPE_ERROR)
            return TITLE_TYPE_ERROR;
        
        return TITLE_TYPE_NEUTRAL;
    }
    
    /**
     * Create a LicenseComparePanel to compare the supplied Product Licenses, using
     * the supplied <code>LicenseDescriptor</code> as additional information.
     * 
     * @param descriptor A LicenseDescriptor object providing additional information 
     * e.g. product and feature names
     * @param licenseData The current Product License (for the same product as the new one), may be null
     * @param key The new Product License which is being compared
     */
    public LicenseComparePanel(LicenseDescriptor descriptor, LicenseData licenseData, KeyData key)
    {
        super(DIALOG_WIDTH, DIALOG_HEIGHT);
       
        setTitleInfo(RKConsts.getMessage("dialog.licensecompare.title"), TITLE_TYPE_WARNING);

        getContentPanel().setLayout(new BorderLayout());
        
        createLongMessage();
        
        getContentPanel().add(longMessagePanel, BorderLayout.NORTH);
        
        JPanel mainContent = new JPanel();
        // Two equal columns: the new license is on the left and the current license on the right.
        mainContent.setLayout(new GridLayout(1, 2));
           
        JPanel newLicensePanel = new JPanel(new BorderLayout());
        newLicensePanel.add(
                createTitlePanel(RKConsts.getMessage("licensecompare.newlicense"), getTitleType(key.getQuickValidation())), 
                BorderLayout.NORTH);
        
        newLicensePanel.add(new RKLicenseDetailsText(new RKLicenseDetailsMessage(descriptor, key)), BorderLayout.CENTER);
        
        JPanel currentLicensePanel = new JPanel(new BorderLayout());
        // With no current license, the title shows the default OK status, and the details are
        // built from a null licenseData.
        RKResponse resp = RKResponse.getDefaultOK();
        
        if (licenseData != null)
            resp = licenseData.validateLicense();
        
        currentLicensePanel.add(
                createTitlePanel(RKConsts.getMessage("licensecompare.currentlicense"), getTitleType(resp)), 
                BorderLayout.NORTH);
        
        currentLicensePanel.add(
                new RKLicenseDetailsText(new RKLicenseDetailsMessage(descriptor, licenseData)), 
                BorderLayout.CENTER);
        
        mainContent.add(newLicensePanel);
        mainContent.add(currentLicensePanel);
        
        getContentPanel().add(mainContent, BorderLayout.CENTER);
        
        longMessage.setText(RKConsts.getFormattedMessage(
                "licensecompare.message", 
                new Object[] {descriptor.getProductName(), descriptor.getProductFeatureName()}));
        
        yesButton = new JButton(RKConsts.getMessage("general.yes"));
        addButton(yesButton);
        // No is the close button. Both buttons set replace, so the result reflects the last one
        // pressed.
        addCloseButton(RKConsts.getMessage("general.no"));
        
        yesButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                replace = true;
            }
            
        });
        
        addCloseButtonActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                replace = false;
            }
            
        });
    }

    public void addYesButtonListener(ActionListener l)
    {
        yesButton.addActionListener(l);
    }
    
    public void removeYesButtonListener(ActionListener l)
    {
        yesButton.removeActionListener(l);
    }

    
    private void createLongMessage()
    {
        longMessage = new JTextArea();
        longMessage.setBorder(null);
        longMessage.setOpaque(false);
        longMessage.setEditable(false);
        longMessage.setLineWrap(true);
        longMessage.setWrapStyleWord(true);
        // The text area is transparent, so it takes the panel's foreground to match the
        // surrounding colours.
        longMessage.setForeground(getForeground());
        
        // The text is bold and one point larger than the panel font. For example, a 12 pt font
        // gives 13 pt.
        Font startFont = new Font(getFont().getName(), Font.BOLD, getFont().getSize() + 1);    
        longMessage.setFont(startFont);
        
        longMessagePanel = new JPanel(new BorderLayout());
        
        if (!UIUtils.formatBottomJPanel(longMessagePanel))
            longMessagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        longMessagePanel.add(longMessage, BorderLayout.CENTER);
    }

    public boolean performActionInDialog(Component dialogOwner)
    {
        // The yes button closes the dialog too
        //
        final JDialog dialog = getModalDialog(dialogOwner);
        // Each call adds another dispose listener to Yes, so this is meant to run once per panel.
        addYesButtonListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        
        dialog.setVisible(true);
        return replace;
    }
}
