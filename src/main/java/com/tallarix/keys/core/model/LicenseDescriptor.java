package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.keys.core.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Includes all relevant data for a license descriptor. Also
 * includes methods to load and save itself to a stream in XML 
 * format.
 * 
 * <br/><br/>
 * 
 * Below is an example of the XML structure.
 * <br/><br/>
 * 
 * <code>
 * 	&lt;descriptors&gt;
 *  &lt;descriptor featureid="1234567890"&gt;
 *   &lt;companyname value="Example Company"/&gt;
 *   &lt;productname value="System XYZ"/&gt;
 *   &lt;featurename value="My Feature" /&gt;
 *   &lt;featuredescription&gt;
 *    This feature will allow you to use XYZ with ZYX.
 *   &lt;/featuredescription&gt;
 *   &lt;descriptorversion value="1.0"/&gt;
 *   &lt;descriptordate value="2011-02-28 15:15:29"/&gt;
 *   &lt;licensetypes&gt; 
 *     &lt;licensetype type="NODE" enabled="true"/&gt;
 *     &lt;licensetype type="SITE" enabled="true"/&gt;
 *     &lt;licensetype type="FLOATING" enabled="false"/&gt;
 *   &lt;/licensetypes&gt;
 *    &lt;/descriptor&gt;
 * &lt;/descriptors&gt;
 * </code>
 */
public class LicenseDescriptor {

	/**
	 * Each instance keeps its own formatter, so one descriptor's formatting or parsing never
	 * disturbs another's. H is the 0-23 hour without padding, so a time past nine in the morning
	 * is written as "9:05:07"; parsing accepts one or two hour digits.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd' 'H':'mm':'ss");

	private String companyName, productName, productFeatureName, description;
	private int companyID, productID, productFeatureID;
	private long fullFeatureID;
	private double descriptorVersion;
	private Date descriptorDate;
	/**
	 * Eight slots (2^3), indexed by license type. Only indices 1 (NODE), 2 (SITE) and 3 (FLOATING)
	 * are ever written to or read from XML; the others are carried but never saved. The full
	 * constructor replaces this array with the caller's, so its length then follows that array.
	 */
	public boolean[] licenseTypes = new boolean[(int) Math.pow(2, KeyData.LICENSE_TYPE_BITS)];
	
	public static final String 
    	TAG_DESCRIPTORS = "descriptors",
    	TAG_DESCRIPTOR = "descriptor",
    	TAG_COMPANY_NAME = "companyname",
    	TAG_PRODUCT_NAME = "productname",
    	TAG_FEATURE_NAME = "featurename",
    	TAG_FEATURE_DESCRIPTION = "featuredescription",
    	TAG_DESCRIPTOR_VERSION = "descriptorversion",
    	TAG_DESCRIPTOR_DATE = "descriptordate",
    	TAG_LICENSE_TYPES = "licensetypes",
    	TAG_LICENSE_TYPE = "licensetype",
    	A_TAG_VALUE = "value",
    	A_TAG_FEATURE_ID = "featureid",
    	A_TAG_TYPE = "type", 			// LicenseType
    	A_TAG_ENABLED = "enabled";

    public static final String
    	VAL_TYPE_FLOATING = "FLOATING",
    	VAL_TYPE_SITE = "SITE",
    	VAL_TYPE_NODE = "NODE";

