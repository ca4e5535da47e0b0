package com.tallarix.keys.core.ui.table;

import com.tallarix.keys.core.RKConsts;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.KeyExpiryDate;
import com.tallarix.keys.core.model.KeyPack;
import com.tallarix.keys.core.model.KeyPack.GroupedKeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.ui.ErrorPanel;
import com.tallarix.keys.core.ui.LicenseComparePanel;
import com.tallarix.keys.core.ui.RKLicenseDetailsMessage;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

/**
 * This class represents the table model presenting the key groups of a
 * {@link KeyPack} that is being installed.
 *
 */
public class KeyPackInstallTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 8125090924821664712L;

	/**
	 * Sentinel returned by getColumnDataSize when a column should take whatever width remains
	 * rather than a measured one.
	 */
	public static final int COLUMN_SIZE_FILL = -1;

	/*
	 * Column Indexes
	 */
	public static final int KEYPACK_COLUMN_NUMBER_COMPANY = 0;
	public static final int KEYPACK_COLUMN_NUMBER_PRODUCT = 1;
	public static final int KEYPACK_COLUMN_NUMBER_FEATURE = 2;
	public static final int KEYPACK_COLUMN_NUMBER_TYPE = 3;
	public static final int KEYPACK_COLUMN_NUMBER_NUMUSERS = 4;
	public static final int KEYPACK_COLUMN_NUMBER_EXPIRES = 5;
	public static final int KEYPACK_COLUMN_NUMBER_INSTALL = 6;
	public static final int KEYPACK_COLUMN_NUMBER_DETAILS = 7;
	public static final int KEYPACK_COLUMN_NUMBER_FULL_FEATURE_ID = 8;

	/**
	 * Each view column index is an index into this array, not a field number. getValueAt,
	 * getColumnName and the sizing methods translate through it, so reordering or dropping entries
	 * changes the visible layout without touching the switches. COMPANY is not listed, so its
	 * cases are never reached.
	 */
	public static final int[] COLUMNS = { KEYPACK_COLUMN_NUMBER_FULL_FEATURE_ID, KEYPACK_COLUMN_NUMBER_PRODUCT, KEYPACK_COLUMN_NUMBER_FEATURE, KEYPACK_COLUMN_NUMBER_TYPE, KEYPACK_COLUMN_NUMBER_NUMUSERS, KEYPACK_COLUMN_NUMBER_EXPIRES, KEYPACK_COLUMN_NUMBER_INSTALL, KEYPACK_COLUMN_NUMBER_DETAILS };

	private LicenseUtils utils;

    private Vector<TableKeyGroups> packData  = new Vector<TableKeyGroups>();
    private Component owner;

    /**
     * This button is never shown. It exists only so its minimum width can size the details column.
     */
    private JButton button = new JButton(RKConsts.getMessage("keypack.column.header.details"));

    /**
     * Construct the default instance
     *
     *
     * @param utils			The LicenseUtils to use
     */
    public KeyPackInstallTableModel(LicenseUtils utils){

    	this.utils = utils;
    }

    /**
     * Construct based on the passed instance of {@link KeyPack}
     *
     * @param utils			The LicenseUtils to use
     * @param pack			The {@link KeyPack} being installed
     */
    public KeyPackInstallTableModel(LicenseUtils utils,KeyPack pack){

    	this.utils = utils;
        setKeyPack(pack);
    }

    /**
     * This method will set the contained data to the new values indicated by the
     * passed {@link KeyPack}.
     *
     * @param pack									The KeyPack to present
     * @return 										The response
     */
    public RKResponse setKeyPack(KeyPack pack){

    	RKException 	combinedException = null;
    	HardwareID[]	hardwareIDs = null;

    	packData.clear();

    	// Retrieve hardwareID information
    	try{

    		// Hardware IDs are read with false first. If that fails, they are read again with
    		// true. If both fail, an empty array is used so every group still gets a row.
    		hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(false);

    	}catch(RKException ex){

    		if (combinedException != null)
    			combinedException.appendAdditionalException(ex);
    		else
    			combinedException = ex;

    		try{

        		hardwareIDs = utils.getHardwareIDManager().getHardwareIDs(true);

        	}catch(RKException eex){

        		if (combinedException != null)
        			combinedException.appendAdditionalException(eex);
        		else
        			combinedException = eex;

        		hardwareIDs = new HardwareID[0];
        	}
    	}

    	//Add the groups
    	Iterator<GroupedKeyData> it = pack.getKeyGroups();

    	while(it.hasNext()){

    		try{

    			addKeyGroup(it.next(),hardwareIDs);

    		}catch(RKException ex){

    			if (combinedException != null)
        			combinedException.appendAdditionalException(ex);
        		else
        			combinedException = ex;
    		}
    	}

        // The whole row set was replaced, so listeners are told the structure changed rather than
        // individual rows.
        fireTableStructureChanged();

    	// One response carries every collected error, and the first exception holds the later
    	// ones.
    	if (combinedException != null)
    		return new RKResponse(combinedException);

    	return RKResponse.getDefaultOK();
    }

    /**
     * This method will build a {@link KeyPack} particular with the keys selected by the
     * installation routine.
     *
     * @return The {@link KeyPack} in question
     */
    public KeyPack getKeyPack(){

    	KeyPack retPack = new KeyPack();

    	Iterator<TableKeyGroups> it = packData.iterator();

    	while(it.hasNext()){

    		TableKeyGroups data = it.next();

    		// Only rows left checked are copied, and every key of the group goes in, not just the
    		// primary key.
    		if(data.getInstall()){

    			Iterator<KeyData> keyIt = data.getGroupedData().getAllData();

    			while(keyIt.hasNext())
    				retPack.addKey(keyIt.next());
    		}
    	}

    	return retPack;
    }

    /**
     * Set the owner of the dialog that will be showing these contents
     *
     * @param owner			The dialog opening this content
     */
    public void setOwner(Component owner){

    	this.owner = owner;
    }

    /**
     * Get the owner of the dialog that will be showing these contents
     *
     * @return				The dialog opening this content
     */
    public Component getOwner(){

    	return owner;
    }

	@Override
	public int getColumnCount() {

		return COLUMNS.length;
	}

	@Override
	public int getRowCount() {

		return packData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		TableKeyGroups data = packData.elementAt(rowIndex);

		int field = COLUMNS[columnIndex];

		switch(field){

		case KEYPACK_COLUMN_NUMBER_COMPANY:

			return data.getDescriptor().getCompanyName();

		case KEYPACK_COLUMN_NUMBER_PRODUCT:

			return data.getDescriptor().getProductName();

		case KEYPACK_COLUMN_NUMBER_FEATURE:

			return data.getDescriptor().getProductFeatureName();

		case KEYPACK_COLUMN_NUMBER_TYPE:

			return data.getGroupedData().getPrimaryKey().getLicenseTypeStr();

		case KEYPACK_COLUMN_NUMBER_NUMUSERS:

			// A user count of zero or below is shown as unlimited.
			if (data.getGroupedData().getPrimaryKey().getNumUsers() > 0)
				return String.valueOf(data.getGroupedData().getPrimaryKey().getNumUsers());

			return RKConsts.getMessage("licensedetails.numusers.values.unlimited");

		case KEYPACK_COLUMN_NUMBER_EXPIRES:

			return data.getGroupedData().getPrimaryKey().getExpiryData().toString();

		case KEYPACK_COLUMN_NUMBER_INSTALL:

			return data.getInstall();

		case KEYPACK_COLUMN_NUMBER_DETAILS:

			return data.getDetailsButton();

		case KEYPACK_COLUMN_NUMBER_FULL_FEATURE_ID:

			return data.getGroupedData().getPrimaryKey().getFullFeatureIDString();
		}

		return null;
	}

	@Override
	public String getColumnName(int col) {

		int field = COLUMNS[col];

		switch(field){

		case KEYPACK_COLUMN_NUMBER_COMPANY:

			return RKConsts.messagesBundle.getString("keypack.column.header.company");

		case KEYPACK_COLUMN_NUMBER_PRODUCT:

			return RKConsts.messagesBundle.getString("keypack.column.header.product");

		case KEYPACK_COLUMN_NUMBER_FEATURE:

			return RKConsts.messagesBundle.getString("keypack.column.header.Feature");

		case KEYPACK_COLUMN_NUMBER_TYPE:

			return RKConsts.messagesBundle.getString("keypack.column.header.type");

		case KEYPACK_COLUMN_NUMBER_NUMUSERS:

			return RKConsts.messagesBundle.getString("keypack.column.header.numusers");

		case KEYPACK_COLUMN_NUMBER_EXPIRES:

			return RKConsts.messagesBundle.getString("keypack.column.header.expires");

		case KEYPACK_COLUMN_NUMBER_INSTALL:

			return RKConsts.messagesBundle.getString("keypack.column.header.install");

		case KEYPACK_COLUMN_NUMBER_DETAILS:

			return RKConsts.messagesBundle.getString("keypack.column.header.details");

		case KEYPACK_COLUMN_NUMBER_FULL_FEATURE_ID:

			return RKConsts.messagesBundle.getString("keypack.column.header.fullfeatureid");
		}

		return null;
	}

	/**
	 * Convenience function telling whether a column has a fixed data size.
	 *
	 * @param col		The column index
	 * @return			True if the column should not be manually resized
	 */
	public boolean isColumnDataFixedSize(int col){

		int field = COLUMNS[col];

		if (field == KEYPACK_COLUMN_NUMBER_DETAILS ||
				field == KEYPACK_COLUMN_NUMBER_FULL_FEATURE_ID ||
				field == KEYPACK_COLUMN_NUMBER_INSTALL ||
				field == KEYPACK_COLUMN_NUMBER_NUMUSERS ||
				field == KEYPACK_COLUMN_NUMBER_TYPE)

			return true;

		return false;
	}

	/**
	 * Convenience function to provide an estimated best size for a column.
	 *
	 * @param col					The column index
	 * @param metrics				The {@link FontMetrics} of the render applied to the widget
	 * @return						The ideal column size
	 */
	public int getColumnDataSize(int col, FontMetrics metrics){

		/*
		 * Without metrics no size can be measured, so let the column fill.
		 */
		if (metrics == null)
			return COLUMN_SIZE_FILL;

		/*
		 * The FontMetrics are what we're currently using. So to get our
		 * sizes we'll need to roll with what we have.
		 */
		if (isColumnDataFixedSize(col)){

			int field = COLUMNS[col];

			switch(field){

			case KEYPACK_COLUMN_NUMBER_DETAILS:

				 return (int) (button.getMinimumSize().getWidth());

			default:

				// Fixed-size columns other than details are sized to the width of their header
				// text in the current font, not to their cell contents.
				return (int)metrics.getFont().getStringBounds(getColumnName(col),metrics.getFontRenderContext()).getWidth();
			}
		}

		return COLUMN_SIZE_FILL;
	}

	@Override
    public boolean isCellEditable(int row, int col) {

		if (COLUMNS[col] == KEYPACK_COLUMN_NUMBER_INSTALL)
			return true;

		return false;
    }

	@Override
	public void setValueAt(Object value, int row, int col) {

		if (isCellEditable(row, col))
			if (COLUMNS[col] == KEYPACK_COLUMN_NUMBER_INSTALL)
				if (value instanceof Boolean){

					TableKeyGroups data = packData.elementAt(row);

					// Checking a row that carries a warning opens the comparison dialog, and the
					// row is installed only if the dialog confirms. Unchecking, or checking a row
					// without a warning, is applied directly.
					if (data.getWarnInstall() && ((Boolean)value).booleanValue()){

						if (new LicenseComparePanel(data.getDescriptor(), data.getLicenseData(), data.getGroupedData().getPrimaryKey()).performActionInDialog(getOwner()))
							data.setInstall(true);

						else
							data.setInstall(false);
					}

					else
						data.setInstall(((Boolean)value).booleanValue());

					// Fired even when the dialog declined, so the checkbox redraws back to the
					// stored state.
					fireTableCellUpdated(row, col);
				}
	}


	@Override
	public Class<?> getColumnClass(int columnIndex) {

		// Boolean makes the table use its checkbox renderer and editor. The JButton class needs a
		// renderer registered by the table itself.
		if (COLUMNS[columnIndex] == KEYPACK_COLUMN_NUMBER_INSTALL)
			return Boolean.class;

		if (COLUMNS[columnIndex] == KEYPACK_COLUMN_NUMBER_DETAILS)
			return JButton.class;

        return super.getColumnClass(columnIndex);
    }

	/**
	 * Private function used by {@link #setKeyPack(KeyPack)} to populate actual data.
	 *
	 * @param groupedData				The data to add
	 * @param hardwareIDs				The associated hardware IDs to pass to the
	 * 									table key group object
	 * @throws RKException				Thrown when a configuration exception is
	 * 									caused with the passed data.
	 */
	private void addKeyGroup(GroupedKeyData groupedData, HardwareID[] hardwareIDs) throws RKException{

		RKException ex = null;
		LicenseDescriptor descriptor = null;

		// If the descriptor lookup fails, a placeholder carrying the feature ID and the error text
		// stands in, so the row can still be built and displayed.
		try{

			descriptor = utils.getLicenseDescriptorManager().getDescriptor(groupedData.getPrimaryKey().getFullFeatureID());

		}catch(RKException eex){

			ex = eex;
			descriptor = new LicenseDescriptor(groupedData.getPrimaryKey().getFullFeatureID(),eex.getLocalizedMessage());
		}

		TableKeyGroups data = new TableKeyGroups(utils,descriptor,groupedData,hardwareIDs);

		// The row is added before the stored exception is rethrown, so setKeyPack gets both the
		// row and the error.
		packData.add(data);

		if (ex != null)
			throw ex;
	}

	/**
	 * This class represents an individual row of the Table model. It will
	 * process the passed LicenseData into boolean statements for the utility of
	 * the Table.
	 *
	 *
	 */
	class TableKeyGroups{

		private GroupedKeyData groupedData;
		private LicenseDescriptor descriptor;
		private boolean install;
		private LicenseDetailsButton detailsButton;
		private boolean warnInstall;
		private LicenseData ld;

		/**
		 * The only constructor for this inner class. It will handle all of the
		 * logic around itself, so that the AbstractTableModel can be imbued with this
		 * logic.
		 *
		 * The "install" state is initialized to true, but if the keys are already installed it will
		 * set to false, which, leads to the following conditions:
		 * <UL>
		 * 	<LI>The logical request key exists in the installed set. The install state
		 * 		will be false, and the warning set to false. This means that this key
		 * 		(or very close to it) is already installed</LI>
		 * 	<LI>The logical request key compares before the installed one.
		 * 		The install state will be false and the warning set to true.</LI>
		 * 	<LI>The logical request key compares after the installed one, and so it's
		 * 		valid to install it</LI>
		 * 	<LI>An expired request key is not installed and is flagged with a warning.</LI>
		 * </UL>
		 *
		 * @param utils				The LicenseUtils to use
		 * @param descriptor		The descriptor of the key group
		 * @param data				The grouped key data of this row
		 * @param hardwareIDs		The hardware IDs to validate installed licenses against
		 */
		public TableKeyGroups(LicenseUtils utils, LicenseDescriptor descriptor,GroupedKeyData data, HardwareID[] hardwareIDs){

			this.descriptor = descriptor;
			this.groupedData = data;

			warnInstall = false;
			install = true;

			/*
			 * Do a data check and see if it makes sense to check to machine data
			 */
			try{

				// The installed license is compared only when it exists and validates against the
				// given hardware IDs. Otherwise the row stays checked unless the expiry check
				// below applies.
				ld = utils.getLicenseDataManager().getLicenseData(descriptor);

				if (ld != null && ld.validateLicense(hardwareIDs).booleanValue() ) {

					// Only the first key of the installed license is compared. Below zero means
					// the pack key orders before the installed one, so the row is flagged and
					// unchecked. Zero means it is already installed, so the row is unchecked
					// without a flag. Above zero leaves the row checked.
					int compareResponse = data.getPrimaryKey().compareTo(ld.getKeyData().next());

					if (compareResponse < 0){

						warnInstall = true;
						install = false;
					}
					else if (compareResponse == 0) {

						warnInstall = false;
						install = false;
					}
				}

				// The expiry check runs after the comparison and overrides it, so an expired key
				// is always unchecked and flagged, whatever was installed.
				if (data.getPrimaryKey().getExpiryData() instanceof KeyExpiryDate){

					if (KeyExpiryDate.isExpired((KeyExpiryDate)data.getPrimaryKey().getExpiryData())){

						warnInstall = true;
						install = false;
					}
				}

			}catch(Exception ex){

			}

			/*
			 * Do some data checks
			 */
			if (descriptor == null){

				warnInstall = true;
				install = false;

				this.descriptor = new LicenseDescriptor(groupedData.getPrimaryKey().getFullFeatureID());
			}

			detailsButton = new LicenseDetailsButton(utils, this);
		}

		public LicenseData getLicenseData(){

			return ld;
		}

		public GroupedKeyData getGroupedData(){

			return groupedData;
		}

		public LicenseDescriptor getDescriptor(){

			return descriptor;
		}

		public boolean getInstall(){

			return install;
		}

		public boolean getWarnInstall(){

			return warnInstall;
		}

		public void setInstall(boolean install){

			this.install = install;
		}

		public LicenseDetailsButton getDetailsButton(){

			return detailsButton;
		}

		public Component getOwner(){

			// Reads the outer owner at call time, so a setOwner call made after the rows were
			// built still applies to dialogs.
			return KeyPackInstallTableModel.this.owner;
		}
	}

	/**
	 * Class declaration in Java is required for the cell display code. This
	 * button will contain the code to display the details of the installation.
	 *
	 *
	 */
	public static class LicenseDetailsButton extends JButton{

		private static final long serialVersionUID = -6929858125179574381L;
		private TableKeyGroups data;
		private LicenseUtils utils;

		/**
		 * Construct the details button for a row.
		 *
		 * @param utils				The LicenseUtils to use
		 * @param data				The data to present if this is opened
		 */
		public LicenseDetailsButton(LicenseUtils utils, TableKeyGroups data){

			super(RKConsts.getMessage("keypack.column.details"));

			this.data = data;
			this.utils = utils;

			this.addActionListener(new ActionListener(){

				@Override
		    	public void actionPerformed(ActionEvent e){

					doLicenseDetailsButton();
				}
			});
		}

		/**
		 * This routine runs when an event is captured in the UI.
		 */
		protected void doLicenseDetailsButton(){

			RKLicenseDetailsMessage detailsMessage = getDetailsMessage();

			if (detailsMessage != null){

				ErrorPanel info = new ErrorPanel(utils, detailsMessage, false);

				info.performActionInDialog(data.getOwner());
			}
		}

		public RKLicenseDetailsMessage getDetailsMessage(){

			RKResponse resp = null;
			LicenseData ld = null;

			try{

				// License data is fetched again by feature ID when the button is pressed, so the
				// details reflect the current installed state, not the state at row construction.
				ld = utils.getLicenseDataManager().getLicenseData(data.getDescriptor().getFullFeatureID());

				if (ld != null){

					// This validation reads hardware IDs with true, unlike the row construction,
					// which tries false first.
					resp = ld.validateLicense(utils.getHardwareIDManager().getHardwareIDs(true));
				}else{

					resp = RKResponse.getDefaultNoLicense();
				}

			}catch(RKException ex){

				resp = new RKResponse(ex);
			}

			// A message is always built. Errors travel in resp, and ld may be null when no license
			// is installed or the lookup failed.
			return new RKLicenseDetailsMessage(data.getDescriptor(),ld,resp);
		}

	}

}
