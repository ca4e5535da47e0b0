package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.keys.core.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the class that descripes the license schema after it has been
 * unlocked.
 */
public class LicenseDataUnlocked extends LicenseData {

  public static final String TAG_LICENSES = "licenses";
  public static final String TAG_LICENSE = "license";
  public static final String TAG_REQUEST_CODE = "requestcode";
  public static final String TAG_LICENSE_KEY = "licensekey";
  public static final String TAG_DATE_ACTIVATED = "dateactivated";
  public static final String TAG_LAST_CHECKOUTS = "checkouts";
  public static final String TAG_LAST_CHECKOUT = "checkout";
  public static final String TAG_USES_USED = "usesused";
  public static final String TAG_SIGNATURE = "signature";
  public static final String A_TAG_VALUE = "value";
  public static final String A_TAG_FEATURE_ID = "featureid";
  public static final String A_TAG_USE = "use";
  public static final String A_TAG_KEY = "key";
  public static final String A_TAG_HARDWARE_ID = "hardwareid";

  private static Object syncObject = new Object();
  private static DocumentBuilderFactory prvFactory = null;
  private static DocumentBuilder prvBuilder = null;

  /**
   * Function will get the document builder.
   * If we are on the UI thread will return one that has been cached.
   * If we are on different threads we just return it without caching.
   */
  protected static DocumentBuilder getDocumentBuilder()
          throws ParserConfigurationException {
      // A DocumentBuilder is not guaranteed to be thread-safe, so one shared builder is handed out
      // only on the single Swing event dispatch thread. Every other thread gets a new builder on
      // each call.
      if (SwingUtilities.isEventDispatchThread()) {
        if (prvBuilder == null) {
          synchronized(syncObject) {
            if (prvBuilder == null) {
              prvFactory = XMLUtils.getSecuredDocumentBuilderFactory();
              prvBuilder = prvFactory.newDocumentBuilder();
            }
          }
        }
        return prvBuilder;
      }
      return XMLUtils.getSecuredDocumentBuilder();
  }

  /**
   * Will return a LicenseDataUnlocked. If the data sent in is already a
   * LicenseDataUnlocked then it will be cast down to that and returned.
   * Else a new LicenseDataUnlocked will be constructed and returned.
   */
  public static LicenseDataUnlocked getLicenseDataUnlocked(LicenseData data)
          throws RKException {
    if (data instanceof LicenseDataUnlocked) {
      // An instance that is already unlocked is returned as is, and its signature is not checked
      // again on this path.
      return(LicenseDataUnlocked)data;
    }
    return new LicenseDataUnlocked(data);
  }

  /**
   * Will take a locked version and emulates an unlocked version.
   * Checks the signature. Throws exception if data has been modified
   */
  protected LicenseDataUnlocked(LicenseData data) throws RKException {
    // Plain assignments, so this object shares the same keyData collection and checkout arrays
    // with the source rather than holding copies of them.
    companyID = data.companyID;
    dateActivated = data.dateActivated;
    dateActivatedSTR = data.dateActivatedSTR;
    fullFeatureID = data.fullFeatureID;
    keyData = data.keyData;
    lastCheckout = data.lastCheckout;
    lastCheckoutSTR = data.lastCheckoutSTR;
    productFeatureID = data.productFeatureID;
    productID = data.productID;
    requestCode = data.requestCode;
    signature = data.signature;
    usedCount = data.usedCount;

    // Check the signature before allowing it
    validateSignature();
    // The signature is checked after every field is copied, so it covers the full copied state. A
    // mismatch fails construction with code 3.
    if (! signatureValid) throw new RKException(3);
  }

  /**
   * In case someone wants to make a new Unlocked version from scratch.
   */
  public LicenseDataUnlocked(KeyData keyData) {
    // No signature is set here, so saveTo throws until a valid one is applied, for example through
    // setLockedWithSignature.
    this.keyData.add(keyData);
    companyID = keyData.getCompanyID();
    productID = keyData.getProductID();
    productFeatureID = keyData.getProductFeatureID();
    fullFeatureID = keyData.getFullFeatureID();
  }

