/*
 * Holds the message-bundle lookup for the keys package. A shared ResourceBundle named RKMessages
 * is loaded once when the class initializes, and two static helpers fetch a string by key,
 * optionally running it through MessageFormat. The long list of String constants are bundle keys,
 * not display text. Callers pass one of them to getMessage or getFormattedMessage to get the
 * localized text, and RKException resolves its numeric codes through the same getMessage. Because
 * the bundle is loaded in a static initializer, a missing RKMessages resource fails the first use
 * of this class, not the first lookup.
 */
package com.tallarix.keys.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * All members are static, so callers reach the bundle and the keys without creating an instance.
 */
public class RKConsts {
	/**
	 * Base name with no package prefix, so ResourceBundle searches the classpath root, e.g.
	 * RKMessages.properties, or a locale variant such as RKMessages_fr.properties, which is chosen
	 * when the default locale is French.
	 */
	public static final String BUNDLE_NAME = "RKMessages";
	
	/**
	 * Resolved for the JVM default locale during class initialization, so a later
	 * Locale.setDefault does not change it. The field is public and not final: assigning another
	 * bundle redirects every later getMessage call, including those made by RKException.
	 */
	public static ResourceBundle messagesBundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	/**
	 * Returns no fallback text. A key absent from the bundle and its parents throws
	 * MissingResourceException, and a null key throws NullPointerException, so each constant below
	 * needs a matching entry in RKMessages.
	 */
	public static String getMessage(String messageCode) {
		return messagesBundle.getString(messageCode);
	}
	
	/**
	 * Looks up the pattern, then substitutes formatData by position: the pattern "{0} of {1} keys"
	 * with {3, 5} yields "3 of 5 keys". MessageFormat treats a single quote as an escape, so an
	 * apostrophe in the bundle text must be written twice to appear. Numbers are rendered with the
	 * default locale's grouping, e.g. 1234 becomes "1,234" in English.
	 */
	public static String getFormattedMessage(String messageCode, Object[] formatData) {
		return  MessageFormat.format(getMessage(messageCode), formatData);
	}
	
	//this information used to format expiry details for product key entries.
	public static final String KEY_EXPIRY_DATE = "keyexpiry.date";
	/**
	 * As with every constant here, only the lookup key lives in code. The wording and any {n}
	 * placeholders live in RKMessages, so changing displayed text means editing the bundle, not
	 * these values.
	 */
	public static final String KEY_EXPIRY_NONE = "keyexpiry.none";
	public static final String KEY_EXPIRY_SHORT = "keyexpiry.shorttrial";
	public static final String KEY_EXPIRY_NUMUSES = "keyexpiry.numuses";
	
	/**
	 * Single-word labels not tied to one dialog, so the same translation is reused wherever the
	 * word appears.
	 */
	public static final String GENERAL_OR = "general.or";
	public static final String GENERAL_OK = "general.ok";
	public static final String GENERAL_INSTALL = "general.install";
	public static final String GENERAL_CANCEL = "general.cancel";
	public static final String GENERAL_CLOSE = "general.close";
	public static final String GENERAL_BROWSE = "general.browse";
	public static final String GENERAL_UNKNOWN = "general.unknown";
	public static final String GENERAL_YES = "general.yes";
	public static final String GENERAL_NO = "general.no";
	public static final String GENERAL_COPY_CLIP = "general.copyclip";
	public static final String GENERAL_PASTE_CLIP = "general.pasteclip";
	public static final String GENERAL_ERROR = "general.error";
	public static final String GENERAL_WARN = "general.warn";
	public static final String GENERAL_PRINT = "general.print";
	
	/**
	 * Labels for nodes of the license tree.
	 */
	public static final String TREE_LICENSES = "tree.licenses";
	public static final String TREE_AVAILABLE = "tree.available";
	public static final String TREE_ACTIVE = "tree.active";
	public static final String TREE_NONE = "tree.none";
	
	public static final String BUTTON_INSTALLKEYPACK = "dialog.button.installkeypack";
	public static final String BUTTON_UPDATELICENSE = "dialog.button.updatelicense";
	
