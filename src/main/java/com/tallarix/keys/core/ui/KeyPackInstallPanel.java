package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyPack;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.ui.table.ComponentTableRenderer;
import com.tallarix.keys.core.ui.table.JTableButtonMouseListener;
import com.tallarix.keys.core.ui.table.KeyPackInstallTableModel;
import com.tallarix.keys.core.util.RKUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A panel which presents information about one or more Keys for installation,
 * allowing the user to browse for a Key Pack and then to install the keys.
 */
public class KeyPackInstallPanel extends DialogableTitledPanel
{
    public static final int DIALOG_WIDTH = 700;
    public static final int DIALOG_HEIGHT = 360;
    
    /**
     * Provides access to the File Chooser to browse for Key Pack files
     */
    public static JFileChooser getFileChooser()
    {
        // The chooser is created on first use and shared by every panel, so a directory set by one
        // panel carries over to the next Browse.
        if (chooser == null)
            initFileChooser();
        
        return chooser;
    }
    
    private static JFileChooser initFileChooser()
    {
        FileFilter filter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                // Directories are accepted so the user can navigate into them. The extension test
                // ignores case, so "a.KeyPack" and "a.keypack" both match.
                return pathname.isDirectory() || pathname.getName().toUpperCase().endsWith(".KEYPACK");
            }

