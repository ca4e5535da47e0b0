/*
 * Shows a license details message as HTML in a read-only editor pane inside a scroll pane, with an
 * optional print button below it. setDetailsMessage renders the message in its Swing HTML form,
 * loads CSS rules that copy the panel's font into the document, then scrolls back to the top. The
 * print button starts disabled, is enabled by setDetailsMessage and disabled again by clear. A
 * printing failure is wrapped in an RKResponse and shown in a message dialog.
 */
package com.tallarix.keys.core.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Panel showing license details as HTML in a scrollable, read-only
 * editor pane, with an optional print button.
 */
public class RKLicenseDetailsText extends JPanel {

	private static final long serialVersionUID = -2803751035768329590L;

	private JEditorPane editorPane = null;
	private JScrollPane jsp = null;
	private JButton printButton = null;

	@Override
	public void setOpaque(boolean isOpaque) {
		super.setOpaque(isOpaque);

		// editorPane is null until the constructor assigns it, so earlier calls change only the
		// panel.
		if( editorPane != null ) {
			// Passes the panel's resulting opacity rather than the argument, keeping both in step.
			editorPane.setOpaque(isOpaque());
		}
	}

	/**
	 * Needs jsp and editorPane to exist; the caret is moved to 0 as well so the pane does not
	 * scroll back to a caret left further down.
	 */
	private void resetScroll() {
		jsp.getHorizontalScrollBar().setValue(0);
		jsp.getVerticalScrollBar().setValue(0);
		editorPane.setCaretPosition(0);
	}

	public RKLicenseDetailsText(boolean showPrintButton) {
		super();

		setLayout( new BorderLayout() );

		// create the displayer
		editorPane = new JEditorPane();
		editorPane.setEditable( false );
		editorPane.setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );

		// make it scrollable
		jsp = new JScrollPane();
		jsp.setAutoscrolls( false );
		// The scroll pane border is dropped only when UIUtils.formatInsetJPanel(this) returns
		// true.
		if( UIUtils.formatInsetJPanel(this) ) {
			jsp.setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );
		}
		jsp.getViewport().add(editorPane);


		if( showPrintButton ) {
			printButton = new JButton( RKConsts.getMessage("general.print") );
			// Stays disabled until a message is shown, so an empty pane cannot be printed from the
			// button.
			printButton.setEnabled(false);
			add(printButton, BorderLayout.SOUTH);
			printButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doPrint();
				}
			});
		}

		add(jsp, BorderLayout.CENTER);

	}

	public void doPrint() {
		try {
			editorPane.print();
		} catch(PrinterException pe) {
			RKResponse response = new RKResponse(pe);
			LongMessagePane.showMessageDialog(this, response.getLongMessage(), response.getCombinedMessage(), response.getResponseType());
		}
    }

	public RKLicenseDetailsText() {
		this(true);
	}

	public RKLicenseDetailsText(RKLicenseDetailsMessage message) {
		this();
		setDetailsMessage(message);
	}

	public RKLicenseDetailsText(LicenseDescriptor descriptor, LicenseData data) {
		this( new RKLicenseDetailsMessage(descriptor, data) );
	}

	public RKLicenseDetailsText(LicenseDescriptor descriptor, LicenseData data, RKResponse response) {
		this( new RKLicenseDetailsMessage(descriptor, data, response) );
	}

	public void setDetailsMessage(LicenseDescriptor descriptor, LicenseData data, RKResponse response) {
		setDetailsMessage( new RKLicenseDetailsMessage(descriptor, data, response) );
	}

	public void setDetailsMessage(RKLicenseDetailsMessage detailsMessage) {
		if( printButton != null ) {
			printButton.setEnabled( true );
		}

		// The content type must be set before setText so the text is parsed as HTML and the
		// document is an HTMLDocument.
		editorPane.setContentType("text/html");
		editorPane.setText( detailsMessage.getFormattedMessage(true) );

		if (editorPane.getDocument() instanceof HTMLDocument) {
			// Get the font we have set for the component and set it
			// as the default font in the HTML editor kit
			// Without this the HTML looks different from what we wish
			Font newFont = getFont();

			// For a 12 point Dialog font each rule reads like "body { font: 12pt Dialog }",
			// covering body, td and pre.
			String cssData =
				"body { font: " + newFont.getSize() + "pt " + newFont.getFamily() + " }\n" +
				"td { font: " + newFont.getSize() + "pt " + newFont.getFamily() + " }\n" +
				"pre { font: " + newFont.getSize() + "pt " + newFont.getFamily() + " }\n";

			// If loading the rules fails the document keeps its default styles.
			try {
				StyleSheet styleSheet =
					((HTMLDocument)editorPane.getDocument()).getStyleSheet();
				styleSheet.loadRules(new StringReader(cssData), null);
			} catch (Exception ex) {
				// Ignore
			}
		}

		resetScroll();
	}

	public void clear() {
		if( printButton != null ) {
			printButton.setEnabled( false );
		}
		// Scroll position and content type are left as they were.
		editorPane.setText("");
	}
}
