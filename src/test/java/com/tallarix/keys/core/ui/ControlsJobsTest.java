/*
 * Paints Swing controls into images and checks pixels and properties. It covers the link button's
 * colours, the line it draws and its rollover colour, the fill colours and edges of the status
 * icons, and TitledPanel's title colours and button row. A second test checks where
 * LongMessagePane places its modal dialog, either on a given centre point or over a parent, and
 * that its close button disposes the dialog.
 */
package com.tallarix.keys.core.ui;

import static com.tallarix.keys.core.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * Job 19: link button, status icons and titled panels.
 */
public class ControlsJobsTest {

	/**
	 * Sets the preferred size first, because a new component is zero by zero and BufferedImage
	 * refuses a zero width or height. The component paints straight into the image without any
	 * window being shown.
	 */
	private static BufferedImage paint(Component c) {
		c.setSize(c.getPreferredSize());
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		c.paint(image.getGraphics());
		return image;
	}

	/**
	 * The icon is painted with a null component, so it has to draw from the Graphics alone.
	 */
	private static BufferedImage paint(Icon icon) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		return image;
	}

	/**
	 * Returns the longest row of pixels exactly equal to the colour. The count restarts on each
	 * row, and the full ARGB value is compared, so a partly transparent pixel breaks the run.
	 */
	private static int longestRun(BufferedImage image, Color color) {
		int longest = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			int run = 0;
			for (int x = 0; x < image.getWidth(); x++) {
				run = image.getRGB(x, y) == color.getRGB() ? run + 1 : 0;
				longest = Math.max(longest, run);
			}
		}
		return longest;
	}

	@Test
	public void job19_linkButtonIconsAndTitledPanels() throws Exception {
		// The UIManager entry is cleared in finally, so the buttons below get the default blue.
		UIManager.put(RKLinkButton.UI_LINK_COLOR, Color.MAGENTA);
		try {
			assertEquals(Color.MAGENTA, new RKLinkButton("Install key pack").getLinkColor());
		} finally {
			UIManager.put(RKLinkButton.UI_LINK_COLOR, null);
		}
		RKLinkButton link = new RKLinkButton("Install key pack");
		assertEquals(Color.BLUE, link.getLinkColor());
		assertEquals(Color.RED, link.getActiveLinkColor());
		assertEquals(Color.BLUE.darker(), link.getHoverColor());
		BufferedImage drawn = paint(link);
		assertEquals(Color.BLUE, link.getForeground());
		// At least three quarters of the width must be solid blue within one row.
		assertTrue(longestRun(drawn, Color.BLUE) >= drawn.getWidth() * 3 / 4);
		RKLinkButton plain = new RKLinkButton("Details", false);
		Color foreground = plain.getForeground();
		// Rollover is set on the model and the colour is read after painting. A plain link then
		// shows the darker Button.focus colour, and clearing rollover and repainting brings back
		// the first foreground.
		plain.getModel().setRollover(true);
		paint(plain);
		assertEquals(UIManager.getColor("Button.focus").darker(), plain.getForeground());
		plain.getModel().setRollover(false);
		paint(plain);
		assertEquals(foreground, plain.getForeground());

		// Status 4 draws red at pixel (5,5) and a pixel with a red channel below 128 on the top
		// edge. Its corner is fully transparent: shifting the ARGB value right by 24 leaves the
		// alpha, which is 0.
		BufferedImage red = paint(SwingResponseIcons.getStatusIcon(4));
		assertEquals(Color.RED.getRGB(), red.getRGB(5, 5));
		assertTrue(new Color(red.getRGB(5, 0)).getRed() < 128);
		assertEquals(0, red.getRGB(0, 0) >>> 24);
		assertEquals(Color.GREEN.getRGB(), paint(SwingResponseIcons.getStatusIcon(1)).getRGB(5, 5));
		assertEquals(Color.YELLOW.getRGB(), paint(SwingResponseIcons.getStatusIcon(2)).getRGB(5, 5));
		assertEquals(Color.GRAY.getRGB(), paint(SwingResponseIcons.getStatusIcon(3)).getRGB(5, 5));

		TitledPanel titled = new TitledPanel();
		titled.setTitleInfo("Warning", TitledPanel.TITLE_TYPE_WARNING);
		// field reads TitledPanel's private title label by reflection.
		JLabel title = field(titled, TitledPanel.class, "titleText");
		assertEquals(TitledPanel.WARNING_BACKGROUND, title.getBackground());
		assertEquals(TitledPanel.WARNING_FOREGROUND, title.getForeground());
		titled.setTitleInfo("OK", TitledPanel.TITLE_TYPE_OK);
		assertEquals(TitledPanel.OK_BACKGROUND, title.getBackground());
		JButton yes = new JButton("Yes");
		titled.addButton(yes);
		titled.addButton(new JButton("No"));
		// Both added buttons share one parent whose GridLayout has a column for each.
		assertEquals(2, ((GridLayout) yes.getParent().getLayout()).getColumns());
		assertEquals(2, yes.getParent().getComponentCount());
	}

	@Test
	public void dialogsCentreOnAPointOrTheirParentAndCloseDisposes() throws Exception {
		LongMessagePane pane = new LongMessagePane("message", "Title", 1);
		pane.setCenterPoint(new Point(500, 400));
		JDialog dialog = pane.getModalDialog(null);
		assertEquals("Title", dialog.getTitle());
		// The dialog's top left is the centre point minus half of DIALOG_WIDTH and half of
		// DIALOG_HEIGHT.
		assertEquals(new Point(500 - LongMessagePane.DIALOG_WIDTH / 2, 400 - LongMessagePane.DIALOG_HEIGHT / 2), dialog.getLocation());
		// addNotify makes the dialog displayable without showing it, so the close button's dispose
		// shows up as that state being lost.
		dialog.addNotify();
		assertTrue(dialog.isDisplayable());
		pane.getCloseButton().doClick();
		assertFalse(dialog.isDisplayable());

		JFrame frame = new JFrame();
		frame.setBounds(20, 30, 600, 440);
		// The frame must be visible before getLocationOnScreen, which throws for a component that
		// is not showing. dispose in finally frees the frame even when an assertion fails.
		frame.setVisible(true);
		try {
			LongMessagePane child = new LongMessagePane("message", "Child", 1);
			Rectangle bounds = child.getModalDialog(frame.getContentPane()).getBounds();
			Rectangle parent = frame.getContentPane().getBounds();
			parent.setLocation(frame.getContentPane().getLocationOnScreen());
			// The centres must agree to within one pixel, which allows for rounding of odd sizes.
			assertEquals(parent.getCenterX(), bounds.getCenterX(), 1);
			assertEquals(parent.getCenterY(), bounds.getCenterY(), 1);
		} finally {
			frame.dispose();
		}
	}
}