            @Override
            public String getDescription()
            {
                return RKConsts.messagesBundle.getString("filechooser.filter.keypack");
            }            
        };
                
        chooser = new JFileChooser();
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        
        return chooser;
    }
    
    //
    // The File Chooser
    //
    private static JFileChooser chooser;
    
    private static Logger cat = LoggerFactory.getLogger(KeyPackInstallPanel.class);
 
    private static final long serialVersionUID = 2719637022112831894L;
    
    private JLabel dispHardwareID;
    private JButton installButton;
    private JTextField fileLocation;
    
    private LicenseUtils utils;
    private JTable packTable;
    private KeyPackInstallTableModel tableModel;
    
    private boolean install;

    private InstallButtonActionListener installButtonListener = new InstallButtonActionListener();
        
    /**
     * Constructor which opens the given Key Pack file and shows its name.
     * 
     * @param utils The LicenseUtils which will provide functionality for the panel
     * @param keypackFile The Keypack file
     * 
     * @throws RKException If no hardware identifiers can be generated
     * @throws IOException If the file cannot be read
     */
    public KeyPackInstallPanel(LicenseUtils utils, IRFile keypackFile) throws RKException, IOException
    {
        this(utils);
        
        InputStream is = keypackFile.openRead();
        KeyPack theKeyPack = readKeyPack(is);
        
        fileLocation.setText(keypackFile.getName());
        setKeyPack(theKeyPack);
    }

    /**
     * Constructor which opens the given Key Pack file and shows its location.
     * 
     * @param utils The LicenseUtils which will provide functionality for the panel
     * @param keypackFile The Keypack file
     * 
     * @throws RKException If no hardware identifiers can be generated
     * @throws FileNotFoundException If the file does not exist
     * @throws IOException If the file cannot be read
     */
    public KeyPackInstallPanel(LicenseUtils utils, File keypackFile) throws RKException, FileNotFoundException, IOException
    {
        // Pointing the shared chooser at the file's folder makes a later Browse start there.
        this(utils);
        
        InputStream is = new FileInputStream(keypackFile);
        KeyPack theKeyPack = readKeyPack(is);
        
        getFileChooser().setCurrentDirectory(keypackFile.getParentFile());
        
        fileLocation.setText(keypackFile.getAbsolutePath());
        setKeyPack(theKeyPack);
    }
    
    /**
     * Constructor which shows the keys from the given KeyPack.
     * 
     * @param utils The LicenseUtils which will provide functionality for the panel
     * @param keyPack the KeyPack to show
     * 
     * @throws RKException If no hardware identifiers can be generated
     */
    public KeyPackInstallPanel(LicenseUtils utils, KeyPack keyPack) throws RKException
    {
        this(utils);
        
        setKeyPack(keyPack);
    }

    /**
     * Constructor which prompts the user for the file to install from.
     * 
     * @param utils The LicenseUtils which will provide functionality for the panel
     * 
     * @throws RKException If no hardware identifiers can be generated
     */
    public KeyPackInstallPanel(LicenseUtils utils) throws RKException
    {
        // The size is fixed here for the dialog and is applied again in init().
        super(DIALOG_WIDTH, DIALOG_HEIGHT);
        this.utils = utils;
        
        init();
    }

    private void init() throws RKException
    {
        // This stays false until an install succeeds. performActionInDialog returns it once the
        // modal dialog closes.
        install = false;
        
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
       
        setTitleInfo(RKConsts.messagesBundle.getString("dialog.installkeypack.title"), TITLE_TYPE_NEUTRAL);
        
        getContentPanel().setLayout(new BorderLayout());
        
        JPanel pane = new JPanel();
       
        pane.setLayout(new GridBagLayout());
 
        // Add the various fields
        //
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.weighty = 0.0;
                
        dispHardwareID = new JLabel();
        JPanel reqCodePanel = new JPanel(new BorderLayout());
        
        reqCodePanel.add(dispHardwareID, BorderLayout.CENTER);
        JButton copyButton = new JButton(RKConsts.getMessage("general.copyclip"));
        copyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The text copied is the label's current text, which is the first hardware ID set
                // at the end of init().
                RKUtils.copyStringToClipboard(dispHardwareID.getText());
            }
            
        });
        reqCodePanel.add(copyButton, BorderLayout.EAST);
        
        addToGrid(pane, RKConsts.messagesBundle.getString("licensedetails.hardwareid").trim(), reqCodePanel, c);
        
        JPanel browser = new JPanel();
        browser.setOpaque(false);
        browser.setForeground(pane.getForeground());
        browser.setLayout(new BorderLayout());
        
        fileLocation = new JTextField();
        fileLocation.setEditable(false);
        
        browser.add(fileLocation, BorderLayout.CENTER);
        
        JButton browseButton = new JButton(RKConsts.messagesBundle.getString("general.browse"));
        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doChooseFile();
            }
            
        });
        
        browser.add(browseButton, BorderLayout.EAST);
        
        addToGrid(pane, RKConsts.messagesBundle.getString("licensedetails.keypack").trim(), browser, c);
        
        // If the look-and-feel helper does not format the panel, a plain border is applied
        // instead.
        if (!UIUtils.formatInsetJPanel(pane))
            pane.setBorder(NON_RCLNF_BORDER); 
        
        getContentPanel().add(pane, BorderLayout.NORTH);
        
        // The license table
        //
        createTable();
        
        JScrollPane scrollPane = new JScrollPane(packTable);
        // The table fills the scroll area even when the pack has only a few rows.
        packTable.setFillsViewportHeight(true);
    
        if (!UIUtils.formatInsetJPanel(scrollPane))
            scrollPane.setBorder(NON_RCLNF_BORDER);
        
        getContentPanel().add(scrollPane, BorderLayout.CENTER);
        // Column widths are measured from the table's font, so the table must already exist. They
        // are measured again each time a pack is set.
        setColumnWidths();
        
        installButton = new JButton(RKConsts.messagesBundle.getString("general.install"));
        // The shared listener gets its dialog only in performActionInDialog. That method must run
        // before Install can be pressed.
        addInstallButtonListener(installButtonListener);
        addButton(installButton);
        
        // Hardware ID information
        //
        HardwareID hardwareIDs[] = null;
        
        // If generating IDs the first way throws, it is retried with the flag set to true. An
        // RKException from the retry propagates out of the constructor.
        try
        {
            hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(false);
        }
        catch (RKException e)
        {
            hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(true);
        }
        
        // A null or empty result aborts construction, so a built panel always shows an ID.
        if (hardwareIDs == null || hardwareIDs.length == 0)
            throw new RKException(RKConsts.getMessage("rkexception.nohardwareidentifiers"));

        // Just use the first one of course...
        //
        dispHardwareID.setText(hardwareIDs[0].getIDString());
               
    }
    
    public void addInstallButtonListener(ActionListener l)
    {
        installButton.addActionListener(l);
    }
    
    public void removeInstallButtonListener(ActionListener l)
    {
        installButton.removeActionListener(l);
    }
    
    public boolean performActionInDialog(Component dialogOwner)
    {
        addCloseButton(CLOSE_TYPE_CANCEL);  // Add the close button
        
        JDialog dialog = getModalDialog(dialogOwner);
        installButtonListener.setDialog(dialog);
        
        // The dialog is modal, so this call blocks until the dialog is disposed. The return value
        // then reflects the last install attempt.
        dialog.setVisible(true);
                
        return install;
    }
      
    private void createTable()
    {
        JTable table = new JTable ();
        table.setDefaultRenderer(
                JButton.class, new ComponentTableRenderer(table.getDefaultRenderer(JButton.class)));
        // A renderer only paints the cell buttons. This mouse listener is what makes clicks on
        // them reach the buttons.
        table.addMouseListener(new JTableButtonMouseListener(table));
        
        KeyPackInstallTableModel theTableModel = new KeyPackInstallTableModel(utils);
        // The owner is set before the model is attached to the table.
        theTableModel.setOwner(table);
        
        table.setModel(theTableModel);
        
        tableModel = theTableModel;
        packTable = table;
    }
    
    private void setColumnWidths()
    {
        // Auto-resize is turned off while widths are pinned so the table does not redistribute
        // space after each change.
        packTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        Enumeration<TableColumn> enumeration = packTable.getColumnModel().getColumns();
        
        while (enumeration.hasMoreElements())
        {
            TableColumn col = enumeration.nextElement();

            // A fixed-size column gets its measured data width plus 10 px padding, used as its
            // preferred, minimum and maximum width. For example, 80 px of data gives 90 px.
            if (tableModel.isColumnDataFixedSize(col.getModelIndex()))
            {
                col.setPreferredWidth(tableModel.getColumnDataSize(
                        col.getModelIndex(), packTable.getFontMetrics(packTable.getFont())) + 10);
                col.setMaxWidth(col.getPreferredWidth());
                col.setMinWidth(col.getPreferredWidth());
            }
        }
        
        // Because fixed columns now have equal minimum and maximum widths, only the other columns
        // absorb resizing.
        packTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
    
    /**
     * set the Key Pack to be used by this install panel
     */
    public void setKeyPack(KeyPack pack)
    {
        ((KeyPackInstallTableModel)packTable.getModel()).setKeyPack(pack);
        // A new pack can change the measured data widths, so the fixed columns are recalculated.
        setColumnWidths();
    }
    
    /**
     * get the current Key Pack assigned to this install panel
     */
    public KeyPack getKeyPack()
    {
        return ((KeyPackInstallTableModel)packTable.getModel()).getKeyPack();
    }
    
    private class InstallButtonActionListener implements ActionListener
    {
        private JDialog dialog;
       
        public void setDialog(JDialog dialog)
        {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // A successful install closes the dialog. On failure the dialog stays open and the
            // close button is relabelled so the user can retry or leave.
            install = doInstall();
            if (install)
                dialog.dispose();
            else
                getCloseButton().setText(RKConsts.getMessage("general.close"));

        }        
    }
    
    /**
     * Install the keys in the Key Pack.
     * 
     * @return <code>true</code> if the keys were installed, otherwise <code>false</code>
     */
    public boolean doInstall()
    {
        KeyPack installPack = tableModel.getKeyPack();

        // An empty pack never reaches installKeys. A warning is shown and false is returned.
        if (installPack.getKeyCount() > 0)
        {
            RKResponse response = utils.getLicenseDataManager().installKeys(installPack);
            
            // The response's own message is shown if the install failed or if it carries a
            // non-blank long message. Only a clean success gets the generic message.
            if (!response.booleanValue() ||
                    (response.getLongMessage() != null && response.getLongMessage().trim().length() > 0))
                showMessage(response.getResponseType(), response.getCombinedMessage(), response.getLongMessage());
            else
                showMessage(
                        RKResponse.TYPE_OK, 
                        RKConsts.getMessage("dialog.installkeypack.installmessage.title"), 
                        RKConsts.getMessage("dialog.installkeypack.installmessage.text"));
            
            // Any exception is logged whether or not the install reported success.
            if (response.getException() != null)
                cat.error("Exception(s) thrown while installing key pack.", response.getException());

            return response.booleanValue();
        }
        else
        {
            showMessage(
                    RKResponse.TYPE_WARN, 
                    RKConsts.getMessage("dialog.installkeypack.nokeys.title"), 
                    RKConsts.getMessage("dialog.installkeypack.nokeys.text"));
        }
        
        return false; 
    }
    
    /**
     * Reads a key pack from the stream and closes the stream, also when the pack is refused.
     */
    private static KeyPack readKeyPack(InputStream is) throws RKException, IOException
    {
        try
        {
            return new KeyPack(is);
        }
        finally
        {
            is.close();
        }
    }
    
    protected void doChooseFile()
    {
        // The chooser is initialised lazily here in the same way as in getFileChooser().
        if (chooser == null)
            initFileChooser();
        
        int returnValue = chooser.showOpenDialog(this);
        
        // Cancelling, or selecting nothing, leaves the current pack and location unchanged.
        if (returnValue == JFileChooser.CANCEL_OPTION || chooser.getSelectedFile() == null)
            return;
     
        try
        {
            File theFile = chooser.getSelectedFile();
            
            // A missing, directory or unreadable selection is ignored without any message.
            if (!theFile.exists() || theFile.isDirectory() || !theFile.canRead())
                return;
 
            InputStream is = new FileInputStream(theFile);
            // The pack is parsed before setKeyPack. If parsing fails, the table keeps the previous
            // pack.
            KeyPack theKeyPack = readKeyPack(is);
            
            // An empty pack still replaces the previous one and is shown before the warning
            // appears.
            setKeyPack(theKeyPack);
            fileLocation.setText(theFile.getAbsolutePath());

            if (theKeyPack.getKeyCount() == 0)
                showMessage(
                        RKResponse.TYPE_WARN, 
                        RKConsts.getMessage("dialog.installkeypack.emptypack.title"), 
                        RKConsts.getMessage("dialog.installkeypack.emptypack.text"));
        }
        catch (IOException e)
        {
            // A read failure and an invalid pack format get separate error messages.
            showMessage(
                    RKResponse.TYPE_ERROR, 
                    RKConsts.getMessage("dialog.installkeypack.fileaccess.title"), 
                    RKConsts.getMessage("dialog.installkeypack.fileaccess.text"));
        }
        catch(RKException e)
        {
            showMessage(
                    RKResponse.TYPE_ERROR, 
                    RKConsts.getMessage("dialog.installkeypack.invalidpack.title"), 
                    RKConsts.getMessage("dialog.installkeypack.invalidpack.text"));
            
        }
    }
}