  /**
   * Parses an XML file and turns it into an unlocked license.
   * If this is done on the UI thread then there is a good chance we will
   * get a cached bulider.
   */
  public LicenseDataUnlocked(InputStream in) throws RKException {
    try {
      Document document = getDocumentBuilder().parse(in);

      NodeList nl = document.getElementsByTagName(TAG_LICENSE);

      // Only the first license element is read. If there is none, the object stays empty and no
      // signature check is made.
      if(nl.getLength() > 0)
      {
        decodeXML((Element)nl.item(0));

        // Check the signature before allowing it
        validateSignature();
        if (! signatureValid) throw new RKException(3);
      }
    } catch(ParserConfigurationException ex) {
      throw new RKException(ex);
    } catch(SAXException ex) {
      throw new RKException(ex);
    } catch(IOException ex) {
      throw new RKException(ex);
    }
  }

  /**
   * Will take an XML element and turn it into an unlocked version.
   */
  protected void decodeXML(Element element) throws RKException {
    NodeList tmpNodeList;
    
    try {
      // First the company, product, and features
      setUnlockedFullFeatureID(Long.parseLong(element.getAttribute(A_TAG_FEATURE_ID)));
      
      // Get the request code
      tmpNodeList = element.getElementsByTagName(TAG_REQUEST_CODE);
      if(tmpNodeList.getLength() > 0)
      {
        RequestCode rq = new RequestCode(((Element)tmpNodeList.item(0)).
                getAttribute(A_TAG_VALUE));
        requestCode = rq;
      }

      // Next the key data info
      tmpNodeList = element.getElementsByTagName(TAG_LICENSE_KEY);
      for(int loop = 0;loop < tmpNodeList.getLength();loop++)
      {
        String licenseKey = ((Element)tmpNodeList.item(loop)).
                getAttribute(A_TAG_KEY);
        HardwareID hardwareID = new HardwareID(((Element)tmpNodeList.item(loop)).
                getAttribute(A_TAG_HARDWARE_ID));
        // Keys are appended to whatever keyData already holds, in document order.
        keyData.add(new KeyData(licenseKey, hardwareID));
      }

      // Get the date activated
      tmpNodeList = element.getElementsByTagName(TAG_DATE_ACTIVATED);
      if(tmpNodeList.getLength() > 0)
      {
        dateActivated = parseDateWithTimezone(((Element)tmpNodeList.item(0)).
                getAttribute(A_TAG_VALUE));
        dateActivatedSTR = ((Element)tmpNodeList.item(0)).
                getAttribute(A_TAG_VALUE);
      }

      // Get the date of the most recent checkouts
      tmpNodeList = element.getElementsByTagName(TAG_LAST_CHECKOUTS);
      if(tmpNodeList.getLength() > 0)
      {
        // We have at least one date
        tmpNodeList = ((Element)tmpNodeList.item(0)).getElementsByTagName(TAG_LAST_CHECKOUT);
        // The array size is the number of checkout elements. Each "use" attribute is 1-based and
        // must fall in 1..count, or the index is out of bounds. A repeated use value overwrites
        // its slot and leaves another slot null.
        lastCheckout = new Date[tmpNodeList.getLength()];
        lastCheckoutSTR = new String[lastCheckout.length];
        for(int loop = 0;loop < tmpNodeList.getLength();++ loop) {
          // Storing "use - 1" reverses the "loop + 1" written by buildDataElement, so use 1 lands
          // in index 0, the newest entry.
          lastCheckout[Integer.parseInt(((Element)tmpNodeList.item(loop)).
                  getAttribute(A_TAG_USE)) - 1] = parseDateWithTimezone(
                  ((Element)tmpNodeList.item(loop)).getAttribute(A_TAG_VALUE));
          lastCheckoutSTR[Integer.parseInt(((Element)tmpNodeList.item(loop)).
                  getAttribute(A_TAG_USE)) - 1] = ((Element)tmpNodeList.
                  item(loop)).getAttribute(A_TAG_VALUE);
        }
      }

      // Get the number of uses that have been used
      tmpNodeList = element.getElementsByTagName(TAG_USES_USED);
      if(tmpNodeList.getLength() > 0)
      {
        usedCount = Integer.parseInt(((Element)tmpNodeList.item(0)).
                getAttribute(A_TAG_VALUE));
      }

      // Get the signature
      tmpNodeList = element.getElementsByTagName(TAG_SIGNATURE);
      if(tmpNodeList.getLength() > 0)
      {
        signature = ((Element)tmpNodeList.item(0)).getAttribute(A_TAG_VALUE);
      }
    } catch (ParseException ex) {
      throw new RKException(ex);
    }
  }

