package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.model.RKResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * An enhanced panel that is made up of several parts. The main panel contains
 * titles, a panel for buttons, and the actual content panel. This allows other
 * panels to simply add their components to the content panel of this panel.
 */
public class TitledPanel extends JPanel {

    private static final long serialVersionUID = -1412209507754064979L;

    /** Error background color (dark red). */
    public static final Color ERROR_BACKGROUND = new Color(186, 37, 37);
    /** Error foreground color (white). */
    public static final Color ERROR_FOREGROUND = Color.WHITE;
    /** Warning background color (yellow). */
    public static final Color WARNING_BACKGROUND = new Color(255, 255, 0); //yellow
    /** Warning foreground color (black). */
    public static final Color WARNING_FOREGROUND = Color.BLACK;
    /** Ok background color (dark green). */
    public static final Color OK_BACKGROUND = new Color(29, 184, 33);
    /** Ok foreground color (white). */
    public static final Color OK_FOREGROUND = Color.WHITE;
    /** Black background color (black). */
    public static final Color BLACK_BACKGROUND = Color.BLACK;
    /** Black foreground color (white). */
    public static final Color BLACK_FOREGROUND = Color.WHITE;

    /**
     * Border used when usingSwing's LookAndFeel. This will be
     * not be used if Keys is using the RossCommonLookAndFeel.
     */
    public static final Border NON_RCLNF_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    /** Constant used to close a titled panel. */
    public static final int CLOSE_TYPE_CLOSE = 0;
    /** Constant used to cancel a titled panel. */
    public static final int CLOSE_TYPE_CANCEL = 1;
    /** Constant used to allow panel to be okayed. */
    public static final int CLOSE_TYPE_OK = 2;

    /** Title type using the LookAndFeel colors. */
    public static final int TITLE_TYPE_NEUTRAL = 0;
    /** Title type using the ok colors. */
    public static final int TITLE_TYPE_OK = 1;
    /** Title type using the error colors. */
    public static final int TITLE_TYPE_ERROR = 2;
    /** Title type using the warning colors. */
    public static final int TITLE_TYPE_WARNING = 3;
    /** Title type using the black colors. */
    public static final int TITLE_TYPE_BLACK = 4;

    private JButton closeButton;
    private JLabel titleText;
    private JPanel titlePanel;
    private JPanel contentPanel;
    private JPanel buttonPanel = null;
    private JButton defaultButton;

