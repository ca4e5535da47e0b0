package com.tallarix.keys.core.ui;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.util.RKUtils;

/**
 * Builds an HTML description of a license, its descriptor, key data
 * and an optional response status.
 */
public class RKLicenseDetailsMessage {

	/**
	 * Stays null when the message is built from key data alone; getFormattedMessage then skips the
	 * license section.
	 */
	private LicenseDescriptor licenseDescriptor = null;

	private LicenseData licenseData = null;

	private RKResponse response = null;

	/**
	 * Set only by the descriptor-and-key-data constructor. When it is null, getKeyData() falls
	 * back to the license data's first key.
	 */
	private KeyData keyData = null;

	private boolean compact = false;

	/**
	 * Constructs a license details message directly
	 * from sub-parts. This allows a message to be built
	 * when there isn't full license data to work with.
	 *
	 * @param descriptor		[in] product descriptor needed
	 * @param keyData			[in] details about the key
	 */
	public RKLicenseDetailsMessage(LicenseDescriptor descriptor, KeyData keyData) {
		// This constructor leaves licenseData and response null. The output therefore includes the
		// feature ID row and the key-data section, but no status title.
		super();

		this.keyData = keyData;
		this.licenseDescriptor = descriptor;
	}

	/**
	 * Constructs a license details message directly
	 * from sub-parts. This constructor is identical
	 * to calling RKLicenseDetailsMessage(descriptor, data, null).
	 *
	 * @param descriptor		[in] descriptor for the license data
	 * @param data				[in] license observed
	 */
	public RKLicenseDetailsMessage(LicenseDescriptor descriptor, LicenseData data) {
		super();

		this.licenseDescriptor = descriptor;
		this.licenseData = data;
		this.response = null;
	}

	/**
	 * Constructs a license details message directly
	 * from sub-parts, including the response status
	 * to show.
	 *
	 * @param descriptor		[in] descriptor for the license data
	 * @param data				[in] license observed
	 * @param response			[in] response status to display
	 */
	public RKLicenseDetailsMessage(LicenseDescriptor descriptor, LicenseData data, RKResponse response) {
		super();

		this.licenseDescriptor = descriptor;
		this.licenseData = data;
		this.response = response;
	}


	/**
	 * Sets whether or not to display the results in a compact form for UI viewing.
	 *
	 * @param compact			whether to compact the detail information for viewing.
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * @return whether this message is supposed to be displayed in compact format
	 */
	public boolean isCompact() {
		return compact;
	}

	/**
	 * @return the license data object given for this message, if exists.
	 */
	public LicenseData getLicenseData() {
		return licenseData;
	}

	/**
	 * @return the license descriptor object given for this message, if exists.
	 */
	public LicenseDescriptor getLicenseDescriptor() {
		return licenseDescriptor;
	}

	/**
	 * @return the status of the license observed.
	 */
	public RKResponse getResponse() {
		return response;
	}

	/**
	 * @return the key data associated with this license
	 */
	public KeyData getKeyData() {
		// Explicitly supplied key data wins over any key data held by the license.
		if( keyData != null ) {
			return keyData;
		} else if( licenseData != null ) {
			// Only the first element from the license's key data is returned.
			return licenseData.getKeyData().next();
		} else {
			return null;
		}
	}

	/**
	 * Provides a formatted string based upon the details available.
	 * This is identical to calling getFormattedMessage(boolean swingHTML)
	 * with false as the argument.
	 *
	 * @return the formatted license details in text / HTML.
	 */
	public String getFormattedMessage() {
		return getFormattedMessage(false);
	}

	/**
	 * Provides a formatted string based upon the details available.
	 * This is identical to calling getFormattedMessage(boolean swingHTML, boolean compact)
	 * with the compact flag set on this message.
	 *
	 * @param swingHTML			whether the string returned should be compliant with
	 * Swing's subset of HTML.
	 *
	 * @return the formatted license details in text / HTML.
	 */
	public String getFormattedMessage(boolean swingHTML) {
		// Uses the compact flag stored on this message, not a caller-supplied one.
		return getFormattedMessage(swingHTML, isCompact());
	}

