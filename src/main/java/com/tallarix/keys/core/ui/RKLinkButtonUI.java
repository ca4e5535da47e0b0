package com.tallarix.keys.core.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * Shared UI for RKLinkButton, based on MetalButtonUI.
 *
 * It picks the text color from the link colors defined in the
 * RKLinkButton class (or from the "Button.focus" color otherwise)
 * and underlines the button text.
 */
class RKLinkButtonUI extends MetalButtonUI {
	/**
	 * A single shared instance serves every button. It holds no per-button state, so createUI
	 * ignores its argument.
	 */
	private final static RKLinkButtonUI ui = new RKLinkButtonUI();

	/** Client property holding a button's own foreground while the focus color replaces it. */
	private final static String FOREGROUND_KEY = "RKLinkButtonUI.foreground";

	public RKLinkButtonUI() {

	}

	public static ComponentUI createUI(JComponent jcomponent) {
		return ui;
    }

	@Override
	protected void paintText(Graphics g, JComponent c, Rectangle textRect,
            String text) {
		RKLinkButton linkButton = null;
		ButtonModel model = null;
		if( c instanceof AbstractButton ) {
			model = ((AbstractButton)c).getModel();
		}
		if( c instanceof RKLinkButton ) {
			linkButton = (RKLinkButton)c;
		}

		// The chosen color is written into the component's foreground on every paint, so a
		// foreground set from outside is overwritten while link colors are on.
		if( (model != null) && (linkButton != null) && linkButton.isUseLinkColors() ) {			// link button

			if(model.isPressed()) {
				c.setForeground( linkButton.getActiveLinkColor() );
			} else if (model.isRollover()){
				c.setForeground( linkButton.getHoverColor() );
			} else {
				c.setForeground( linkButton.getLinkColor() );
			}
		} else if (model != null){
			// Outside link mode, the foreground is changed only while the button is pressed or
			// hovered, and only if the look and feel defines Button.focus. The button's own
			// foreground is kept on the button and put back afterwards.
			Color focusColor = UIManager.getColor("Button.focus");
			if( focusColor != null ) {
				if( (model.isPressed() || model.isRollover()) && c.getClientProperty(FOREGROUND_KEY) == null ) {
					c.putClientProperty(FOREGROUND_KEY, c.getForeground());
				}
				if(model.isPressed()) {
					c.setForeground( focusColor );
				} else if (model.isRollover()){
					c.setForeground( focusColor.darker() );
				} else if (c.getClientProperty(FOREGROUND_KEY) != null) {
					c.setForeground( (Color)c.getClientProperty(FOREGROUND_KEY) );
					c.putClientProperty(FOREGROUND_KEY, null);
				}
			}
		}

		super.paintText(g, c, textRect, text);

		// underline the text
		FontMetrics fm = g.getFontMetrics();
        // Both coordinates add the pressed-text shift, so the underline moves with the text. With
        // y = 2, ascent 11, descent 3 and no shift, the line is drawn at y = 15.
        int x = textRect.x + getTextShiftOffset();
        int y = textRect.y + fm.getAscent() + fm.getDescent() + getTextShiftOffset() - 1;
        if (c.isEnabled()) {
            g.setColor(c.getForeground());
        } else {
            g.setColor(c.getBackground().brighter());
        }
        // Subtracting 1 from the width makes the line end on the text's last pixel column.
        g.drawLine(x, y, x + textRect.width - 1, y);
	}
}
