package com.tallarix.keys.core.ui;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A button that acts like a link. This means hyperlink blue text, red
 * when pressed, darker blue when "hovering" and no borders. Optionally, it
 * can be configured to act like a regular button that happens to paint
 * a line under its text.
 *
 * <p>Simply use the same properties as a JButton, such as setText.
 *
 * <p><b>UI Changes</b></p>
 * This class defines the following key values when used with the UIManager to have
 * userdefined colors.
 *
 * UI_LINK_COLOR - the color to use for links.
 * UI_LINK_ACTIVE - the color to use for when the link is clicked.
 * UI_LINK_HOVER - the color to use when the mouse is hovering over the link.
 *
 * These values are read when the button is created.
 *
 * <p><b>JavaBean Properties</b></p>
 * In addition to javabean properties and those of JButton, the following are available, too:
 *
 * linkColor: holds the color for use when painting links when in the passive link state.
 * activeLinkColor: holds the color for use when painting links when in the active link state.
 * hoverColor: holds the color for use when painting links when in the hover link state.
 * useLinkColors: holds whether or not secondary colors are used instead of the normal foreground setting.
 *
 * Updating these properties can be viewed by listening for property changes as any of these
 * properties changing always fires a change for the coresponding property.
 *
 * <p><b>Color Changes</b><br/>
 * When useLinkColors is <code>true</code>, the foreground color is replaced by
 * the matching link color each time the text is painted.
 */
public class RKLinkButton extends JButton {

	public static final String UI_LINK_COLOR = "RKLinkButton.LinkColor";
	public static final String UI_LINK_ACTIVE = "RKLinkButton.ActiveColor";
	public static final String UI_LINK_HOVER = "RKLinkButton.HoverColor";

	public static final String PROP_LINK_COLOR_CHANGE = "linkColorChanged";
	public static final String PROP_ACTIVE_COLOR_CHANGE = "activeColorChanged";
	public static final String PROP_HOVER_COLOR_CHANGE = "hoverColorChanged";
	public static final String PROP_USE_LINK_COLORS_CHANGE = "useLinkColorsChanged";

	/**
	 * These are fallbacks; init() replaces each one whose UIManager key holds a Color.
	 */
	private Color linkColor = Color.BLUE;
	private Color activeColor = Color.RED;
	private Color hoverColor = Color.BLUE.darker();
	private boolean useLinkColors = true;

	private static final long serialVersionUID = -4954620309524373810L;

	/**
	 * Sets up the link button to behave like a link
	 * using link colors instead of the normal button
	 * colors.
	 */
	public RKLinkButton() {
		// The field initializer has already set this to true; it is repeated only to make the
		// no-argument default explicit.
		useLinkColors = true;
		init();
	}

	/**
	 * Creates a JButton with the defined text using
	 * the input value to determine whether or not to
	 * use link colors instead of standard foreground
	 * colors. They can be changed later, but for now
	 * this sets the original state.
	 *
	 * @param buttonText		button text
	 * @param useLinkColors		wether to behave like a link or a standard button.
	 */
	public RKLinkButton(String buttonText, boolean useLinkColors) {
		super(buttonText);
		// This runs after JButton's constructor has installed the UI, so the UI reads this value
		// at paint time, not at install time.
		this.useLinkColors = useLinkColors;
		init();
	}

	/**
	 *
	 * This is identical to calling RKLinkButton(buttonText, true).
	 *
	 * @param buttonText		the text to use on the button.
	 */
	public RKLinkButton(String buttonText) {
		this(buttonText, true);
	}

	/**
	 * Initializes all values to defaults and resets UI to any new values.
	 * This also is responsible for altering the button to behave like a link.
	 */
	private void init() {
		// UIManager.getColor yields null for an unset key or a value that is not a Color, so
		// missing keys keep the defaults.
		Color defLinkColor = UIManager.getColor(UI_LINK_COLOR);
		if( defLinkColor != null ) {
			linkColor = defLinkColor;
		}
		Color defLinkActive = UIManager.getColor(UI_LINK_ACTIVE);
		if( defLinkActive != null ) {
			activeColor = defLinkActive;
		}
		Color defLinkHover = UIManager.getColor(UI_LINK_HOVER);
		if( defLinkHover != null ) {
			hoverColor = defLinkHover;
		}

		// Left-aligned text with no gap, margin, border or filled background makes the button look
		// like plain text.
		setHorizontalTextPosition(JButton.LEFT);
		setHorizontalAlignment(JButton.LEFT);
		setIconTextGap(0);
		setMargin( new Insets(0, 0, 0, 0) );
		setBorderPainted(false);
		setContentAreaFilled(false);
		// Rollover must be enabled, or the model never reports isRollover() and the hover color is
		// never used.
		setRolloverEnabled(true);
	}

	/**
	 *
	 * @return whether or not secondary colors will be used instead of standard ones.
	 */
	public boolean isUseLinkColors() {
		return useLinkColors;
	}

	/**
	 *
	 * @param useLinkColors		wether or not secondary colors will be used instead of standard ones.
	 */
	public void setUseLinkColors(boolean useLinkColors) {
		boolean oldValue = this.useLinkColors;
		this.useLinkColors = useLinkColors;
		// Like the color setters, this fires no event when the value is unchanged. It does not
		// repaint either; the UI picks the value up on the next paint.
		firePropertyChange(PROP_USE_LINK_COLORS_CHANGE, oldValue, useLinkColors);
	}

	/**
	 * @return the color to use passively for this link.
	 */
	public Color getLinkColor() {
		return linkColor;
	}

	/**
	 *
	 * @param newColor	the color to use passively for this link.
	 */
	public void setLinkColor(Color newColor) {
		Color oldColor = linkColor;
		linkColor = newColor;

		// Equal non-null colors fire no event. The new color shows on the next paint because
		// paintText reads it each time.
		firePropertyChange(PROP_LINK_COLOR_CHANGE, oldColor, newColor);
	}

	/**
	 *
	 * @return the color to use actively for this link.
	 */
	public Color getActiveLinkColor() {
		return activeColor;
	}

	/**
	 *
	 * @param newColor		the color to use actively for this link.
	 */
	public void setActiveLinkColor(Color newColor) {
		Color oldColor = activeColor;
		activeColor = newColor;

		firePropertyChange(PROP_ACTIVE_COLOR_CHANGE, oldColor, newColor);
	}

	/**
	 *
	 * @return the color to use for this link when the mouse is "hovering".
	 */
	public Color getHoverColor() {
		return hoverColor;
	}

	/**
	 *
	 * @param newColor		the color to use for this link when the mouse is "hovering".
	 */
	public void setHoverColor(Color newColor) {
		Color oldColor = hoverColor;
		hoverColor = newColor;

		firePropertyChange(PROP_HOVER_COLOR_CHANGE, oldColor, newColor);
	}

	/**
	 * Installs the custom link button UI.
	 */
	@Override
    public void updateUI() {
		// Always installs the shared link UI, replacing whatever the current look and feel would
		// supply. JButton's constructor calls this before this class's fields are initialized.
		setUI(RKLinkButtonUI.createUI(this) );
	}
}