	/**
	 * Provides a formatted string based upon the details available.
	 *
	 * @param swingHTML			whether the string returned should be compliant with
	 * Swing's subset of HTML.
	 *
	 * @param compact			whether to compact the detail information to a user-viewable
	 * form.  This only takes effect when "swingHTML" is also true.
	 *
	 * @return the formatted license details in text / HTML.
	 */
	public String getFormattedMessage(boolean swingHTML, boolean compact) {
		StringBuffer sb = new StringBuffer();

		// Every marker comment is written in pairs around its text: ALL wraps the whole table, and
		// TITLE, LINE and LONG wrap cell contents. The finished string is passed to
		// removeSwingHtmlFormatting at the end.
		sb.append( "<html><table cellpadding=\"1\" cellspacing=\"0\" width=\"100%\" style=\"padding: 5px;\"><!--ALL-->" );

		if( response != null ) {
			String responseTitle = null;
			// Warning, no-licence and error types pick the warn, no_license and error titles.
			// Every other value, including TYPE_OK, shows the ok title.
			switch(response.getResponseType()) {
			case RKResponse.TYPE_WARN:
				responseTitle = RKConsts.messagesBundle.getString("licensedetails.title.warn");
				break;
			case RKResponse.TYPE_NO_LICENSE:
				responseTitle = RKConsts.messagesBundle.getString("licensedetails.title.no_license");
				break;
			case RKResponse.TYPE_ERROR:
				responseTitle = RKConsts.messagesBundle.getString("licensedetails.title.error");
				break;
			default:
				responseTitle = RKConsts.messagesBundle.getString("licensedetails.title.ok");
				break;
			}

			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );
			sb.append( "<tr><td colspan=\"2\" align=\"center\"><strong><!--TITLE-->" ).append(responseTitle).append("<!--TITLE--></strong></td></tr>" );
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );
		}


		if( licenseDescriptor != null ) {
			sb.append( "<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->" ).append( RKConsts.messagesBundle.getString("licensedetails.company") ).append( "<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">" ).append( licenseDescriptor.getCompanyName() ).append( "<!--LINE--></td></tr>" );
			sb.append( "<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->" ).append( RKConsts.messagesBundle.getString("licensedetails.product") ).append( "<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">" ).append( licenseDescriptor.getProductName()    ).append( "<!--LINE--></td></tr>" );
			sb.append( "<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->" ).append( RKConsts.messagesBundle.getString("licensedetails.feature") ).append( "<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">" ).append( licenseDescriptor.getProductFeatureName()     ).append( "<!--LINE--></td></tr>" );

			// The feature ID row is written only when no license data is present. With license
			// data, that section is appended further down instead.
			if( licenseData == null ) {
				sb.append( "<tr><td align=\"right\" style=\"padding-right: 5px;\"><nobr><strong><!--LINE-->" ).append( RKConsts.messagesBundle.getString("licensedetails.featureid") ).append( "<!--LINE--></strong></nobr></td><td align=\"left\" width=\"100%\">" ).append( licenseDescriptor.getFullFeatureIDString()    ).append( "<!--LINE--></td></tr>" );
			}
		}

		// The response's extra rows sit after the descriptor rows and before the license section,
		// so the status detail reads next to the product it concerns.
		if( response != null ) {
			sb.append(response.toExtraInfoString(swingHTML));
		}


		// License data takes precedence. Key data is printed only when licenseData is null, which
		// is the case only for the key-data constructor.
		if( licenseData != null ) {
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );
			sb.append( "<tr><td colspan=\"2\" align=\"center\"><strong><!--TITLE-->" ).append(RKConsts.messagesBundle.getString("licensedetails.title")).append("<!--TITLE--></strong></td></tr>" );
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );

			sb.append(licenseData.toString(swingHTML));
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );
		} else if( keyData != null ) {
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );
			sb.append( "<tr><td colspan=\"2\" align=\"center\"><strong><!--TITLE-->" ).append(RKConsts.messagesBundle.getString("licensedetails.title")).append("<!--TITLE--></strong></td></tr>" );
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );

			sb.append(keyData.toString(swingHTML));
			sb.append( "<tr><td colspan=\"2\"><hr><!--SECTION--></td></tr>" );
		}

		if( licenseDescriptor != null ) {
			// Compact output needs both flags. It drops the label cell and lets the description
			// span both columns.
			if( swingHTML && compact ) {
				sb.append( "<tr><td colspan=\"2\">").append(RKUtils.stringToHTMLString(licenseDescriptor.getDescription(), swingHTML)).append("</td></tr>" );
			} else {
				sb.append( "<tr><td align=\"right\" valign=\"top\" style=\"padding-right: 5px;\"><nobr><strong><!--LONG-->" ).append( RKConsts.messagesBundle.getString("licensedetails.featuredescription") ).append( "<!--LONG--></strong></nobr></td><td align=\"left\" valing=\"top\" width=\"100%\">" ).append( RKUtils.stringToHTMLString(licenseDescriptor.getDescription(), swingHTML)  ).append( "<!--LONG--></td></tr>" );
			}
		}

		sb.append( "<!--ALL--></table></html>" );

		// The same swingHTML flag used for the fragments is passed here, so the final markup
		// matches the target.
		return RKUtils.removeSwingHtmlFormatting(sb.toString(), swingHTML);
	}
}