  /**
   * Writes the license as XML to the given stream.
   */
  public RKResponse saveTo(OutputStream outStream) throws RKException {
    Document document;

    // Check the signature before allowing it
    validateSignature();
    // Nothing is written unless the current fields still match the signature.
    if (! signatureValid) throw new RKException(3);

    try {
      document = getDocumentBuilder().newDocument();

      Element descriptorData = buildDataElement(document);

      Element descriptorRoot = document.createElement(TAG_LICENSES);
      descriptorRoot.appendChild(descriptorData);
      document.appendChild(descriptorRoot);

      RKUtils.saveXML(document, outStream);

      return RKResponse.getDefaultOK();
    } catch (ParserConfigurationException ex) {
        throw new RKException(ex);
    } catch (IOException ex) {
        throw new RKException(ex);
    }
  }

  /**
   * Create the xml element
   */
  public Element buildDataElement(Document document) throws RKException {
    Element tmpElem;

    // Put the data into elements in our document
    Element descriptorRoot = document.createElement(TAG_LICENSE);
    descriptorRoot.setAttribute(A_TAG_FEATURE_ID, String.valueOf(fullFeatureID));
    
    tmpElem = document.createElement(TAG_REQUEST_CODE);
    // requestCode must be set here, or this line throws a NullPointerException.
    tmpElem.setAttribute(A_TAG_VALUE, requestCode.getRequestCode());
    descriptorRoot.appendChild(tmpElem);

    Iterator<KeyData> it = keyData.iterator();
    KeyData tmpData;
    while(it.hasNext())
    {
      tmpData = it.next();
      tmpElem = document.createElement(TAG_LICENSE_KEY);
      tmpElem.setAttribute(A_TAG_KEY, tmpData.getKeyString());
      tmpElem.setAttribute(A_TAG_HARDWARE_ID, tmpData.getHardwareID().getIDString());
      descriptorRoot.appendChild(tmpElem);
    }

    tmpElem = document.createElement(TAG_DATE_ACTIVATED);
    tmpElem.setAttribute(A_TAG_VALUE, dateActivatedSTR);
    descriptorRoot.appendChild(tmpElem);

    Element elemCheckouts = document.createElement(TAG_LAST_CHECKOUTS);
    descriptorRoot.appendChild(elemCheckouts);
    // The null test is on lastCheckout but the loop reads lastCheckoutSTR. The setters keep the
    // two in step: both null, or the same length.
    if (lastCheckout != null) {
      // At most five checkouts are written, numbered from 1, which matches the limit kept by
      // setUnlockedLastCheckout(Date).
      for (int loop = 0;loop < Math.min(lastCheckoutSTR.length, 5);++ loop) {
        tmpElem = document.createElement(TAG_LAST_CHECKOUT);
        tmpElem.setAttribute(A_TAG_USE, String.valueOf(loop + 1));
        tmpElem.setAttribute(A_TAG_VALUE, lastCheckoutSTR[loop]);
        elemCheckouts.appendChild(tmpElem);
      }
    }

    tmpElem = document.createElement(TAG_USES_USED);
    tmpElem.setAttribute(A_TAG_VALUE, String.valueOf(usedCount));
    descriptorRoot.appendChild(tmpElem);

    tmpElem = document.createElement(TAG_SIGNATURE);
    tmpElem.setAttribute(A_TAG_VALUE, getSignature());
    descriptorRoot.appendChild(tmpElem);

    return descriptorRoot;
  }

  /**
   * Return the full feature ID
   */
  public long getUnlockedFullFeatureID() {
    return fullFeatureID;
  }

  /**
   * Return the company ID
   */
  public int getUnlockedCompanyID() {
    return companyID;
  }

  /**
   * Return the product ID
   */
  public int getUnlockedProductID() {
    return productID;
  }

  /**
   * Return the product feature ID
   */
  public int getUnlockedProductFeatureID() {
    return productFeatureID;
  }

