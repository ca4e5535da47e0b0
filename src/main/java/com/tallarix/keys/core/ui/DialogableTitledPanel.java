package com.tallarix.keys.core.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * An extension of TitledPanel that can be used in a dialog window.
 */
public abstract class DialogableTitledPanel extends TitledPanel {
    private static final long serialVersionUID = -2025530594639325274L;
    //Default dialog sizes
    public static final int DEFAULT_DIALOG_WIDTH = 410;
    public static final int DEFAULT_DIALOG_HEIGHT = 430;
    
    //The JDialog used to wrap me
    private JDialog dialog = null;
    //The desired dialog size
    private int dialogWidth;
    private int dialogHeight;
    
    /**
     * Creates a DialogableTitledPanel extension class with the specified title text and colors.
     * This will be set to be the default size.
     * 
     * @param titleText The text of the title.
     * @param titleBackground The background of the title.
     * @param titleForeground The foreground color of the title.
     */
    public DialogableTitledPanel(String titleText, Color titleBackground, Color titleForeground) {
        this(titleText, titleBackground, titleForeground, DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);
    }
    
    /**
     * Creates a DialogableTitledPanel extension class with the specified title text and colors.
     * 
     * @param titleText The text of the title.
     * @param titleBackground The background of the title.
     * @param titleForeground The foreground color of the title.
     * @param width The desired dialog width.
     * @param height The desired dialog height.
     */
    public DialogableTitledPanel(String titleText, Color titleBackground, Color titleForeground, int width, int height) {
        // Chains to the size constructor first, so the panel is sized before the title is applied.
        this(width, height);
        setTitleInfo(titleText, titleBackground, titleForeground);
    }
    
    /**
     * Creates this class with default border and title colors and 
     * dialog height and width.
     */
    public DialogableTitledPanel() {
        this(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);
    }
    
    /**
     * Creates this class with default border and title colors and 
     * user-specified dimensions.
     * 
     * @param width The desired dialog panel width.
     * @param height The desired dialog panel height.
     */
    public DialogableTitledPanel(int width, int height) {
        super();
        dialogWidth = width;
        dialogHeight = height;
        // The panel gets the same size the dialog will later use in getModalDialog.
        setSize(dialogWidth, dialogHeight);
    }
    
    /**
     * Keeps the window title of an already built dialog in step with the panel title. Before
     * getModalDialog has run, dialog is null and only the panel changes.
     */
    @Override
    public void setTitleInfo(String text) {
        super.setTitleInfo(text);
        if (dialog != null) {
            dialog.setTitle(getTitleText());
        }
    }

    /**
     * Gets a modal dialog with this class in it, given the specified owner of the
     * dialog.
     * This also sets <code>dialog</code> to point to this JDialog instance.
     * 
     * @param parent The owner of the dialog.
     * 
     * @return The JDialog of this class and ready to be displayed.
     */
    protected JDialog getModalDialog(Component parent) {
        // Stays null when there is no parent, which gives an ownerless dialog.
        Window frame = null;
        //Create and fill the dialog
        if (parent != null) {
            frame = SwingUtilities.getWindowAncestor(parent);
        }
        // Application modal, so setVisible(true) blocks until the dialog is disposed. Each call
        // builds a new JDialog and replaces the field.
        dialog = new JDialog(frame, getTitleText(), Dialog.ModalityType.APPLICATION_MODAL);
        // Follows an always-on-top owner so the modal dialog is not hidden behind it.
        if (frame != null && frame.isAlwaysOnTop())
            dialog.setAlwaysOnTop(true);
        dialog.setLayout(new BorderLayout());
        dialog.add(this, BorderLayout.CENTER);
        // Must be sized before positioning, since both branches below use the dialog's size.
        // Example: center (800,600) with 410x430 gives location (595,385).
        dialog.setSize(dialogWidth, dialogHeight);
        
        //Help center the dialog depending on where it came from
        if (parent == null && centerPoint != null) {
            dialog.setLocation(new Point(centerPoint.x - dialog.getWidth()/2,
                    centerPoint.y - dialog.getHeight()/2));
        }
        else {
            dialog.setLocationRelativeTo(parent);
        }
            
        //Wire my Close button to dispose of the Dialog
        addCloseButtonActionListener(
            new ActionListener() {
                /**
                 * {@inheritDoc}<p>
                 * Disposes of the <code>dialog</code>.
                 */
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads the field when clicked, so it disposes whichever dialog was built
                    // last.
                    dialog.dispose();
                }
            }
        );
        
        return dialog;
    }
    
    //If a center point for the dialog is desired. If null, then the dialog
    //will be centered depending on its parent
    private Point centerPoint = null;
    
    /**
     * Performs the action "behind" this license panel.
     * This automatically places the panel in a modal dialog.
     * 
     * @return true if the action succeeded, false if the user
     *      canceled the operation.
     * 
     * @see #getModalDialog(Component)
     * @see #performActionInDialog(Component)
     */
    public boolean performActionInDialog() {
        // The cast selects the Component overload; a bare null would be ambiguous with the Point
        // overload.
        return performActionInDialog((Component)null);
    }
    
    /**
     * Sets the center point of the dialog, as it would be displayed.
     * This point should be the center of the parent Window.
     * If null, then the dialog will be centered depending on the parent.
     * 
     * @param centerPoint The point to center the dialog on.
     */
    public void setCenterPoint(Point centerPoint) {
        // Kept for later calls, so the no-argument performActionInDialog reuses the last point
        // set.
        this.centerPoint = centerPoint;
    }
    
    /**
     * Performs the action "behind" this license panel.
     * This automatically places the panel in a modal dialog,
     * depending on the specified point.<p>
     * The newly displayed dialog will be centered on this point.
     * 
     * @param centerPoint The point to center the dialog on.
     * 
     * @return true if the action succeeded, false if the user
     *      canceled the operation.
     */
    public boolean performActionInDialog(Point centerPoint) {
        // A null point clears any earlier one. Without a parent, setLocationRelativeTo(null) then
        // centers the dialog on the screen.
        setCenterPoint(centerPoint);
        return performActionInDialog((Component)null);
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
     * @see TitledPanel#addCloseButton(int)
     * @see #getModalDialog(Component)
     */
    public abstract boolean performActionInDialog(Component dialogOwner);
}
