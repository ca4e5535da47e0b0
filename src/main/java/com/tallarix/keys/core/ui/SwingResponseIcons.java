package com.tallarix.keys.core.ui;

import com.tallarix.keys.core.model.RKResponse;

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

		// The types match those in RKLicenseDetailsMessage. TYPE_NO_LICENSE, which gets the
		// no_license title there, falls to the gray default here, as does any unknown value.
		switch (responseType) {
		case RKResponse.TYPE_OK:
			fill = Color.GREEN;
			break;
		case RKResponse.TYPE_ERROR:
			fill = Color.RED;
			break;
		case RKResponse.TYPE_WARN:
			fill = Color.YELLOW;
			break;
		default:
			fill = Color.GRAY;
		}

		return getStatusIcon(size, fill);
	}
}
