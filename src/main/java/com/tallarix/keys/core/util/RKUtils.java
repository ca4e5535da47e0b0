package com.tallarix.keys.core.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helpers shared by the model and the dialogs: feature IDs, grouping of codes, XML output, the
 * HTML and plain-text forms of the details, and the clipboard.
 */
public class RKUtils
{
	/**
	 * Bits of each part of a full feature ID: company, product and feature, company highest.
	 */
	private static final int ID_BITS = 10;
	private static final int ID_MASK = (1 << ID_BITS) - 1;

	/**
	 * @return {company, product, feature}
	 */
	public static int[] splitFullFeatureID(long fullFeatureID)
	{
		return new int[] { (int) (fullFeatureID >> (2 * ID_BITS)) & ID_MASK, (int) (fullFeatureID >> ID_BITS) & ID_MASK,
				(int) fullFeatureID & ID_MASK };
	}

	/**
	 * The inverse of {@link #splitFullFeatureID(long)}: (1, 2, 3) gives 1050627.
	 */
	public static long combineFullFeatureID(int company, int product, int feature)
	{
		return ((long) (company & ID_MASK) << (2 * ID_BITS)) | ((long) (product & ID_MASK) << ID_BITS) | (feature & ID_MASK);
	}

	public static byte[] combineBytes(byte[] first, byte[] second)
	{
		return combineBytes(new byte[][] { first, second });
	}

	/**
	 * @return the arrays joined in order
	 */
	public static byte[] combineBytes(byte[][] arrays)
	{
		int length = 0;
		for (int i = 0; i < arrays.length; i++)
		{
			length += arrays[i].length;
		}
		byte[] combined = new byte[length];
		int offset = 0;
		for (int i = 0; i < arrays.length; i++)
		{
			System.arraycopy(arrays[i], 0, combined, offset, arrays[i].length);
			offset += arrays[i].length;
		}
		return combined;
	}

	/**
	 * Drops whitespace and any separators already there, then joins groups of groupSize characters
	 * from the left: "1050627", '-', 5 gives "10506-27".
	 */
	public static String encodeWhitespace(String text, char separator, int groupSize)
	{
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c != separator && !Character.isWhitespace(c))
			{
				plain.append(c);
			}
		}
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < plain.length(); i += groupSize)
		{
			if (i > 0)
			{
				grouped.append(separator);
			}
			grouped.append(plain, i, Math.min(i + groupSize, plain.length()));
		}
		return grouped.toString();
	}

	/**
	 * Groups with '-', the separator users type in keys and codes.
	 */
	public static String encodeWhitespace(String text, int groupSize)
	{
		return encodeWhitespace(text, '-', groupSize);
	}

	/**
	 * @return the text without whitespace and without '-'
	 */
	public static String stripWhitespace(String text)
	{
		return text.replaceAll("[\\s-]", "");
	}

	/**
	 * Writes the document as UTF-8 XML.
	 */
	public static void saveXML(Document document, OutputStream outStream) throws IOException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(outStream));
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Turns the marked HTML built for the details into what the target shows. For Swing's HTML view
	 * only the marker comments go. For plain text each table row becomes one line of label and
	 * value, rule rows are dropped, &lt;br&gt; becomes a line break, the remaining table tags go and
	 * entities are decoded.
	 */
	public static String removeSwingHtmlFormatting(String html, boolean swingHTML)
	{
		String text = html.replaceAll("<!--[A-Z]+-->", "");
		if (swingHTML)
		{
			return text;
		}
		text = text.replaceAll("(?i)<tr>\\s*<td[^>]*>\\s*<hr[^>]*>\\s*</td>\\s*</tr>", "");
		text = text.replaceAll("(?i)</tr>|<br\\s*/?>", "\n");
		// Only the tags that the details are built with go, so text such as "<file>" in an already
		// plain fragment stays.
		text = text.replaceAll("(?i)</?(html|table|tr|td|strong|nobr|hr|br)\\b[^>]*>", "");
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * @return the text escaped for HTML with line breaks as &lt;br&gt;, or "" for null
	 */
	public static String stringToHTMLString(String text, boolean swingHTML)
	{
		if (text == null)
		{
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	public static void copyStringToClipboard(String text)
	{
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}

	/**
	 * @return the clipboard's text, or null when it holds none
	 */
	public static String pasteStringFromClipboard()
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try
		{
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
			{
				return (String) clipboard.getData(DataFlavor.stringFlavor);
			}
		}
		catch (UnsupportedFlavorException e)
		{
		}
		catch (IOException e)
		{
		}
		return null;
	}
}
