package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.model.RKResponse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel to present a message which is too long to fit into a short message dialog.
 */
public class LongMessagePane extends DialogableTitledPanel
{
    /**
     * Show a message popup for a long message. Message will either be wrapped in a 
     * larger scrollable popup panel or a standard <code>JOptionPane</code> depending
     * on how long the message is.
     * 
     * @param parent The popup owner
     * @param message The message itself
     * @param title The message title
     * @param responseType The response type for the message.
     */
    public static void showMessageDialog(Component parent, String message, String title, int responseType)
    {
        // Messages longer than 140 characters get the scrollable pane. A 141-character message
        // uses the pane, while 140 characters or a null message use JOptionPane.
        if (message != null && message.length() > 140)
        {
            LongMessagePane lmp = new LongMessagePane(message, title, responseType);
            lmp.performActionInDialog(parent);
        }
        else
        {
            // A warning response becomes a warning and an error response an error. Anything else
            // is shown as information, matching the title types chosen in the constructor.
            switch (responseType)
            {
            
                case RKResponse.TYPE_WARN:
                    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
                break;
                
                case RKResponse.TYPE_ERROR:
                    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                break;
                
                default:
                    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
                break;
            }
        }
    }
    
    private static final long serialVersionUID = 929924402192869344L;
    
    public static final int DIALOG_WIDTH = 440;
    public static final int DIALOG_HEIGHT = 325;
    
    /**
     * Constructor which sets the long message and title, and prepares the 
     * panel to be used in a dialog
     * 
     * @param message The long message
     * @param title The message title
     * @param responseType The response type for the message.  If this is anything other than 
     * a warning or an error, the message is shown as information.
     */
    public LongMessagePane(String message, String title, int responseType)
    {
        super(DIALOG_WIDTH, DIALOG_HEIGHT);
        
        switch (responseType)
        {        
            case RKResponse.TYPE_WARN:
                setTitleInfo(title, TITLE_TYPE_WARNING);
            break;
            
            case RKResponse.TYPE_ERROR:
                setTitleInfo(title, TITLE_TYPE_ERROR);
            break;
            
            default:
                setTitleInfo(title, TITLE_TYPE_NEUTRAL);
            break;
        }
        
        getContentPanel().setLayout(new BorderLayout());
        
        JTextArea messageArea = new JTextArea();
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        messageArea.setMargin(new Insets(2, 2, 2, 2));
        JScrollPane jsp = new JScrollPane(messageArea);
        UIUtils.formatInsetJPanel(jsp);
        getContentPanel().add(jsp, BorderLayout.CENTER);
        
        messageArea.setText(message);
        // Moving the caret to the start keeps the scroll pane at the top of the message instead of
        // wherever setText left it.
        messageArea.setCaretPosition(0);
   
        addCloseButton(RKConsts.getMessage("general.ok"));
    }

    public boolean performActionInDialog(Component dialogOwner)
    {
        JDialog dialog = getModalDialog(dialogOwner);

        dialog.setVisible(true);
        // The modal call returns only after the dialog closes. It is then disposed, and the method
        // always returns false because the pane only informs.
        dialog.dispose();
        
        return false;
    }
}
