package com.tallarix.common.lnf;

import javax.swing.JComponent;

/**
 * Stand-in for the maker's look-and-feel helper, which is not available here. It formats
 * nothing: every method answers false, so the library applies its own plain borders and the
 * desktop (non-touch) layout, as its callers already do when the helper declines.
 */
public class UIUtils {

	/**
	 * @return false: the component is left as it is.
	 */
	public static boolean formatBottomJPanel(JComponent component) {
		return false;
	}

	/**
	 * @return false: the component is left as it is.
	 */
	public static boolean formatInsetJPanel(JComponent component) {
		return false;
	}

	/**
	 * @return false: the maker's common look and feel is never installed.
	 */
	public static boolean rossCommonLookAndFeel() {
		return false;
	}

	/**
	 * @return false: the desktop layout is used.
	 */
	public static boolean isTouchUI() {
		return false;
	}
}