    // A focus listener that grabs the focus for the "defaultButton" button
    // when the content of this TitledPanel takes the focus.
    private FocusListener focusListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            // defaultButton is non-null whenever this listener is registered, because
            // setDefaultButton only adds it for a non-null button. It is registered on this panel
            // itself, not on the content panel.
            defaultButton.grabFocus();
        }
    };

    /**
     * Creates a new panel with a LookAndFeel appropriate title.
     */
    public TitledPanel() {
        // Content goes in CENTER; the title panel is put at NORTH and the button panel at SOUTH
        // only when they are needed.
        super(new BorderLayout());

        // If the RossCommonLookAndFeel is not being used, the "format*" calls
        // leave the component as it is, so a plain border is set here instead.

        if (! UIUtils.formatBottomJPanel(this)) {
            // The format call returns false when the RossCommonLookAndFeel is not in use, and only
            // then is the plain 5-pixel border set.
            setBorder(NON_RCLNF_BORDER);
        }

        contentPanel = new JPanel();
        contentPanel.setBackground(getBackground());
        contentPanel.setForeground(getForeground());
        contentPanel.setOpaque(false);
        super.add(contentPanel, BorderLayout.CENTER);

        // The title panel is built here but is not shown until setTitleInfo is given non-empty
        // text.
        createMainTitlePanel();
    }

    /**
     * Creates a new panel with the specified colors for a title.
     *
     * @param titleText        text for title
     * @param titleBackground  background color of title
     * @param titleForeground  foreground color of title
     */
    public TitledPanel(String titleText, Color titleBackground, Color titleForeground) {
        // this() must run first so that titleText and titlePanel exist before setTitleInfo uses
        // them.
        this();
        setTitleInfo(titleText, titleBackground, titleForeground);
    }

    /**
     * Add this component with a label to the given grid panel, filling
     * horizontally.
     *
     * @param panel panel
     * @param title title 
     * @param component component
     * @param c gridbagconstaints 
     */
    protected void addToGrid(JPanel panel, String title, Component component, GridBagConstraints c) {
        addToGrid(panel, title, component, c, GridBagConstraints.HORIZONTAL);
    }

    /**
     * Add this component to the grid of this panel.
     *
     * @param panel panel
     * @param title title 
     * @param fill fill component
     * @param component component
     * @param c gridbagconstraints
     */
    protected void addToGrid(JPanel panel, String title, Component component, GridBagConstraints c, int fill) {
        // A label beside a component that grows vertically is pinned to the top of its row, so it
        // stays level with the component's first line.
        if ((fill == GridBagConstraints.VERTICAL) || (fill == GridBagConstraints.BOTH)) {
            c.weighty = 1.0;
            c.anchor = GridBagConstraints.FIRST_LINE_END;
        } else {
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.LINE_END;
        }
        // The component is wrapped in a left-aligned FlowLayout panel so that it keeps its
        // preferred size. The wrapper fills the row horizontally, so the component sits at the
        // line start.
        if (fill == GridBagConstraints.NONE) {
            JPanel tmpComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            tmpComponent.setOpaque(false);
            tmpComponent.add(component);
            component = tmpComponent;
            fill = GridBagConstraints.HORIZONTAL;
        }
        // The caller's constraints object is changed: anchor, fill, insets, gridx and weights are
        // overwritten. The caller only needs to set gridy for the first row.
        c.insets = new Insets(1, 5, 1, 5);

        c.gridx = 0;
        // Only the component column takes extra width; the label column stays at its preferred
        // width.
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(title), c);

        c.insets = new Insets(2, 2, 2, 2);

        c.gridx = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = fill;
        panel.add(component, c);

        // This moves to the next row, so repeated calls with the same constraints stack
        // label/component pairs downward.
        c.gridy++;
    }

    private void createButtonPanel() {
        buttonPanel = new JPanel();
        // There is one row with equal-width cells and a 5-pixel horizontal gap between buttons.
        buttonPanel.setLayout(new GridLayout(1, 0, 5, 0));

        // See comment in constructor on "format*" method usage.
        if (! UIUtils.formatInsetJPanel(buttonPanel)) {
            buttonPanel.setBorder(NON_RCLNF_BORDER);
        }

        // This is created lazily by addButton, so a panel with no buttons has no SOUTH area.
        add(buttonPanel, BorderLayout.SOUTH);
    }

    private void createMainTitlePanel() {
        titlePanel = new JPanel(new BorderLayout());
        titleText = new JLabel();
        titleText.setOpaque(true);
        titleText.setHorizontalAlignment(JLabel.CENTER);
        titleText.setVerticalAlignment(JLabel.CENTER);
        // The title is bold and 2 points larger than this panel's font, for example 12 becomes 14.
        Font titleFont = new Font(getFont().getName(), Font.BOLD, getFont().getSize() + 2);
        titleText.setFont(titleFont);
        titlePanel.add(titleText, BorderLayout.CENTER);

        // See comment in constructor on "format*" method usage.
        if (! UIUtils.formatInsetJPanel(titleText)) {
            titleText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), NON_RCLNF_BORDER));
            titlePanel.setBorder(NON_RCLNF_BORDER);
        }
    }

    protected JPanel createTitlePanel(String text) {
        return createTitlePanel(text, TITLE_TYPE_NEUTRAL);
    }

    /**
     * Creates a new title panel whose colors depend on the given title type.
     *
     * @param text   text for title
     * @param titleType  the type of title
     * @return title panel
     */
    protected JPanel createTitlePanel(String text, int titleType) {
        Color bgColor = null;
        Color fgColor = null;
        
        switch(titleType) {
            case TITLE_TYPE_OK:
                bgColor = OK_BACKGROUND;
                fgColor = OK_FOREGROUND;
                break;
            case TITLE_TYPE_ERROR:
                bgColor = ERROR_BACKGROUND;
                fgColor = ERROR_FOREGROUND;
                break;
            case TITLE_TYPE_WARNING:
                bgColor = WARNING_BACKGROUND;
                fgColor = WARNING_FOREGROUND;
                break;
            case TITLE_TYPE_BLACK:
                bgColor = BLACK_BACKGROUND;
                fgColor = BLACK_FOREGROUND;
                break;
            // Unknown types are treated as neutral. Under the RossCommonLookAndFeel both colors
            // stay null, so the label keeps its look-and-feel colors.
            default:
                // use the lnf colors only if not using ross common lnf
                if (! UIUtils.rossCommonLookAndFeel()) {
                    // UIManager may hold no value for these keys. Then a null is passed on and no
                    // color is applied.
                    bgColor = (Color)UIManager.get("InternalFrame.activeTitleBackground");
                    fgColor = (Color)UIManager.get("InternalFrame.activeTitleForeground");
                }
                break;
        }
        
        return createTitlePanel(text, bgColor, fgColor);
    }

    /**
     * Creates a new title panel with the given colors. The colors are only
     * applied if both are non-null.
     *
     * @param text   text for title
     * @param bgColor background color of title
     * @param fgColor foreground color of title
     * @return title panel
     */
    protected JPanel createTitlePanel(String text, Color bgColor, Color fgColor) {
        // This builds a new, separate panel on every call. It is not attached to this panel; the
        // caller places it.
        JPanel titlePanel = new JPanel(new BorderLayout());
        JLabel titleText = new JLabel();
        titleText.setOpaque(true);
        titleText.setHorizontalAlignment(JLabel.CENTER);
        titleText.setVerticalAlignment(JLabel.CENTER);
        Font titleFont = new Font(getFont().getName(), Font.BOLD, getFont().getSize() + 2);
        titleText.setFont(titleFont);
        titlePanel.add(titleText, BorderLayout.CENTER);
        
        // See comment in constructor on "format*" method usage.
        if (! UIUtils.formatInsetJPanel(titleText)) {
            titleText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), NON_RCLNF_BORDER));
            titlePanel.setBorder(NON_RCLNF_BORDER);
        }

        titleText.setText(text);
        // Colors are applied only when both are given, so a single null leaves both as the look
        // and feel set them.
        if ((bgColor != null) && (fgColor != null)) {
            titleText.setBackground(bgColor);
            titleText.setForeground(fgColor);
        }
        
        return titlePanel;
    }

    /**
     * Sets the text to be displayed in this border also. If the text is null
     * or is of length 0, then this titled border should be removed.
     *
     * @param text title text
     */
    public void setTitleInfo(String text) {        
        // Empty or null text hides the title but keeps the label's previous text, so getTitleText
        // still returns it.
        if ((text != null) && (text.length() > 0)) {
            titleText.setText(text);
            // Adding a component already in this container first removes it, so repeated calls do
            // not stack duplicates at NORTH.
            super.add(titlePanel, BorderLayout.NORTH);
        } else {
            remove(titlePanel);
        }
    }

    /**
     * Sets the text to be displayed in this border also. If the text is null
     * or is of length 0, then this titled border should be removed.
     *
     * @param text       text for title
     * @param titleType  title type  
     */
    public void setTitleInfo(String text, int titleType) {
        Color bgColor = null;
        Color fgColor = null;
        switch (titleType) {
            case TITLE_TYPE_NEUTRAL:
                // Here the one-argument form is used, so colors from an earlier call stay on the
                // label.
                if (UIUtils.rossCommonLookAndFeel()) {
                    setTitleInfo(text);
                } else {
                    bgColor = (Color)UIManager.get("InternalFrame.activeTitleBackground");
                    fgColor = (Color)UIManager.get("InternalFrame.activeTitleForeground");
                    setTitleInfo(text, bgColor, fgColor);
                }
                break;
            case TITLE_TYPE_OK:
                bgColor = OK_BACKGROUND;
                fgColor = OK_FOREGROUND;
                setTitleInfo(text, bgColor, fgColor);
                break;
            case TITLE_TYPE_ERROR:
                bgColor = ERROR_BACKGROUND;
                fgColor = ERROR_FOREGROUND;
                setTitleInfo(text, bgColor, fgColor);
                break;
            case TITLE_TYPE_WARNING:
                bgColor = WARNING_BACKGROUND;
                fgColor = WARNING_FOREGROUND;
                setTitleInfo(text, bgColor, fgColor);
                break;
            case TITLE_TYPE_BLACK:
                bgColor = BLACK_BACKGROUND;
                fgColor = BLACK_FOREGROUND;
                setTitleInfo(text, bgColor, fgColor);
                break;
            // Unknown types only change the text and leave the current colors as they are.
            default:
                setTitleInfo(text);
                break;
        }
    }

    /**
     * Sets the text to be displayed in this border.
     *
     * @param text              text for title
     * @param titleBackground   title background
     * @param titleForeground   title foreground
     */
    public void setTitleInfo(String text, Color titleBackground, Color titleForeground) {
        setTitleInfo(text);
        // The colors are set even when the text is empty and the title is hidden. Null values are
        // passed through as given.
        titleText.setBackground(titleBackground);
        titleText.setForeground(titleForeground);
    }

    /**
     * Returns the "content panel" of this panel. This is where the children
     * of this panel should really be added.
     *
     * @return content panel
     */
    public JPanel getContentPanel() {
        return contentPanel;
    }

    /**
     * Sets a button to be used as this titledPanel's default button. The default
     * button will be given focus whenever the content panel of this panel "gains
     * focus". (it actually listens for any "focusGained" events)
     *
     * @param button  the button to become this panel's default button.
     */
    public void setDefaultButton(JButton button) {
        defaultButton = button;

        // Removing first keeps the listener registered at most once. Passing null leaves it
        // removed.
        removeFocusListener(focusListener);
        
        if (defaultButton != null) {
            defaultButton.grabFocus();
            // The panel must be focusable to receive focus at all, which it then hands on to the
            // button.
            this.setFocusable(true);
            addFocusListener(focusListener);
        }
    }

    /**
     * Returns the default button for this panel. If one hasn't been set, a null
     * is returned.
     *
     * @return default button
     */
    public JButton getDefaultButton() {
        return defaultButton;
    }

    /**
     * Add button to this panel.
     *
     * @param button button
     */
    public void addButton(JButton button) {
        if (buttonPanel == null) {
            createButtonPanel();
        }

        if (buttonPanel != null) {
            ((GridLayout)buttonPanel.getLayout()).setColumns(((GridLayout)buttonPanel.getLayout()).getColumns() + 1);
            buttonPanel.add(button);
        }
    }

    /**
     * Adds a close button with the given text to this panel. The close button
     * is set to be the default button.
     *
     * @param customText button text
     */
    public void addCloseButton(String customText) {
        // Each call creates a new button. Earlier close buttons stay in the button panel, but
        // closeButton and later listener calls refer only to the newest one.
        closeButton = new JButton(customText);
        addButton(closeButton);
        setDefaultButton(closeButton);
    }

    /**
     * Adds a close button to this panel. The close button is set to be the
     * default button.
     *
     * @param closeType could be literal close, cancel, okay button
     */
    public void addCloseButton(int closeType) {
        switch(closeType) {
            case CLOSE_TYPE_CANCEL:
                addCloseButton(RKConsts.messagesBundle.getString("general.cancel"));
                break;
            case CLOSE_TYPE_OK:
                addCloseButton(RKConsts.messagesBundle.getString("general.ok"));
                break;
            case CLOSE_TYPE_CLOSE:
                // fall through to default
            default:
                addCloseButton(RKConsts.messagesBundle.getString("general.close"));
                break;
        }
    }

    /**
     * This also sets close button to default button. This method defaults to
     * adding an internationalized close button.
     */
    public void addCloseButton() {
        addCloseButton(CLOSE_TYPE_CLOSE);
    }

    /**
     * Add close button ActionListener. The default is "CLOSE".
     *
     * @param listener listener
     */
    public void addCloseButtonActionListener(ActionListener listener) {
        // This creates a default "close" button if none exists yet, so the listener always has a
        // button to attach to.
        if (closeButton == null) {
            addCloseButton();
        }

        if (closeButton != null) {
            closeButton.addActionListener(listener);
        }
    }

    public JButton getCloseButton() {
        return closeButton;
    }

    /**
     * Removes the close button ActionListener.
     *
     * @param listener listener
     */
    public void removeCloseButtonActionListener(ActionListener listener) {
        if (closeButton != null) {
            closeButton.removeActionListener(listener);
        }
    }

    /**
     * Returns the text being shown as the title.
     *
     * @return title text.
     */
    public String getTitleText() {
        // This returns the last non-empty text given, even while the title is hidden.
        return titleText.getText();
    }

    /**
     * Displays a message dialog.
     *
     * @param severity severity message
     * @param title  title text
     * @param message long message
     */
    public void showMessage(int severity, String title, String message) {
        LongMessagePane.showMessageDialog(this, message, title, severity);
    }

    /**
     * Displays a message dialog.
     *
     * @param response RKResponse to display message for.
     */
    public void showMessage(RKResponse response) {
        // A null response shows no dialog.
        if (response == null) {
            return;
        }

        int severity = response.getResponseType();
        String message = response.getLongMessage();
        // The combined message becomes the dialog title and the long message its body. The
        // response type is used as the severity.
        String title = response.getCombinedMessage();

        LongMessagePane.showMessageDialog(this, message, title, severity);
    }

}