    /**
     * One builder is shared, and only code running on the Swing event dispatch thread uses it. A
     * DocumentBuilder must not be used by two threads at once, so every other thread gets a new
     * builder on each call.
     */
    private static Object syncObject = new Object();
    private static DocumentBuilderFactory prvFactory;
    private static DocumentBuilder prvBuilder;
    protected static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    	if (SwingUtilities.isEventDispatchThread()) {
    		if (prvBuilder == null) {
    	    	// The null check is repeated inside the lock so that only one caller creates the
    	    	// factory and builder.
    	    	synchronized (syncObject) {
	    			if (prvBuilder == null) {
	    				prvFactory = XMLUtils.getSecuredDocumentBuilderFactory();
	    				prvBuilder = prvFactory.newDocumentBuilder();
	    			}
    	    	}
    		}
    		return prvBuilder;
    	} else {
    		// The shared builder is only used on the event dispatch thread; other threads get their own.
    		return XMLUtils.getSecuredDocumentBuilder();
    	}
    }
	
	/**
	 * Loads data from an XML file starting with the specified 
	 * element (spawned during a parse using the DocumentBuilder). 
	 * Note that this element is the descriptor node of the heirarchy 
	 * shown in the class comments.
	 * 
	 * @param descriptorElement Starting element in an XML data 
	 * 		structure representing this object.
	 */
	public LicenseDescriptor(Element descriptorElement) throws RKException {
		// Fields with no matching tag keep their defaults. licenseTypes stays all false unless a
		// licensetypes element is present.
		decodeXML(descriptorElement);
	}
	
	
	/**
	 * Loads data from an XML stream. 
	 * 
	 * @param in Stream to load information from.
	 * @throws RKException If anything goes wrong when reading
	 * 		the stream including I/O errors and malformed 
	 * 		XML in the stream. 
	 */
	public LicenseDescriptor(InputStream in) throws RKException {
		try {
			// Only the first descriptor element anywhere in the document is used. If there is
			// none, the object keeps its defaults: feature ID 0, null names and date, and all
			// license types false.
			Document document = getDocumentBuilder().parse(in);
			NodeList nl = document.getElementsByTagName(TAG_DESCRIPTOR);
			if (nl.getLength() > 0) {
				decodeXML((Element) nl.item(0));
			}
		} catch (ParserConfigurationException e) {
			throw new RKException(e);
		} catch (SAXException e) {
			throw new RKException(e);
		} catch (IOException e) {
			throw new RKException(e);
		}
	}
	
	/**
	 * Creates a blank LicenseDescriptor of the <code>fullFeatureID</code>,
	 * as well as a description. Ends up executing the
	 * LicenseDescriptor(int, int, int, String) constructor.
	 *  
	 * @param fullFeatureID Concatenation of <code>companyID</code>, 
	 * 		<code>productID</code>, and <code>productFeatureID</code> 
	 * 		using {@link RKUtils#combineFullFeatureID(int, int, int)}
	 * @param description A textual description of the feature.
	 */
	public LicenseDescriptor(long fullFeatureID, String description) {
		// this(...) must be the first statement, so the split result cannot be kept in a local and
		// is computed once per argument. Element 0 is the company ID, 1 the product ID and 2 the
		// feature ID.
		this(RKUtils.splitFullFeatureID(fullFeatureID)[0],RKUtils.splitFullFeatureID(fullFeatureID)[1],RKUtils.splitFullFeatureID(fullFeatureID)[2], description);
	}

	public LicenseDescriptor(long fullFeatureID, String featureName, String description) {
		this(RKUtils.splitFullFeatureID(fullFeatureID)[0],RKUtils.splitFullFeatureID(fullFeatureID)[1],RKUtils.splitFullFeatureID(fullFeatureID)[2], featureName, description);
	}

	public LicenseDescriptor(long fullFeatureID) {
		this(RKUtils.splitFullFeatureID(fullFeatureID)[0],RKUtils.splitFullFeatureID(fullFeatureID)[1],RKUtils.splitFullFeatureID(fullFeatureID)[2]);
	}
	
	public LicenseDescriptor(int companyID, int productID, int productFeatureID, String featureName, String description) {
		// Names default to the decimal form of their IDs. The version is 0 and the date is the
		// epoch. The fresh array starts all false and is set below.
		this(companyID, String.valueOf(companyID), productID, String.valueOf(productID), productFeatureID, featureName,
				description, 0, new Date(0), new boolean[(int) Math.pow(2, KeyData.LICENSE_TYPE_BITS)]);
		
		// This runs after this(...) has stored the new array, so all eight slots become enabled,
		// including the ones never saved.
		for (int i = 0 ; i < licenseTypes.length ; i++) {
			licenseTypes[i] = true;
		}
	}

	public LicenseDescriptor(int companyID, int productID, int productFeatureID, String description) {
		this(companyID, productID, productFeatureID, String.valueOf(productFeatureID), description);
	}
	
	/**
	 * Creates a placeholder LicenseDescriptor for the given IDs. The
	 * names are derived from the IDs and the description is a localized
	 * message stating that the descriptor for the feature could not be
	 * loaded.
	 * 
	 * @param companyID ID of the company associated with the feature.
	 * @param productID ID of the product associated with the feature.
	 * @param productFeatureID ID of the feature of 
	 * 		<code>productID</code> being unlocked.
	 */
	public LicenseDescriptor(int companyID, int productID, int productFeatureID) {
		// The message gets two arguments: the encoded full feature ID and an empty string for the
		// second placeholder.
		this(companyID, productID, productFeatureID, RKConsts.getFormattedMessage("rkexception.descriptor_load", new Object[] {KeyData.encodeFeatureID(RKUtils.combineFullFeatureID(companyID, productID, productFeatureID)), ""}));
	}
	
	/**
	 * Creates a LicenseDescriptor from the values specified. The
	 * <code>fullFeatureID</code> is combined from <code>companyID</code>, 
	 * <code>productID</code>, and <code>productFeatureID</code>.
	 * 
	 * @param companyID ID of the company associated with the feature.
	 * @param companyName Name of the company associated with the feature.
	 * @param productID ID of the product associated with the feature.
	 * @param productName Name of the product associated with the feature.
	 * @param productFeatureID ID of the feature of 
	 * 		<code>productID</code> being unlocked.
	 * @param productFeatureName Name of the feature of 
	 * 		<code>productFeatureID</code> being unlocked.
	 * @param description Description of the license.
	 * @param descriptorVersion Version of the descriptor.
	 * @param descriptorDate Date of the descriptor.
	 * @param licenseTypes Enabled flags indexed by license type.
	 */
	public LicenseDescriptor(int companyID, String companyName, int productID, String productName, int productFeatureID,
			String productFeatureName, String description, double descriptorVersion, Date descriptorDate, boolean[] licenseTypes) {
		this.companyID = companyID;
		this.companyName = companyName;
		this.productID = productID;
		this.productName = productName;
		this.productFeatureID = productFeatureID;
		this.productFeatureName = productFeatureName;
		this.description = description;
		this.descriptorVersion = descriptorVersion;
		this.descriptorDate = descriptorDate;
		// The array is stored by reference, so later changes made by the caller show up in
		// isTypeEnabled and saveTo.
		this.licenseTypes = licenseTypes;
		
		// The combined ID is always derived here, so it always agrees with the three parts.
		// setFullFeatureID keeps the same agreement in the other direction.
		fullFeatureID = RKUtils.combineFullFeatureID(companyID, productID, productFeatureID);
	}
	
	public String getFullFeatureIDString() {
		return KeyData.encodeFeatureID(getFullFeatureID());
	}
	
	/**
	 * Saves data as XML to the specified stream. 
	 * 
	 * @param outStream Stream to save to 
	 * @return RKResponse indicating the results
	 * @throws RKException If anything goes wrong when writing
	 * 		the stream. 
	 */
	public RKResponse saveTo(OutputStream outStream) throws RKException {
		try {
			// The single descriptor is wrapped in a descriptors root, as in the class comment. The
			// stream constructor finds the descriptor at any depth, so this file reads back.
			Document document = getDocumentBuilder().newDocument();
			Element descriptorData = buildDescriptorElement(document);
			Element rootElement = document.createElement(TAG_DESCRIPTORS);
			rootElement.appendChild(descriptorData);
			document.appendChild(rootElement);
			RKUtils.saveXML(document, outStream);
			return RKResponse.getDefaultOK();
		} catch (ParserConfigurationException e) {
			throw new RKException(e);
		} catch (IOException e) {
			throw new RKException(e);
		}
	}

    /**
     * Builds the descriptor element to be saved.
     * 
     * @param document Document used to create the elements.
     * @return The descriptor element with all its children.
     */
    protected Element buildDescriptorElement(Document document) {
        Element elem, descriptorRoot;

        descriptorRoot = document.createElement(TAG_DESCRIPTOR);
		// The ID is saved as a plain decimal long, not the encoded form from
		// getFullFeatureIDString, because decodeXML reads it back with Long.parseLong.
		descriptorRoot.setAttribute(A_TAG_FEATURE_ID, String.valueOf(fullFeatureID));
		
		// Stuff it all in.
		elem = document.createElement(TAG_COMPANY_NAME);
		elem.setAttribute(A_TAG_VALUE, companyName);
		descriptorRoot.appendChild(elem);
		
		elem = document.createElement(TAG_PRODUCT_NAME);
		elem.setAttribute(A_TAG_VALUE, productName);
		descriptorRoot.appendChild(elem);
		
		elem = document.createElement(TAG_FEATURE_NAME);
		elem.setAttribute(A_TAG_VALUE, productFeatureName);
		descriptorRoot.appendChild(elem);
		
		elem = document.createElement(TAG_FEATURE_DESCRIPTION);
		// The description goes in element text rather than an attribute, and decodeXML reads it
		// back with getTextContent.
		elem.setTextContent(description);
		descriptorRoot.appendChild(elem);
		
		elem = document.createElement(TAG_DESCRIPTOR_VERSION);
		elem.setAttribute(A_TAG_VALUE, String.valueOf(descriptorVersion));
		descriptorRoot.appendChild(elem);

		elem = document.createElement(TAG_DESCRIPTOR_DATE);
		elem.setAttribute(A_TAG_VALUE, dateFormat.format(descriptorDate));
		descriptorRoot.appendChild(elem);
		
		Element elemLicenseTypes = document.createElement(TAG_LICENSE_TYPES); 
		descriptorRoot.appendChild(elemLicenseTypes);
		
		// Only indices 1-3 produce an element, written in the order NODE, SITE, FLOATING. The
		// remaining indices are skipped.
		for (int i = 0 ; i < licenseTypes.length ; i++) {
			String type = null;
			switch (i) {
			case KeyData.LICENSE_TYPE_NODE: type = VAL_TYPE_NODE; break;
			case KeyData.LICENSE_TYPE_SITE: type = VAL_TYPE_SITE; break;
			case KeyData.LICENSE_TYPE_FLOAT: type = VAL_TYPE_FLOATING; break;
			}
			if (type != null) {
				elem = document.createElement(TAG_LICENSE_TYPE);
				elem.setAttribute(A_TAG_TYPE, type);
				elem.setAttribute(A_TAG_ENABLED, String.valueOf(licenseTypes[i]));
				elemLicenseTypes.appendChild(elem);
			}
		}
		
		return descriptorRoot;
    }
	
    
	/**
	 * Loads the content of the element into data structures.
	 * 
	 * @throws RKException If the descriptor date cannot be parsed. 
	 */
	protected void decodeXML(Element element) throws RKException {
		// The feature ID is set first because it also fills the three part IDs. A missing or
		// non-numeric featureid makes Long.parseLong throw NumberFormatException, which is not
		// wrapped in RKException.
		setFullFeatureID(Long.parseLong(element.getAttribute(A_TAG_FEATURE_ID)));
		NodeList nl;
		// getElementsByTagName searches all descendants and the first match wins. A missing tag
		// leaves the current field value untouched.
		nl = element.getElementsByTagName(TAG_COMPANY_NAME);
		if (nl.getLength() > 0) {
			this.companyName = ((Element) nl.item(0)).getAttribute(A_TAG_VALUE);
		}
		nl = element.getElementsByTagName(TAG_PRODUCT_NAME);
		if (nl.getLength() > 0) {
			this.productName = ((Element) nl.item(0)).getAttribute(A_TAG_VALUE);
		}
		nl = element.getElementsByTagName(TAG_FEATURE_NAME);
		if (nl.getLength() > 0) {
			this.productFeatureName = ((Element) nl.item(0)).getAttribute(A_TAG_VALUE);
		}
		nl = element.getElementsByTagName(TAG_FEATURE_DESCRIPTION);
		if (nl.getLength() > 0) {
			this.description = ((Element) nl.item(0)).getTextContent();
		}
		nl = element.getElementsByTagName(TAG_DESCRIPTOR_VERSION);
		if (nl.getLength() > 0) {
			// A non-numeric version throws NumberFormatException, which is not wrapped in
			// RKException.
			this.descriptorVersion = Double.parseDouble(((Element) nl.item(0)).getAttribute(A_TAG_VALUE));
		}
		nl = element.getElementsByTagName(TAG_DESCRIPTOR_DATE);
		if (nl.getLength() > 0) {
			try {
				// Parsing uses the same pattern as saving, so a saved date reads back. Any other
				// layout ends in RKException.
				this.descriptorDate = dateFormat.parse(((Element) nl.item(0)).getAttribute(A_TAG_VALUE));
			} catch (ParseException e) {
				throw new RKException(e);
			}
		}

		nl = element.getElementsByTagName(TAG_LICENSE_TYPES);
		if (nl.getLength() > 0) {
			NodeList types = ((Element) nl.item(0)).getElementsByTagName(TAG_LICENSE_TYPE);
			// A new all-false array means any type not listed ends up disabled. Unknown type names
			// are ignored. If a type appears twice, the last entry wins. Boolean.parseBoolean
			// gives true only for "true", ignoring case.
			licenseTypes = new boolean[(int) Math.pow(2, KeyData.LICENSE_TYPE_BITS)];
			for (int i = 0 ; i < types.getLength() ; i++) {
				String type = ((Element) types.item(i)).getAttribute(A_TAG_TYPE);
				String enabled = ((Element) types.item(i)).getAttribute(A_TAG_ENABLED);
				
				if (VAL_TYPE_FLOATING.equals(type)) {
					licenseTypes[KeyData.LICENSE_TYPE_FLOAT] = Boolean.parseBoolean(enabled);
				} else if (VAL_TYPE_NODE.equals(type)) {
					licenseTypes[KeyData.LICENSE_TYPE_NODE] = Boolean.parseBoolean(enabled);
				} else if (VAL_TYPE_SITE.equals(type)) {
					licenseTypes[KeyData.LICENSE_TYPE_SITE] = Boolean.parseBoolean(enabled);
				}
			}
		}
	}

	public int getCompanyID() {
		return companyID;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getDescription() {
		return description;
	}

	public Date getDescriptorDate() {
		return descriptorDate;
	}

	public double getDescriptorVersion() {
		return descriptorVersion;
	}

    private void setFullFeatureID(long fullFeatureID) {
		this.fullFeatureID = fullFeatureID; 
		int[] splitID = RKUtils.splitFullFeatureID(fullFeatureID);
		companyID = splitID[0];
		productID = splitID[1];
		productFeatureID = splitID[2];
    }

	public long getFullFeatureID() {
		return fullFeatureID;
	}
	
	public int getProductFeatureID() {
		return productFeatureID;
	}

	public String getProductFeatureName() {
		return productFeatureName;
	}

	public int getProductID() {
		return productID;
	}

	public String getProductName() {
		return productName;
	}
	
	/**
	 * The request code is built from the three part IDs, not from the combined ID.
	 */
	public RequestCode getRequestCode(HardwareID hardwareID) throws RKException {
		return new RequestCode(companyID, productID, productFeatureID, hardwareID);
	}

	public boolean isTypeEnabled(int type) {
		// type is a raw array index: 1 NODE, 2 SITE, 3 FLOATING. Values outside the array's bounds
		// throw ArrayIndexOutOfBoundsException.
		return licenseTypes[type]; 
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
	
	public String toString(boolean swingHTML) {
		StringBuffer sb = new StringBuffer();
		// Each row is a two-cell table row with a localized label and a value. Only the
		// description goes through stringToHTMLString; the names are appended exactly as they are.
		sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
		sb.append(RKConsts.messagesBundle.getString("licensedetails.featureid"));
		sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
		sb.append(RKUtils.encodeWhitespace(String.valueOf(getFullFeatureID()), '-', KeyData.FEATURE_ID_GROUP_SIZE));
		sb.append("<!--LINE--></td></tr>");
		sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
		sb.append(RKConsts.messagesBundle.getString("licensedetails.company"));
		sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
		sb.append(getCompanyName());
		sb.append("<!--LINE--></td></tr>");
		sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
		sb.append(RKConsts.messagesBundle.getString("licensedetails.product"));
		sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
		sb.append(getProductName());
		sb.append("<!--LINE--></td></tr>");
		sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
		sb.append(RKConsts.messagesBundle.getString("licensedetails.feature"));
		sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
		sb.append(getProductFeatureName());
		sb.append("<!--LINE--></td></tr>");
		sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
		sb.append(RKConsts.messagesBundle.getString("licensedetails.featuredescription"));
		sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
		sb.append(RKUtils.stringToHTMLString(getDescription(),swingHTML));
		sb.append("<!--LINE--></td></tr>");
		sb.append("<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->");
		sb.append(RKConsts.messagesBundle.getString("licensedetails.descriptorversion"));
		sb.append("<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">");
		// The version is printed as a double, so a value of 1 shows as "1.0".
		sb.append(getDescriptorVersion());
		sb.append("<!--LINE--></td></tr>");
		return RKUtils.removeSwingHtmlFormatting(sb.toString(),swingHTML);
	}
	
}