	/**
	 * Dialog message keys come in TITLE/TEXT pairs that share a stem, e.g.
	 * dialog.installkeypack.nokeys.title and dialog.installkeypack.nokeys.text. A new message
	 * therefore takes a constant pair here and two entries in the bundle.
	 */
	public static final String DIALOG_TITLE_INSTALLKEYPACK = "dialog.installkeypack.title";
	public static final String DIALOG_INSTALLKEYPACK_INSTALLMESSAGE_TITLE = "dialog.installkeypack.installmessage.title";
	public static final String DIALOG_INSTALLKEYPACK_INSTALLMESSAGE_TEXT = "dialog.installkeypack.installmessage.text";
	public static final String DIALOG_INSTALLKEYPACK_NOKEYSMESSAGE_TITLE = "dialog.installkeypack.nokeys.title";
	public static final String DIALOG_INSTALLKEYPACK_NOKEYSMESSAGE_TEXT = "dialog.installkeypack.nokeys.text";
	public static final String DIALOG_INSTALLKEYPACK_NOINSTALLMESSAGE_TITLE = "dialog.installkeypack.noinstall.title";
	public static final String DIALOG_INSTALLKEYPACK_NOINSTALLMESSAGE_TEXT = "dialog.installkeypack.noinstall.text";
	public static final String DIALOG_INSTALLKEYPACK_EMPTYPACKMESSAGE_TITLE = "dialog.installkeypack.emptypack.title";
	public static final String DIALOG_INSTALLKEYPACK_EMPTYPACKMESSAGE_TEXT = "dialog.installkeypack.emptypack.text";
	public static final String DIALOG_INSTALLKEYPACK_INVALIDPACKMESSAGE_TITLE = "dialog.installkeypack.invalidpack.title";
	public static final String DIALOG_INSTALLKEYPACK_INVALIDPACKMESSAGE_TEXT = "dialog.installkeypack.invalidpack.text";
	public static final String DIALOG_INSTALLKEYPACK_FILEACCESSMESSAGE_TITLE = "dialog.installkeypack.fileaccess.title";
	public static final String DIALOG_INSTALLKEYPACK_FILEACCESSMESSAGE_TEXT = "dialog.installkeypack.fileaccess.text";
	public static final String DIALOG_ERRORPANEL_NOLOADKEY_TITLE = "dialog.errorpanel.noloadkey.title";
	public static final String DIALOG_ERRORPANEL_NOLOADKEY_TEXT = "dialog.errorpanel.noloadkey.text";
	
	public static final String DIALOG_TITLE_UPDATELICENSE = "dialog.updatelicense.title";
	public static final String DIALOG_UPDATELICENSE_INSTALLMESSAGE_TITLE = "dialog.updatelicense.installmessage.title";
	public static final String DIALOG_UPDATELICENSE_INSTALLMESSAGE_TEXT = "dialog.updatelicense.installmessage.text";
	public static final String DIALOG_UPDATELICENSE_NODECODEMESSAGE_TITLE = "dialog.updatelicense.nodecode.title";
	public static final String DIALOG_UPDATELICENSE_NODECODEMESSAGE_TEXT = "dialog.updatelicense.nodecode.text";
	public static final String DIALOG_UPDATELICENSE_NOINSTALLMESSAGE_TITLE = "dialog.updatelicense.noinstall.title";
	public static final String DIALOG_UPDATELICENSE_NOINSTALLMESSAGE_TEXT = "dialog.updatelicense.noinstall.text";
	
	public static final String DIALOG_TITLE_CURRENTLICENSE = "dialog.currentlicense.title";
	
	public static final String DIALOG_TITLE_FEATUREDETAILS = "dialog.featuredetails.title";
	
	public static final String DIALOG_TITLE_LICENSECOMPARE = "dialog.licensecompare.title";
	public static final String DIALOG_LICENSETREE_REFRESHERROR_TITLE = "dialog.licensetree.refresherror.title";
	public static final String DIALOG_LICENSETREE_REFRESHERROR_TEXT = "dialog.licensetree.refresherror.text";
	
	/**
	 * Key for the description shown for the key-pack filter in a file chooser.
	 */
	public static final String FILECHOOOSER_FILTER_KEYPACK = "filechooser.filter.keypack";
	
	public static final String LICENSECOMPARE_MESSAGE = "licensecompare.message";
	public static final String LICENSECOMPARE_NEWLICENSE = "licensecompare.newlicense";
	public static final String LICENSECOMPARE_CURRENTLICENSE = "licensecompare.currentlicense";
	
	/**
	 * Header keys for the key-pack table columns. ResourceBundle keys are case-sensitive, so each
	 * value must match its bundle entry letter for letter, including capitals.
	 */
	public static final String KEYPACK_COLUMN_HEADER_FULL_FEATURE_ID = "keypack.column.header.fullfeatureid";
	public static final String KEYPACK_COLUMN_HEADER_COMPANY = "keypack.column.header.company";
	public static final String KEYPACK_COLUMN_HEADER_PRODUCT = "keypack.column.header.product";
	public static final String KEYPACK_COLUMN_HEADER_FEATURE = "keypack.column.header.Feature";
	public static final String KEYPACK_COLUMN_HEADER_TYPE = "keypack.column.header.type";
	public static final String KEYPACK_COLUMN_HEADER_NUMUSERS = "keypack.column.header.numusers";
	public static final String KEYPACK_COLUMN_HEADER_EXPIRES = "keypack.column.header.expires";
	public static final String KEYPACK_COLUMN_HEADER_INSTALL = "keypack.column.header.install";
	public static final String KEYPACK_COLUMN_HEADER_DETAILS = "keypack.column.header.details";
	 