  /**
   * Return the key data iterator
   */
  public Iterator<KeyData> getUnlockedKeyData() {
    return keyData.iterator();
  }

  /**
   * Returns the licenseing request for this unlock
   */
  public RequestCode getUnlockedRequestCode() {
    return requestCode;
  }

  /**
   * Return the date activated as a string
   */
  public String getUnlockedDateActivatedSTR() {
    return dateActivatedSTR;
  }

  /**
   * Return the date activated
   */
  public Date getUnlockedDateActivated() {
    return dateActivated;
  }

  /**
   * Return the last checkouts as strings
   */
  public String[] getUnlockedLastCheckoutSTR() {
    return lastCheckoutSTR;
  }

  /**
   * Return the last checkouts as dates
   */
  public Date[] getUnlockedLastCheckout() {
    return lastCheckout;
  }

  /**
   * How many times this has been uses
   */
  public int getUnlockedUsedCount() {
    return usedCount;
  }

  /**
   * The signature when unlocked
   */
  public String getUnlockedSignature() {
    return signature;
  }

  /**
   * Set the company ID
   */
  public void setUnlockedCompanyID(int companyID) {
    this.companyID = companyID;
  }

  /**
   * Set the date activated as a string
   */
  public void setUnlockedDateActivatedSTR(String dateActivatedSTR) throws ParseException {
    // The Date and string forms are kept in step, and null clears both. A string that cannot be
    // parsed throws before either field changes.
    if (dateActivatedSTR != null) {
      dateActivated = parseDateWithTimezone(dateActivatedSTR);
    } else {
      dateActivated = null;
    }
    this.dateActivatedSTR = dateActivatedSTR;
  }

  /**
   * Set the date activated
   */
  public void setUnlockedDateActivated(Date dateActivated) {
    // The string form is derived from the Date so the two cannot disagree. Null clears both.
    this.dateActivated = dateActivated;
    if (dateActivated != null) {
      dateActivatedSTR = formatDateWithTimezone(dateActivated);
    } else {
      dateActivatedSTR = null;
    }
  }

  /**
   * Set the full ID and split it into the company, product and product
   * feature IDs.
   */
  public void setUnlockedFullFeatureID(long fullFeatureID) {
    this.fullFeatureID = fullFeatureID;
    // The value is appended with width 30 and read back as three consecutive 10-wide fields, 0–10,
    // 10–20 and 20–30. These give the company, product and product feature IDs.
    MiniByteAppender mbAppender = new MiniByteAppender(5);
    mbAppender.appendNumber(fullFeatureID, 30);
    companyID = (int)mbAppender.getNumber(0, 10);
    productID = (int)mbAppender.getNumber(10, 20);
    productFeatureID = (int)mbAppender.getNumber(20, 30);
  }

  /**
   * How many license keys are currently referenced
   */
  public final int getUnlockedKeyCount() {
    return keyData.size();
  }

  /**
   * Add a key to the list
   */
  public void addUnlockedKeyData(KeyData keyData) {
    this.keyData.add(keyData);
  }

  /**
   * If the last checkout info if updated this needs to be called.
   * This is here so we dont have to parse the date every time we get the input
   */
  private void updateUnlockedLastCheckoutStrs() {
    if (lastCheckout != null) {
      // A new array is built instead of rewriting the old one, so an array handed out earlier by
      // getUnlockedLastCheckoutSTR is left unchanged.
      String[] newLastCheckoutsSTR = new String[lastCheckout.length];
      for (int loop = 0;loop < lastCheckout.length;++ loop) {
        newLastCheckoutsSTR[loop] = formatDateWithTimezone(lastCheckout[loop]);
      }
      lastCheckoutSTR = newLastCheckoutsSTR;
    } else {
      lastCheckoutSTR = null;
    }
  }

  /**
   * Set the date as the latest use of the key
   */
  public void setUnlockedLastCheckout(Date checkoutDate) {
    //Add the date to the dates as the new first one
    if (lastCheckout != null) {
      // The newest date goes first, and the list is capped at five. For example, with five entries
      // the new array still has length 5. Old entries 0..3 move to 1..4 and the oldest is dropped.
      // With two entries the new array has length 3.
      Date[] checkoutDates = new Date[Math.min(lastCheckout.length + 1, 5)];
      for (int loop = 0;loop < checkoutDates.length - 1;++ loop) {
        checkoutDates[loop + 1] = lastCheckout[loop];
      }
      checkoutDates[0] = checkoutDate;
      lastCheckout = checkoutDates;
    } else {
      lastCheckout = new Date[] { checkoutDate };
    }
    // Parse it back to the string so we dont do it over and over again.
    updateUnlockedLastCheckoutStrs();
  }

