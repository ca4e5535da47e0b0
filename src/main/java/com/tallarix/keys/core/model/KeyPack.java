package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.keys.core.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

//
///////////////////////////////////////////////////////////////////////////////
// -----------------------------------------------------------------------------------------------
//                                                   K e y P a c k
// -----------------------------------------------------------------------------------------------

/**
 * Class that contains all the keys, grouped by full feature ID.
 * 
 * Keys are returned in the order they were added. Keys with random-ID expiry are not kept.
 */

public class KeyPack {
    /**
     * This groups keys sharing one full feature ID. The first key added is the primary key and
     * stays so.
     */
    public static class GroupedKeyData {
        /**
         * @param _firstKey the primary key of the group
         */
        public GroupedKeyData(final KeyData _firstKey) {
            this.primaryKey = _firstKey;
            addKey(_firstKey);
        }

        /**
         * @return all keys in the group
         */
        public Iterator<KeyData> getAllData() {
            return this.allData.iterator();
        }

        /**
         * @return the primary key of the group
         */
        public KeyData getPrimaryKey() {
            return this.primaryKey;
        }

        /**
         * @param _key the key to add to the group
         */
        public void addKey(final KeyData _key) {
            this.allData.add(_key);
        }

        // Private Data:
        private KeyData primaryKey;
        /**
         * Order from getAllData is unspecified, and an equal key is not stored twice.
         */
        private Set<KeyData> allData = new HashSet<KeyData>();
    }

    // ------------------------------------------------------------------------
    // C o n s t r u c t o r s
    // ------------------------------------------------------------------------

    /**
     * Reads the key pack from an XML stream.
     *
     */
    public KeyPack(final InputStream _keyPackStream) throws RKException {
        super();

        try {
            final DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder ();
            final Document document = builder.parse (_keyPackStream);

            final NodeList nl = document.getElementsByTagName (KeyPack.TAG_KEYS);
            // Only the first keys element is read. With none, the pack stays empty and no error is
            // thrown.
            if (nl.getLength () > 0) {
                // Pass in the keys node
                decodeXML ((Element) nl.item (0));
            }

        } catch (final ParserConfigurationException e) {
            throw new RKException (e);
        } catch (final SAXException e) {
            throw new RKException (e);
        } catch (final IOException e) {
            throw new RKException (e);
        }

    }

    /**
     * @param _allKeys the keys to add
     */
    public KeyPack(final Collection<KeyData> _allKeys) {
        // Keys with random-ID expiry are filtered out by addKey.
        final Iterator<KeyData> keyIt = _allKeys.iterator();
        while (keyIt.hasNext()) {
            addKey(keyIt.next());
        }
    }

    public KeyPack() {
        super();
    }

    /**
     * Adds the license keys found under the given keys element.
     *
     * @param _keysElement the keys element
     *
     * @throws RKException if a key cannot be decoded
     */
    public void decodeXML(final Element _keysElement) throws RKException {
        final NodeList nl = _keysElement.getElementsByTagName (KeyPack.TAG_LICENSE_KEY);
        for (int i = 0; i < nl.getLength (); i++) {
            // A missing attribute comes back from DOM getAttribute as an empty string.
            final String licenseKey = ((Element) nl.item (i)).getAttribute (KeyPack.A_TAG_KEY);
            final HardwareID hardwareID =
                new HardwareID(((Element) nl.item (i)).getAttribute (KeyPack.A_TAG_HARDWARE_ID));
            addKey(new KeyData(licenseKey, hardwareID));
        }
    }

    /**
     * @return the keys in the pack
     */
    public Iterator<KeyData> getKeys() {
        return this.keys.iterator();
    }

    /**
     * @return the key groups in the pack
     */
    public Iterator<GroupedKeyData> getKeyGroups() {
        return this.packData.iterator();
    }

    /**
     * @return the number of keys in the pack
     */
    public int getKeyCount() {
        return this.keys.size();
    }