	/**
	 * Key for the content of the details cells, separate from that column's header key above.
	 */
	public static final String KEYPACK_COLUMN_DETAILS = "keypack.column.details";
	
	//license details panel strings
	public static final String LD_KEYPACK = "licensedetails.keypack";
	/**
	 * The title.* keys select the panel heading by license status (ok, warn, no license, error).
	 * The type.values.* keys label the license-type field.
	 */
	public static final String LD_TITLE_OK = "licensedetails.title.ok";
	public static final String LD_TITLE_WARN = "licensedetails.title.warn";
	public static final String LD_TITLE_NO_LICENSE = "licensedetails.title.no_license";
	public static final String LD_TITLE_ERROR = "licensedetails.title.error";
	public static final String LD_TITLE_DESCRIPTOR = "licensedetails.title.descriptor";
	public static final String LD_DESCRIPTORVERSION = "licensedetails.descriptorversion";
	public static final String LD_TITLE = "licensedetails.title";
	public static final String LD_COMPANY = "licensedetails.company";
	public static final String LD_PRODUCT = "licensedetails.product";
	public static final String LD_FEATURE = "licensedetails.feature";
	public static final String LD_STATUS = "licensedetails.status";
	public static final String LD_TYPE = "licensedetails.type";
	public static final String LD_TYPE_FLOAT = "licensedetails.type.values.float";
	public static final String LD_TYPE_NODE = "licensedetails.type.values.nodelocked";
	public static final String LD_TYPE_SITE = "licensedetails.type.values.site";
	public static final String LD_TYPE_OTHER = "licensedetails.type.values.other";
	public static final String LD_NUMUSERS = "licensedetails.numusers";
	public static final String LD_EXPIRES = "licensedetails.expires";
	public static final String LD_EXPIRES_UNLIMITED_USERS = "licensedetails.numusers.values.unlimited";
	public static final String LD_FEATUREID = "licensedetails.featureid";
	public static final String LD_REQUESTCODE = "licensedetails.requestcode";
	public static final String LD_LICENSEKEY = "licensedetails.licensekey";
	public static final String LD_FEATUREDESCRIPTION = "licensedetails.featuredescription";
	public static final String LD_HARDWARE_ID = "licensedetails.hardwareid";
	public static final String LD_KEYVERSION = "licensedetails.keyversion";
	public static final String LD_SIGNATURE = "licensedetails.keyversion";
	public static final String LD_FILE = "licensedetails.file";
	public static final String LD_EXCEPTION = "licensedetails.exception";
	
	/**
	 * These keys share the rkexception.code. prefix but are not in RKException.CODE_STRINGS, so
	 * the code-only RKException constructors cannot reach them. They must be looked up by key,
	 * e.g. with getMessage, and passed in as a message string.
	 */
	public static final String EXCEPTION_HARDWARE_CACHE_LOAD = "rkexception.code.hardware_cache_load";
	public static final String EXCEPTION_HARDWARE_CACHE_CORRUPT = "rkexception.code.hardware_cache_corrupt";
	public static final String EXCEPTION_HARDWARE_CACHE_SAVE = "rkexception.code.hardware_cache_save";
	public static final String EXCEPTION_LOCAL_KEY_REFRESH = "rkexception.code.local_key_refresh";
	public static final String EXCEPTION_ALL_LICENSE_DATA_LOAD = "rkexception.code.all_license_data_load";
	
	/**
	 * Plain exception message keys, looked up directly by key rather than through a numeric code.
	 */
	public static final String EXCEPTION_NO_HARDWARE_IDS = "rkexception.nohardwareidentifiers";
	public static final String EXCEPTION_LOAD_HARDWARE_ID = "rkexception.loadhardwareidentifier";
	public static final String EXCEPTION_LICENSE_DATA_LOAD = "rkexception.license_data_load";
	public static final String EXCEPTION_LICENSE_DATA_LOAD_SIMPLE = "rkexception.license_data_load.simple";
	public static final String EXCEPTION_LICENSE_DATA_EDIT_LOAD = "rkexception.license_data_edit_load";
	public static final String EXCEPTION_LICENSE_DATA_EDIT_LOCK = "rkexception.license_data_edit_lock";
	public static final String EXCEPTION_LICENSE_DATA_CHECKOUT_SAVE = "rkexception.license_data_checkout_save";
	public static final String EXCEPTION_LICENSE_DATA_REMOVE = "rkexception.license_data_remove";
	public static final String EXCEPTION_LICENSE_DATA_PRINT = "rkexception.license_data_print";
	public static final String EXCEPTION_DESCRIPTOR_LOAD = "rkexception.descriptor_load";
	public static final String EXCEPTION_DESCRIPTOR_REMOVE = "rkexception.descriptor_remove";
	public static final String EXCEPTION_DESCRIPTOR_INSTALL = "rkexception.descriptor_install";
	public static final String EXCEPTION_NO_KEYS = "rkexception.no_keys";
}
