package com.tallarix.keys.core.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * This class creates an icon that is a simple colored dot whose
 * size and colors can be specified during instantiation.
 */
public class DotIcon implements Icon {
    //Size and colors of the dot
    private int iconWidth, iconHeight;
    private Color iconColor, borderColor;
    
    /**
     * Constructs the icon with the specified width, main color,
     * and border color.
     * 
     * @param width The width of the icon, in pixels.
     * @param color The filling color for the dot icon.
     * @param border The border color for the dot icon.
     */
    public DotIcon(int width, Color color, Color border) {
        iconWidth = width;
        // Height always equals width, so the dot is always a circle.
        iconHeight = width;
        iconColor = color;
        borderColor = border;
    }
    
    /**
     * Constructs the icon with the specified width and main color.
     * The border will be the same color as the icon fill color.
     * 
     * @param width The width of the icon, in pixels.
     * @param color The filling color for the dot icon.
     */
    public DotIcon(int width, Color color) {
        this(width, color, color);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void paintIcon(Component comp, Graphics gc, int xpos, int ypos) {
        Graphics2D g2d = (Graphics2D)gc;
        // The cast requires a Graphics2D. Antialiasing smooths the edge of the circle.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        gc.setColor(iconColor);
        // Java2D ovals cover one pixel more than the size given. Width 10 passes 9, so the dot
        // spans exactly the 10 pixels reported by getIconWidth.
        gc.fillOval(xpos, ypos, iconWidth - 1, iconHeight - 1);
        // The outline is drawn only when it differs from the fill. borderColor must be non-null,
        // or this call throws.
        if (!borderColor.equals(iconColor)) {
            gc.setColor(borderColor);
            gc.drawOval(xpos, ypos, iconWidth - 1, iconHeight - 1);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconWidth() {
        return iconWidth;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconHeight() {
        return iconHeight;
    }
}