    /**
     * Adds a key unless its expiry uses a random ID.
     *
     * @param _data the key to add
     */
    public void addKey(final KeyData _data) {
        // Short-trial and number-of-uses expiries never enter the pack, so write never outputs
        // them.
        if (!(_data.getExpiryData() instanceof KeyExpiryRandomID)) {
            // keys is a LinkedHashSet, so it keeps insertion order and ignores duplicates.
            this.keys.add(_data);
            GroupedKeyData grouped = this.groupedKeyData.get(_data.getFullFeatureID());
            if (grouped != null) {
                grouped.addKey(_data);
            } else {
                grouped = new GroupedKeyData(_data);
                // packData keeps groups in creation order, and groupedKeyData indexes the same
                // groups by feature ID. Both must always change together.
                this.packData.add(grouped);
                this.groupedKeyData.put(_data.getFullFeatureID(), grouped);
            }
        }
    }

    /**
     * Removes the key and its whole feature group.
     *
     * @param _data the key to remove
     */
    public void removeKey(final KeyData _data) {
        // Only this key leaves keys. Other keys with the same feature ID stay in keys, but
        // getKeyGroup returns null for them afterwards.
        this.keys.remove(_data);
        final GroupedKeyData grouped = this.groupedKeyData.remove(_data.getFullFeatureID());
        // With no group found, grouped is null and nothing in packData is removed.
        this.packData.removeElement(grouped);
    }

    /**
     * Writes the key pack as XML.
     *
     * @param _stream the stream to write to
     *
     * @return the default OK response
     *
     * @throws RKException if the XML cannot be built or written
     */
    public RKResponse write(final OutputStream _stream) throws RKException {
        try {
            final DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder ();
            final Document document = builder.newDocument ();
            final Element keysElement = buildDescriptorElement (document);
            // The layout is a keypack root with one keys child. The stream constructor looks up
            // keys by tag name, so it reads this back.
            final Element rootElement = document.createElement (KeyPack.TAG_KEYPACK);
            rootElement.appendChild (keysElement);
            document.appendChild (rootElement);
            RKUtils.saveXML (document, _stream);

            // This always reports OK, and failures surface only as RKException.
            return RKResponse.getDefaultOK ();
        } catch (final ParserConfigurationException e) {
            throw new RKException (e);
        } catch (final IOException e) {
            throw new RKException (e);
        }
    }

    /**
     * @param _document the document to create the element in
     *
     * @return the keys element holding all license keys
     */
    protected Element buildDescriptorElement(final Document _document) {
        final Element keysRoot = _document.createElement (KeyPack.TAG_KEYS);
        // Keys are written in insertion order. Groups are not stored and are rebuilt when the XML
        // is read.
        final Iterator<KeyData> it = getKeys ();
        while (it.hasNext ()) {
            final KeyData keyData = it.next ();
            final Element elem = _document.createElement (KeyPack.TAG_LICENSE_KEY);
            elem.setAttribute (KeyPack.A_TAG_KEY, keyData.getKeyString ());
            elem.setAttribute (KeyPack.A_TAG_HARDWARE_ID, keyData.getHardwareID ().getIDString ());
            keysRoot.appendChild (elem);
        }
        return keysRoot;
    }

    /**
     * @param key Key to get group for
     * 
     * @return the group of the key's full feature ID
     */
    public GroupedKeyData getKeyGroup(KeyData key) {
        // This returns null when no key in the pack has that full feature ID.
        return this.groupedKeyData.get(key.getFullFeatureID());
    }

    // ------------------------------------------------------------------------
    // C o n s t a n t s
    // ------------------------------------------------------------------------

    public static final String TAG_KEYPACK       = "keypack";
    public static final String TAG_KEYS          = "keys";
    public static final String TAG_LICENSE_KEY   = "licensekey";
    public static final String A_TAG_HARDWARE_ID = "hardwareid";
    public static final String A_TAG_KEY         = "key";

    // ------------------------------------------------------------------------
    // P r i v a t e A t t r i b u t e s
    // ------------------------------------------------------------------------
    private Set<KeyData>                keys       = new LinkedHashSet<KeyData>();
    private Vector<GroupedKeyData>      packData   = new Vector<GroupedKeyData>();
    private Map<Long, GroupedKeyData> groupedKeyData = new HashMap<Long, GroupedKeyData>();
}
