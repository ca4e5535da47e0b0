package com.tallarix.keys.core.ui;

import java.awt.Color;

import javax.swing.Icon;

/**
 * A factory class for generating icons that show response information to the
 * user. The size and border are shared by all responses for UI consistency.
 */
public class SwingResponseIcons {

	/**
	 * Width and height in pixels.
	 */
	public static final int DEFAULT_ICON_SIZE = 11;

	/**
	 * Creates a status icon with the default size. This is identical to
	 * calling getStatusIcon( DEFAULT_ICON_SIZE, status ).
	 * 
	 * @param status
	 *            the response type to show with this icon.
	 */
	public static Icon getStatusIcon(int status) {
		return getStatusIcon(DEFAULT_ICON_SIZE, status);
	}

	
	/**
	 * Creates an Icon with a black border and the given fill color.
	 * 
	 * @param size
	 *            the pixel width and height of the icon to create.
	 * @param fill
	 *            the color to fill in the middle of this icon.
	 */
	public static Icon getStatusIcon(int size, Color fill) {
		Color border = Color.BLACK;

		return new DotIcon(size, fill, border);
	}

	public static Icon getStatusIcon(Color fill) {
		return getStatusIcon(DEFAULT_ICON_SIZE, fill);
	}

	/**
	 * Creates the icon used to display a response type.
	 * 
	 * @param size
	 *            the pixel width and height of the icon to create.
	 * @param responseType
	 *            the response type to show with this icon.
	 */
	public static Icon getStatusIcon(int size, int responseType) {
		Color fill = null;

		// The codes match those in RKLicenseDetailsMessage. Code 3, which gets the no_license
		// title there, falls to the gray default here, as does any unknown value.
		switch (responseType) {
		case 1:
			fill = Color.GREEN;
			break;
		case 4:
			fill = Color.RED;
			break;
		case 2:
			fill = Color.YELLOW;
			break;
		default:
			fill = Color.GRAY;
		}

		return getStatusIcon(size, fill);
	}
}
