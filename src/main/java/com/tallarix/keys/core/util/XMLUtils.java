/*
 * Each call makes a new factory with these settings, so no caller shares or changes another's
 * parser setup.
 */
package com.tallarix.keys.core.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds XML parsers that refuse DOCTYPE declarations, external entities and XInclude, so a key
 * pack, descriptor or licence file cannot pull in other content.
 */
public class XMLUtils
{
	public static DocumentBuilderFactory getSecuredDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		}
		catch (ParserConfigurationException e)
		{
			// A parser that lacks any of these features fails at once instead of parsing without
			// it.
			throw new IllegalStateException(e);
		}
		// Set outside the try because these setters declare no checked exception.
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	public static DocumentBuilder getSecuredDocumentBuilder() throws ParserConfigurationException
	{
		return getSecuredDocumentBuilderFactory().newDocumentBuilder();
	}
}