  /**
   * If this is done by hand in unlocked format then this needs to be called
   */
  public void setUnlockedLastCheckout(Date[] lastCheckout) {
    // The caller's array is stored by reference, so later changes to it by the caller show up
    // here. Only the string form is rebuilt.
    this.lastCheckout = lastCheckout;

    // Parse it back to the string so we dont do it over and over again.
    updateUnlockedLastCheckoutStrs();
  }

  /**
   * Set the last checkouts from strings, parsing them into dates.
   */
  public void setUnlockedLastCheckoutSTR(String[] lastCheckoutSTR) throws ParseException {
    if (lastCheckoutSTR != null) {
      // If any string fails to parse, the exception leaves both fields as they were.
      Date[] lastCheckouts = new Date[lastCheckoutSTR.length];
      for (int loop = 0;loop < lastCheckouts.length;++ loop) {
        lastCheckouts[loop] = parseDateWithTimezone(lastCheckoutSTR[loop]);
      }
      lastCheckout = lastCheckouts;
    } else {
      lastCheckout = null;
    }
    this.lastCheckoutSTR = lastCheckoutSTR;
  }

  /**
   * Set the product feature ID
   */
  public void setUnlockedProductFeatureID(int productFeatureID) {
    this.productFeatureID = productFeatureID;
  }

  /**
   * Set the product ID
   */
  public void setUnlockedProductID(int productID) {
    this.productID = productID;
  }

  /**
   * Set the request code.
   */
  public void setUnlockedRequestCode(RequestCode requestCode) {
    this.requestCode = requestCode;
  }

  /**
   * Set how many uses we've done.
   */
  public void setUnlockedUsedCount(int usedCount) {
    this.usedCount = usedCount;
  }

  /**
   * Updates the lock signature. Make it locked
   */
  public void setLockedWithSignature(String signature) {
    this.signature = signature;
    // The signature is revalidated right away so that signatureValid reflects the new value before
    // any later saveTo.
    validateSignature();
  }
  
  /**
   * Will validate this key against its last checkouts.
   * Returns an RK Response OK if valid and one of the given hardware IDs
   * matches.
   */
  public final RKResponse validateUnlockedLicense(HardwareID[] hardwareID) {
    // Only the first key is validated. If there are no keys, next() throws NoSuchElementException.
    RKResponse tmpResponse = validateLicense(getUnlockedKeyData().next(), getUnlockedLastCheckout());

    // The hardware check runs only when the base validation passes. A mismatch returns the
    // response (2, 19) in place of the OK.
    if(tmpResponse.booleanValue()) {
      // Make sure the hardware ID is valid
      if (! validateUnlockedHardwareID(hardwareID)) {
        return new RKResponse(2, 19);
      }
    }

    return tmpResponse;
  }
  
  /**
   * Will check to make sure that there is a least one hardwareID is "in the
   * list" of supplied hardware IDs.
   */
  public boolean validateUnlockedHardwareID(HardwareID[] hardwareID) {
    Iterator<KeyData> keyIt = getUnlockedKeyData();

    // Returns true on the first match between any installed key and any supplied ID. An empty
    // array always gives false.
    while(keyIt.hasNext()) {
      KeyData installed = keyIt.next();
      String hardwareIDString = installed.getHardwareID().getIDString();

      for(int loop = 0;loop < hardwareID.length;loop++) {
        if(hardwareIDString.equals(hardwareID[loop].getIDString())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Will format the date given into the string format that the program wanted.
   */
  @Override
  public String formatDateWithTimezone(Date date) {
    return super.formatDateWithTimezone(date);
  }

  /**
   * Will parse the date given in the format provided by the program
   */
  @Override
  public Date parseDateWithTimezone(String date) throws ParseException {
    return super.parseDateWithTimezone(date);
  }
}
