/*
 * Lists the files held on a camera reached through a camera proxy, shows optional thumbnails, and
 * copies, moves or deletes the selected files. Refreshing starts a DataReader thread that switches
 * the camera to play mode, reads the content list in blocks of ten, parses each JSON entry into a
 * ContentElement and then fetches thumbnails. The copy, move and delete buttons start a DataMover
 * thread on the selected entries. Both threads share mContentList, mContentHashMap, the progress
 * bar and the mIsToAbort flag with the event handlers, and each clears that flag when it starts.
 * setCameraProxy must be called before the dialog reads, transfers, aborts or closes, because
 * those paths use the proxy directly.
 */
package ralvivan;

import BradeVel.JsonObj;
import BradeVel.NodeArray;
import BradeVel.NodeObj;
import BradeVel.NodeValue;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class SonyTransferFilesDialog extends JDialog {
	/**
	 * Application window; it supplies the settings (thumbnail size, save folder, live view flag),
	 * dialog placement, the folder chooser and messages.
	 */
	private final RalviVan mAppl;
	/**
	 * Null until setCameraProxy is called; abort, reading, transferring and closing the window all
	 * dereference it.
	 */
	private SonyCameraProxy mCameraProxy = null;
	/**
	 * Used only to start the logged JSON text on its own line.
	 */
	private final String mNl = System.getProperty("line.separator");
	/**
	 * Joined between the target folder and a camera file name to build each output path.
	 */
	private final String mFileSep = System.getProperty("file.separator");
	/**
	 * Entries in the order the camera returned them; index i matches table row i, because
	 * putContentListIntoTable rebuilds the rows from this list.
	 */
	private ArrayList<ContentElement> mContentList;
	/**
	 * Same entries keyed by file name; a later entry with an equal name replaces the earlier one.
	 */
	private HashMap<String, ContentElement> mContentHashMap;
	/**
	 * Thumbnail column removed from the view in the constructor and kept here so it can be shown
	 * again; its data stays at model index 2.
	 */
	private TableColumn mThumbsTc;
	/**
	 * Row height before any thumbnail sizing, restored when thumbnails are switched off.
	 */
	private int mDefaultTableRowHeight;
	/**
	 * Set by retrieveThumbnails and cleared at the start of each read; resizeThumbnails uses it to
	 * choose between rescaling held images and fetching them first.
	 */
	private boolean mAreThumbnailsRetrieved = false;
	/**
	 * Stop request shared by the event thread and the worker threads; abort sets it, each worker
	 * clears it on start and checks it between items.
	 */
	private boolean mIsToAbort = false;
// <editor-fold defaultstate="collapsed" desc="Controls">
	private JButton mAbortButton;
	private JPanel mButtonsPanel;
	private JButton mCancelButton;
	private JPanel mCommandButtonsPanel;
	private JButton mCopyButton;
	private JButton mDeleteButton;
	private JPanel mFilesPanel;
	private JButton mHelpButton;
	private JButton mMoveButton;
	private JButton mOkButton;
	private JProgressBar mProgressBar;
	private JButton mRefreshButton;
	private JScrollPane mScrollPane;
	private JButton mSelectButton;
	private JTable mTable;
	private JLabel mTargetLabel;
	private JPanel mTargetPanel;
	private JTextField mTargetTextField;
	private JComboBox<String> mThumbnailSizeComboBox;
	private JLabel mThumbnailSizeLabel;
// </editor-fold>

	public void setCameraProxy(SonyCameraProxy cameraProxy) {
		mCameraProxy = cameraProxy;
	}

	public SonyTransferFilesDialog(RalviVan parent, Dialog.ModalityType modality) {
		super(parent, modality);
		mContentList = new ArrayList<ContentElement>();
		mContentHashMap = new HashMap<String, ContentElement>();
		initComponents();
		// Replaces the three items set in initComponents with the nine size entries, so the stored
		// index (0 to 8) can be selected below.
		createComboBoxModel();
		// The column is fetched before it is removed from the view, so it can be added back later;
		// the model keeps its data.
		mThumbsTc = mTable.getColumnModel().getColumn(2);
		mTable.removeColumn(mThumbsTc);
		// Assigned before the selection below, because the combo box handler reads the settings
		// through mAppl.
		mAppl = parent;
		// Read before any thumbnail height is applied, so it holds the table's plain row height.
		mDefaultTableRowHeight = mTable.getRowHeight();
		// If this selection fires the handler, its comparison with the stored setting finds no
		// change and starts no read.
		mThumbnailSizeComboBox.setSelectedIndex(mAppl.getSettings().mThumbnailSize);
		// Uses the size computed by pack at the end of initComponents.
		setLocation(mAppl.calcDlgPos(getWidth(), getHeight()));
	}

	/**
	 * Each size text begins with the width right-aligned in four characters;
	 * putThumbnailsIntoTable parses exactly those four characters, so new entries must keep that
	 * form. Index 0 means no thumbnails and its text is never parsed.
	 */
	private ComboBoxModel createComboBoxModel() {
		ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
		String noThumbnails = bundle.getString("TRANSFER-FILES-DLG_NO-THUMBNAILS");
		String origSize = bundle.getString("TRANSFER-FILES-DLG_ORIGINAL-SIZE");
		String[] items = {noThumbnails, "  22 x   16", "  40 x   30",
				"  60 x   45", "  80 x   60", "120 x   90", "160 x 120 " + origSize,
				"240 x 180", "320 x 240"};
		DefaultComboBoxModel model = new DefaultComboBoxModel<String>(items);
		mThumbnailSizeComboBox.setModel(model);
		return model;
	}

	/**
	 * While a worker runs (isReading true), Abort is the only one of these controls left enabled;
	 * the select, help, OK and cancel buttons are not touched.
	 */
	private void enDisableControls(boolean isReading) {
		mThumbnailSizeComboBox.setEnabled(!isReading);
		mCopyButton.setEnabled(!isReading);
		mMoveButton.setEnabled(!isReading);
		mDeleteButton.setEnabled(!isReading);	
		mRefreshButton.setEnabled(!isReading);		
		mAbortButton.setEnabled(isReading);
	}
	
	/**
	 * Shows the stored save folder; the OK handler writes the field back into the same setting.
	 */
	public void fillTargetTextField() {
		mTargetTextField.setText(mAppl.getSettings().mPicSaveFolder);
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		mFilesPanel = new JPanel();
		mScrollPane = new JScrollPane();
		mTable = new JTable();
		mProgressBar = new JProgressBar();
		mThumbnailSizeComboBox = new JComboBox<String>();
		mThumbnailSizeLabel = new JLabel();
		mTargetPanel = new JPanel();
		mTargetLabel = new JLabel();
		mTargetTextField = new JTextField();
		mSelectButton = new JButton();
		mAbortButton = new JButton();
		mCommandButtonsPanel = new JPanel();
		mCopyButton = new JButton();
		mMoveButton = new JButton();
		mDeleteButton = new JButton();
		mRefreshButton = new JButton();
		mButtonsPanel = new JPanel();
		mHelpButton = new JButton();
		mCancelButton = new JButton();
		mOkButton = new JButton();

		// Disposing fires windowClosed, so formWindowClosed runs on every way the dialog goes
		// away, including closeDialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		final ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
		setTitle(bundle.getString("TRANSFER-FILES-DLG_TRANSFER-FILES"));
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent evt) {
				formWindowClosed(evt);
			}
		});
		getContentPane().setLayout(new GridBagLayout());

		mFilesPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("TRANSFER-FILES-DLG_FILES-ON-CAMERA")));
		mFilesPanel.setLayout(new GridBagLayout());

		// Columns are file name, date and time, and thumbnail; rows are filled only by code, as no
		// cell is editable.
		mTable.setModel(new DefaultTableModel(
				new Object [][] {},
				new String [] {
					ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_FILE-NAME"), ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_DATE-AND-TIME"), ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_THUMBNAIL")
				}
				) {
			Class[] types = new Class [] {
				String.class, String.class, Object.class
			};
			boolean[] canEdit = new boolean [] {
				false, false, false
			};

			@Override
			public Class getColumnClass(int columnIndex) {
				// Declaring column 2 as ImageIcon makes the table draw the stored icons instead of
				// their text.
				return columnIndex == 2 ? ImageIcon.class : types [columnIndex];
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit [columnIndex];
			}
		});
		mTable.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_TABLE_TT"));
		mScrollPane.setViewportView(mTable);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		mFilesPanel.add(mScrollPane, gridBagConstraints);

		mProgressBar.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_PROGRESS-BAR_TT"));
		mProgressBar.setRequestFocusEnabled(false);
		mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_DONE"));
		mProgressBar.setStringPainted(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		mFilesPanel.add(mProgressBar, gridBagConstraints);

		// createComboBoxModel, called from the constructor, replaces these items with the size
		// list.
		mThumbnailSizeComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Liste", "in", "createComboBoxModel()" }));
		mThumbnailSizeComboBox.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_THUMBNAIL-SIZE_TT"));
		mThumbnailSizeComboBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mThumbnailSizeComboBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		mFilesPanel.add(mThumbnailSizeComboBox, gridBagConstraints);

		// The mnemonic is the first character of the localized resource text; the other labels and
		// buttons follow the same rule.
		mThumbnailSizeLabel.setDisplayedMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_THUMBNAIL-SIZE_MNEMONIC").charAt(0));
		mThumbnailSizeLabel.setLabelFor(mThumbnailSizeComboBox);
		mThumbnailSizeLabel.setText(bundle.getString("TRANSFER-FILES-DLG_THUMBNAIL-SIZE"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 5, 0, 3);
		mFilesPanel.add(mThumbnailSizeLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(mFilesPanel, gridBagConstraints);

		mTargetPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("TRANSFER-FILES-DLG_COMMANDS")));
		mTargetPanel.setLayout(new GridBagLayout());

		mTargetLabel.setDisplayedMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_TARGET-FOLDER_MNEMONIC").charAt(0));
		mTargetLabel.setLabelFor(mTargetTextField);
		mTargetLabel.setText(bundle.getString("TRANSFER-FILES-DLG_TARGET-FOLDER"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 5, 0, 3);
		mTargetPanel.add(mTargetLabel, gridBagConstraints);

		// fillTargetTextField replaces this text with the stored save folder.
		mTargetTextField.setText("C:\\Users\\user\\Pictures");
		mTargetTextField.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_TARGET_TT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		mTargetPanel.add(mTargetTextField, gridBagConstraints);

		mSelectButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_SELECT_MNEMONIC").charAt(0));
		mSelectButton.setText(bundle.getString("TRANSFER-FILES-DLG_SELECT"));
		mSelectButton.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_SELECT_TT"));
		mSelectButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mSelectButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		mTargetPanel.add(mSelectButton, gridBagConstraints);

		mAbortButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_ABORT_MNEMONIC").charAt(0));
		mAbortButton.setText(bundle.getString("TRANSFER-FILES-DLG_ABORT"));
		mAbortButton.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_ABORT_TT"));
		// Enabled only while a worker runs, through enDisableControls.
		mAbortButton.setEnabled(false);
		mAbortButton.setMargin(new Insets(2, 5, 2, 5));
		mAbortButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mAbortButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
		gridBagConstraints.insets = new Insets(5, 5, 0, 5);
		mTargetPanel.add(mAbortButton, gridBagConstraints);

		// Four columns in one row: copy, move, delete and refresh.
		mCommandButtonsPanel.setLayout(new GridLayout(0, 4, 5, 0));

		mCopyButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_COPY_MNEMONIC").charAt(0));
		mCopyButton.setText(bundle.getString("TRANSFER-FILES-DLG_COPY-FILES"));
		mCopyButton.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_COPY_TT"));
		// Copy, move and delete start disabled; the first reader enables them through
		// enDisableControls(false) when it finishes.
		mCopyButton.setEnabled(false);
		mCopyButton.setMargin(new Insets(2, 5, 2, 5));
		mCopyButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mCopyButtonActionPerformed(evt);
			}
		});
		mCommandButtonsPanel.add(mCopyButton);

		mMoveButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_MOVE_MNEMONIC").charAt(0));
		mMoveButton.setText(bundle.getString("TRANSFER-FILES-DLG_MOVE"));
		mMoveButton.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_MOVE_TT"));
		mMoveButton.setEnabled(false);
		mMoveButton.setMargin(new Insets(2, 5, 2, 5));
		mMoveButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mMoveButtonActionPerformed(evt);
			}
		});
		mCommandButtonsPanel.add(mMoveButton);

		mDeleteButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_DELETE_MNEMONIC").charAt(0));
		mDeleteButton.setText(bundle.getString("TRANSFER-FILES-DLG_DELETE"));
		mDeleteButton.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_DELETE_TT"));
		mDeleteButton.setEnabled(false);
		mDeleteButton.setMargin(new Insets(2, 5, 2, 5));
		mDeleteButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mDeleteButtonActionPerformed(evt);
			}
		});
		mCommandButtonsPanel.add(mDeleteButton);

		mRefreshButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("TRANSFER-FILES-DLG_REFRESH_MNEMONIC").charAt(0));
		mRefreshButton.setText(bundle.getString("TRANSFER-FILES-DLG_REFRESH"));
		mRefreshButton.setToolTipText(bundle.getString("TRANSFER-FILES-DLG_REFRESH_TT"));
		mRefreshButton.setMargin(new Insets(2, 5, 2, 5));
		mRefreshButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mRefreshButtonActionPerformed(evt);
			}
		});
		mCommandButtonsPanel.add(mRefreshButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		mTargetPanel.add(mCommandButtonsPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(mTargetPanel, gridBagConstraints);

		mButtonsPanel.setLayout(new GridLayout(1, 0, 5, 0));

		mHelpButton.setMnemonic('h');
		mHelpButton.setText(bundle.getString("BUTTON_HELP"));
		mHelpButton.setToolTipText(bundle.getString("BUTTON_HELP_TT"));
		mHelpButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mHelpButtonActionPerformed(evt);
			}
		});
		mButtonsPanel.add(mHelpButton);

		mCancelButton.setMnemonic(ResourceBundle.getBundle("ralvivan/RalviVan").getString("BUTTON_CANCEL").charAt(0));
		mCancelButton.setText(bundle.getString("BUTTON_CANCEL"));
		mCancelButton.setToolTipText(bundle.getString("BUTTON_CANCEL_TT"));
		mCancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mCancelButtonActionPerformed(evt);
			}
		});
		mButtonsPanel.add(mCancelButton);

		mOkButton.setMnemonic('o');
		mOkButton.setText("OK");
		mOkButton.setToolTipText(bundle.getString("BUTTON_OK_TT"));
		mOkButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				mOkButtonActionPerformed(evt);
			}
		});
		mButtonsPanel.add(mOkButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 7, 7, 7);
		getContentPane().add(mButtonsPanel, gridBagConstraints);

		pack();
	}
	
    /**
     * Rebuilds every row from mContentList, so row i always shows element i. The thumbnail cell
     * starts empty, and resizeThumbnails then fills or hides that column. Worker threads call this
     * after loading and after deleting.
     */
    public void putContentListIntoTable() {
		DefaultTableModel tableModel = (DefaultTableModel) mTable.getModel();
		tableModel.setRowCount(0);
		for (ContentElement ce : mContentList) {
			Object[] row = new Object[3];
			row[0] = ce.mFileName;
			// 'T' becomes two spaces and '+' gets spaces around it, so a part such as
			// "T15:48:24+09:00" shows as "  15:48:24 + 09:00".
			row[1] = ce.mCreatedTime.replace("T", "  ").replace("+", " + ");
			tableModel.addRow(row);
		}
		resizeThumbnails();
	}
	
	/**
	 * Scales each held thumbnail to the width chosen in the combo box, with a height taken from
	 * the first element's aspect ratio, and then sets one row height for all rows.
	 */
	private void putThumbnailsIntoTable() {
		DefaultTableModel tableModel = (DefaultTableModel) mTable.getModel();
		int size = mAppl.getSettings().mThumbnailSize;
		// Takes the first four characters of the chosen item: "  80 x   60" gives "  80" and "160
		// x 120 ..." gives "160 ". The spaces are removed before parsing.
		String actSize = mThumbnailSizeComboBox.getItemAt(size).substring(0, 4);
		int newWidth = size == 0 ? 0 : Integer.parseInt(actSize.replace(" ", ""));
		BufferedImage bufImg = mContentList.size() > 0 ? mContentList.get(0).mThumbnail : null;
		// Without a first thumbnail the ratio falls back to 160 x 120, that is 0.75.
		int w = bufImg == null ? 160 : bufImg.getWidth();
		int h = bufImg == null ? 120 : bufImg.getHeight();
		double scale = (double) h / w;
		// Example: width 80 with a 160 x 120 first image gives scale 0.75 and height 60; a 120 x
		// 160 first image gives height 106 for the same width.
		int newh = (int)(newWidth * scale);
		// Index 0 means no thumbnails, so the plain row height is kept.
		int rowh = size == 0 ? mDefaultTableRowHeight : newh;
		
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		for (int i = 0; i < mContentList.size(); i++) {
			bufImg = mContentList.get(i).mThumbnail;
			// Entries whose thumbnail was not fetched, or could not be fetched or decoded, keep
			// their current cell.
			if (bufImg != null) {
				Image scaledBufImg = bufImg.getScaledInstance(newWidth, newh, Image.SCALE_SMOOTH);
				tableModel.setValueAt(new ImageIcon(scaledBufImg), i, 2);
			}
		}
		mTable.setRowHeight(rowh);
		this.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Opens the chooser at the current text and writes back whatever it returns.
	 */
	private void mSelectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mSelectButtonActionPerformed
		String folder = mAppl.openFolderChooser(mTargetTextField.getText());
		mTargetTextField.setText(folder);
	}//GEN-LAST:event_mSelectButtonActionPerformed

	private void mCopyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mCopyButtonActionPerformed
		copyMoveOrDeleteFiles(true, false);
	}//GEN-LAST:event_mCopyButtonActionPerformed

	private void mMoveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mMoveButtonActionPerformed
		copyMoveOrDeleteFiles(true, true);
	}// GEN-LAST:event_mMoveButtonActionPerformed
		
	/**
	 * Copy passes (true, false), move (true, true) and delete (false, true). The selection is
	 * fixed here, and the worker uses this list even if the table changes afterwards.
	 */
	private void copyMoveOrDeleteFiles(boolean isToCopy, boolean isToDelete) {
		ArrayList<ContentElement> cel = getSelectedElements();
		DataMover dm = new DataMover(mAppl, mCameraProxy, cel, isToCopy, isToDelete);
		for (ContentElement ce : cel) {
			Log.logMsg(Log.Type.DBG, ce.mFileName + ", " + ce.mUrl);
		}
		// The work runs on its own thread, so the handler returns at once.
		dm.start();
	}
	
	/**
	 * Maps selected rows to entries through the file name in column 0, skipping any name not in
	 * the map. Row indices are used directly as model indices, since no sorter is set on the
	 * table.
	 */
	private ArrayList<ContentElement> getSelectedElements() {
		ArrayList<ContentElement> cel = new ArrayList<ContentElement>();
		int[] rows = mTable.getSelectedRows();
		DefaultTableModel tableModel = (DefaultTableModel) mTable.getModel();
		for (int row : rows) {
			String fileName = (String) tableModel.getValueAt(row, 0);
			ContentElement ce = mContentHashMap.get(fileName);
			if (ce != null) {
				cel.add(ce);
			}
		}
		return cel;
	}

	private void mDeleteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mDeleteButtonActionPerformed
		copyMoveOrDeleteFiles(false, true);
	}//GEN-LAST:event_mDeleteButtonActionPerformed

	private void mRefreshButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mRefreshButtonActionPerformed
		this.refreshList(true);
	}//GEN-LAST:event_mRefreshButtonActionPerformed
	
	/**
	 * With getContents false, only thumbnails are read for the list already held. Thumbnails are
	 * read only when the size setting is not index 0.
	 */
	public void refreshList(boolean getContents) {
		boolean getThumbnails = mAppl.getSettings().mThumbnailSize != 0;
		DataReader dr = new DataReader(mAppl, this.mCameraProxy, getContents, getThumbnails);
		mProgressBar.setValue(0);
		// Clears the previous run's text before the worker starts.
		mProgressBar.setString("");
		dr.start();
	}

	private void mOkButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mOkButtonActionPerformed
		// Only OK stores the folder text; Cancel and closing the window drop any edits.
		mAppl.getSettings().mPicSaveFolder = mTargetTextField.getText();
		closeDialog();
	}//GEN-LAST:event_mOkButtonActionPerformed

	/**
	 * Aborts first so a running worker stops at its next check; dispose then triggers
	 * formWindowClosed.
	 */
	private void closeDialog() {
		abort();
		setVisible(false);
		dispose();
	}

	/**
	 * Runs on every close path: it aborts again, takes the camera out of the play mode set by
	 * retrieveContentList, and restarts live view if the setting has it on.
	 */
	private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
		Log.logMsg(Log.Type.TRC, "Set back into shooting mode ...");
		abort();
		mCameraProxy.setCameraFunction(false);
		if (mAppl.getSettings().mIsLiveView) {
			mAppl.liveViewButtonsActionPerformed(true);
		}
	}//GEN-LAST:event_formWindowClosed

	private void mAbortButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mAbortButtonActionPerformed
		abort();
	}//GEN-LAST:event_mAbortButtonActionPerformed

	/**
	 * Tells both the proxy and the shared flag; the worker loops check the flag between items.
	 */
	private void abort() {
		mCameraProxy.abortOperation();
		mIsToAbort = true;
	}

	/**
	 * Called after the list is rebuilt and when the size changes. With thumbnails on and already
	 * fetched, it shows the column and rescales. With thumbnails on but not fetched, and not on a
	 * reader thread, it starts a thumbnail-only read. With thumbnails off, it hides the column and
	 * restores the row height.
	 */
	private void resizeThumbnails() {
		boolean getThumbnails = mAppl.getSettings().mThumbnailSize != 0;
		// More than two visible columns means the thumbnail column is shown.
		boolean areLoaded = mTable.getColumnCount() > 2;
		if (getThumbnails) {
			if (mAreThumbnailsRetrieved) {
				if (!areLoaded) {
					mTable.addColumn(mThumbsTc);
				}
				putThumbnailsIntoTable();
			} else if (!(Thread.currentThread() instanceof DataReader)) {
				// A reader that loads the list reads the thumbnails itself afterwards.
				refreshList(false);
			}
		} else {
			mTable.removeColumn(mThumbsTc);
			mTable.setRowHeight(mDefaultTableRowHeight);
		}
	}

	/**
	 * Stores the new index and resizes only on an actual change, so choosing the current size
	 * again does nothing.
	 */
	private void mThumbnailSizeComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mThumbnailSizeComboBoxActionPerformed
		int size = mThumbnailSizeComboBox.getSelectedIndex();
		if (size != mAppl.getSettings().mThumbnailSize) {
			mAppl.getSettings().mThumbnailSize = size;
			resizeThumbnails();
		}
	}//GEN-LAST:event_mThumbnailSizeComboBoxActionPerformed

	private void mCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mCancelButtonActionPerformed
		closeDialog();
	}//GEN-LAST:event_mCancelButtonActionPerformed

	private void mHelpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mHelpButtonActionPerformed
		mAppl.openManual("manual_", "#TransferringFiles");
	}//GEN-LAST:event_mHelpButtonActionPerformed

	/**
	 * One camera file as parsed by addToContentList; missing text values hold "not available" and
	 * missing numbers hold -1.
	 */
	private class ContentElement {
		public String mFileName;
		public String mStillObject;
		public String mUrl;
		public String mSmallUrl;
		public String mLargeUrl;
		public String mThumbnailUrl;
		public String mTitle;
		public boolean mIsPlayable;
		public String mCreatedTime;
		public int mFolderNo;
		public String mRemotePlayType;
		public boolean mIsBrowsable;
		public int mFileNo;
		public boolean mIsProtected;
		public String mUri;
		public String mContentKind;
		/**
		 * Decoded thumbnail; null until it is fetched, and also when fetching or decoding fails.
		 */
		public BufferedImage mThumbnail;
		public Icon mThumbnailIcon;
		public ContentElement() {
			// left empty
		}
		public ContentElement(String fileName, String createdTime) {
			mFileName = fileName;
			mCreatedTime = createdTime;
		}
	} 
	
	/**
	 * Worker that loads the content list, the thumbnails or both off the event thread, using the
	 * outer dialog's list, map, table and progress bar.
	 */
	private class DataReader extends Thread {
		RalviVan mAppl;
		SonyCameraProxy mCameraProxy;
		boolean mIsContentsToRead;
		boolean mAreThumbnailsToRead;
		
		DataReader(RalviVan parent, SonyCameraProxy cp, boolean isContentsToRead, boolean areThumbnailsToRead) {
			mAppl = parent;
			mCameraProxy = cp;
			mIsContentsToRead = isContentsToRead;
			mAreThumbnailsToRead = areThumbnailsToRead;
		}
		
		@Override
		public void run() {
			Cursor c = new Cursor(Cursor.WAIT_CURSOR);
			// Without a list to load, the thumbnails of the list already held are read.
			boolean doReadThumbnails = !mIsContentsToRead;

			Log.logMsg(Log.Type.TRC, "Thread for reading data started ...");
			// The wait cursor and control state are set on the dialog and are reset at the end,
			// whether or not the run was aborted.
			setCursor(c); 
			enDisableControls(true);
			
			// Cleared before loading, so putContentListIntoTable, reached from this thread,
			// neither rescales stale images nor starts a second reader.
			mAreThumbnailsRetrieved = false;
			mIsToAbort = false;
			if (mIsContentsToRead) {
				// A negative count returns false, which skips the thumbnails.
				doReadThumbnails = retrieveContentList();
			}
			if (doReadThumbnails && mAreThumbnailsToRead && !mIsToAbort) {
				retrieveThumbnails();
			}
			
			enDisableControls(false);
			setCursor(Cursor.getDefaultCursor());
			Log.logMsg(Log.Type.TRC, "Thread for reading data ended.");
		}
		
		// Returns true when it has been loaded:
		public boolean retrieveContentList() {
			// Reads in blocks of 10: the loop reads every full block that lies before i, and the
			// tail read after it covers the rest. Example: 25 files read (0,10), (10,10), then the
			// tail (20,5); 10 files skip the loop and read (0,10); 0 files read (0,0).
			int i = 10;
			int actCount = i;

			Log.logMsg(Log.Type.DBG, "---------------------------------------------------");
			// Set camera function:
			mCameraProxy.setCameraFunction(true/*play*/);
			
			// Get number of files on camera:
			int contentCount = mCameraProxy.getContentCount();
			
			// A negative count leaves the table, list and map as they were.
			if (contentCount < 0) {
				return false;
			}
			
			// Initialize table and list of content:
			DefaultTableModel tableModel = (DefaultTableModel) mTable.getModel();
			// Table, list and map are emptied together, so row indices and map keys stay in step
			// with the new list.
			tableModel.setRowCount(0);
			mContentList.clear();
			mContentHashMap.clear();
			// The bar advances one step for each parsed entry across all blocks.
			mProgressBar.setMaximum(contentCount);
			mProgressBar.setValue(0);
			
			// Read full JSON-section for contents:
			for (; i < contentCount; i = i + actCount) {
				// An abort stops the reading before the next block.
				if (i - actCount + actCount > contentCount || mIsToAbort) {
					break;
				}
				addContentListSection(i - actCount, actCount, contentCount);
				Log.logMsg(Log.Type.DBG, "A: i: " + i + ", i-max: " + (i - actCount) + ", actCnt: " + actCount);
			}

			// Read last (partially) section:
			if (!mIsToAbort) {
				// i has moved one block past the last full block, so the tail starts at i -
				// actCount and holds the remaining entries.
				int lastCount = contentCount + actCount - i;
				Log.logMsg(Log.Type.DBG, "B: i: " + i + ", i-max: " + (i - actCount) + ", actCnt: " + lastCount);
				addContentListSection(i - actCount, lastCount, contentCount);
			}

			// For logging content list:
			for (i = 0; i < mContentList.size(); i++) {
				Log.logMsg(Log.Type.TRC, "i: " + i + ", fileName: " + mContentList.get(i).mFileName + ", url: " + mContentList.get(i).mUrl);
			}
			// Rebuilds the rows even after an abort, showing the entries read so far.
			putContentListIntoTable();

			ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
			if (mIsToAbort) {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_RETRIEVING-FILE-NAMES-ABORTED"));
			} else {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_RETRIEVING-FILE-NAMES-DONE"));
			}
			// Returns true even after an abort; run checks the flag again before reading
			// thumbnails.
			return true;
		}
		
		/**
		 * Reads actCount entries starting at index start; a null answer adds nothing. The progress
		 * text counts from start + 1 of the total.
		 */
		private void addContentListSection(int start, int actCount, int contentCount) {
			// Retrieve JSON string
			// for actual section of files:
			NodeArray na = mCameraProxy.getContentList(start, actCount);

			NodeObj no = null;
			int m = 0;
			if (na != null) {
				// The loop treats a null from getNext as the end of the block.
				no = (NodeObj) na.getNext();
			}
			while (no != null && !mIsToAbort) {
				ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
				String retrFns = bundle.getString("TRANSFER-FILES-DLG_RETRIEVING-FILE-NAMES");
				mProgressBar.setString(retrFns + " " + (1 + m + start) + "/" + contentCount + " ...");

				// Add actual file to contents list in JSON:
				addToContentList(no);
				int pbv = mProgressBar.getValue();
				mProgressBar.setValue(pbv + 1);
				m++;
				no = (NodeObj) na.getNext();
			}
		}
		
		/**
		 * Each entry holds a "content" object with an "original" array. The first element of that
		 * array gives fileName, stillObject and url; "content" itself gives the small, large and
		 * thumbnail URLs; the outer object gives the remaining fields.
		 */
		private void addToContentList(NodeObj no) {
			ContentElement ce = new ContentElement();
			JsonObj jo = new JsonObj(no);
			Log.logMsg(Log.Type.DBG, "jo: " + mNl + jo.getAsString());
			
			// Get content-object:
			NodeObj no2 = (NodeObj) jo.getValue("content");
			JsonObj jo2 = new JsonObj(no2);
			
			NodeValue nv;
			
			// Get original-array:
			NodeArray na = (NodeArray) jo2.getValue("original");

			// Get original-obj:
			no2 = (NodeObj) na.getNext();
			// Parse original-obj into JsonObj:
			JsonObj jo3 = new JsonObj(no2);

			// Get values:
			nv = jo3.getValue("fileName");
			ce.mFileName = nv == null ? "not available" : nv.getAsStrippedString();
			nv = jo3.getValue("stillObject");
			ce.mStillObject = nv == null ? "not available" : nv.getAsStrippedString();
			nv = jo3.getValue("url");
			// Escaped slashes "\/" in the JSON text become plain "/" for every URL and the uri.
			ce.mUrl = nv == null ? "not available" : nv.getAsStrippedString().replace("\\/", "/");

			// Get values from other nodes:
			nv = jo2.getValue("smallUrl");
			ce.mSmallUrl = nv == null ? "not available" : nv.getAsStrippedString().replace("\\/", "/");
			nv = jo2.getValue("largeUrl");
			ce.mLargeUrl = nv == null ? "not available" : nv.getAsStrippedString().replace("\\/", "/");
			nv = jo2.getValue("thumbnailUrl");
			ce.mThumbnailUrl = nv == null ? "not available" : nv.getAsStrippedString().replace("\\/", "/");

			nv = jo.getValue("uri");
			ce.mUri = nv == null ? "not available" : nv.getAsStrippedString().replace("\\/", "/");
			nv = jo.getValue("title");
			ce.mTitle = nv == null ? "not available" : nv.getAsStrippedString();
			nv = jo.getValue("createdTime");
			ce.mCreatedTime = nv == null ? "not available" : nv.getAsStrippedString();
			nv = jo.getValue("remotePlayType");
			ce.mRemotePlayType = nv == null ? "not available" : nv.getAsStrippedString();
			nv = jo.getValue("contentKind");
			ce.mContentKind = nv == null ? "not available" : nv.getAsStrippedString();
			nv = jo.getValue("isPlayable");
			// A boolean is true only for the exact text "true"; a missing value gives false.
			ce.mIsPlayable = (nv == null ? "not available" : nv.getAsStrippedString()).equals("true");
			nv = jo.getValue("isBrowsable");
			ce.mIsBrowsable = (nv == null ? "not available" : nv.getAsStrippedString()).equals("true");
			nv = jo.getValue("isProtected");
			ce.mIsProtected = (nv == null ? "not available" : nv.getAsStrippedString()).equals("true");
			nv = jo.getValue("folderNo");
			// A missing number becomes -1; a present but non-numeric value throws
			// NumberFormatException from parseInt.
			ce.mFolderNo = nv == null ? -1 : Integer.parseInt(nv.getAsStrippedString());
			nv = jo.getValue("fileNo");
			ce.mFileNo = nv == null ? -1 : Integer.parseInt(nv.getAsStrippedString());

			// Added to the list and the map together; an equal file name overwrites the earlier
			// map entry.
			mContentList.add(ce);
			mContentHashMap.put(ce.mFileName, ce);
		}
		
		/**
		 * Fetches every thumbnail in list order, stores each on its element, and then scales them
		 * into the table and shows the column.
		 */
		private void retrieveThumbnails() {
			byte[] ba = null;
			BufferedImage bufImg = null;
			int k = mContentList.size();
			ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
			// Set before the loop, so later size changes rescale the held images even after an
			// abort; elements not reached keep their earlier thumbnail.
			mAreThumbnailsRetrieved = true;
			mProgressBar.setMaximum(k);
			mProgressBar.setValue(0);
			
			for (int i = 0; i < k; i++) {
					String retrThn = bundle.getString("TRANSFER-FILES-DLG_RETRIEVING-THUMBNAILS");
					mProgressBar.setString(retrThn + " " + (i + 1) + "/" + k + " ...");
					
					ContentElement ce = mContentList.get(i);
					
					try {
						// Use mThumbnailUrl from content list:
						ba = mCameraProxy.getByteArrayFromUrl(ce.mThumbnailUrl);
					} catch (IOException ex) {
						Log.logMsg(Log.Type.ERR, "getByteArrayFromUrl(" + ce.mThumbnailUrl + ") failed!");
						// A failed fetch leaves this element without a thumbnail, and the loop
						// continues with the next one.
						ba = null;
					}
					
					// Checked after the fetch, so the image just fetched is dropped when aborting.
					if (mIsToAbort) {
						break;
					}

					bufImg = ba == null ? null : makeImg(ba);

					ce.mThumbnail = bufImg;
					mProgressBar.setValue(i + 1);
			}
			// Runs after an abort too, showing the images fetched so far.
			putThumbnailsIntoTable();

			// Fewer than three visible columns means the thumbnail column is hidden.
			if (mTable.getColumnCount() < 3) {
				mTable.addColumn(mThumbsTc);
			}

			if (mIsToAbort) {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_RETRIEVING-THUMBNAILS-ABORTED"));
			}  else {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_RETRIEVING-THUMBNAILS-DONE"));
			}

		}
		
		/**
		 * ImageIO.read returns null when no installed reader accepts the bytes, so a null result
		 * covers both an unknown format and a read error.
		 */
		private BufferedImage makeImg(byte[] ba) {
			ByteArrayInputStream in = new ByteArrayInputStream(ba);
			BufferedImage img = null;
			try {
				img = ImageIO.read(in);
			} catch (IOException ex) {
				Log.logMsg(Log.Type.ERR, "ImageIO.read() failed!");
			}
			return img;
		}
		
	}
	
	/**
	 * Worker that copies the selected files into the target folder, deletes them on the camera, or
	 * does both in that order.
	 */
	private class DataMover extends Thread {
		RalviVan mAppl;
		SonyCameraProxy mCameraProxy;
		ArrayList<ContentElement> mCeList;
		boolean mIsToCopy;
		boolean mIsToDelete;
		
		DataMover(RalviVan parent, SonyCameraProxy cp, ArrayList<ContentElement> cel, boolean copy, boolean delete) {
			mAppl = parent;
			mCameraProxy = cp;
			mCeList = cel;
			mIsToCopy = copy;
			mIsToDelete = delete;
		}
		
		@Override
		public void run() {
			Cursor c = new Cursor(Cursor.WAIT_CURSOR);

			Log.logMsg(Log.Type.TRC, "Thread for moving data started ...");
			setCursor(c); 
			enDisableControls(true);

			// Clears any earlier abort, so the check below is true when this run starts.
			mIsToAbort = false;
			if (mIsToCopy && !mIsToAbort) {
				copyData();
			}
			// For a move, deletion runs only if copying was not aborted. copyData sets the abort
			// flag when the target folder is missing or a file could not be copied, so nothing is
			// deleted from the camera in that case.
			if (mIsToDelete && !mIsToAbort) {
				deleteData();
			}

			enDisableControls(false);
			setCursor(Cursor.getDefaultCursor());
			Log.logMsg(Log.Type.TRC, "Thread for moving data ended.");
		}
		
		
		/**
		 * Writes each selected file as target folder plus separator plus camera file name; the
		 * loop stops at the first failure or abort.
		 */
		private void copyData() {
			int actCount = mCeList.size();
			String targetFolder = mTargetTextField.getText();
			File target = new File(targetFolder);

			ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");
			String written = bundle.getString("TRANSFER-FILES-DLG_WRITTEN");

			// Verify if target folder exists:
			if (!target.exists()) {
				// A missing folder copies nothing and sets the abort flag, so a move deletes
				// nothing.
				mAppl.showFolderNotFoundMessage(targetFolder);
				mIsToAbort = true;
			} else {
				mProgressBar.setMaximum(actCount);
				mProgressBar.setValue(0);
				for (int i = 0; i < actCount; i++) {
					ContentElement ce = mCeList.get(i);
					String copying = bundle.getString("TRANSFER-FILES-DLG_COPYING");
					// Each file's text starts at 0 MB; the proxy receives the bar, the name and
					// the position of the file while it writes.
					mProgressBar.setString(copying + " '" + ce.mFileName + "' ("
							+ (i + 1) + "/" + actCount + ") " + "0 MB " + written);
					// Checked after the text is updated, so an abort stops the loop before the
					// next file is opened.
					if (mIsToAbort) {
						break;
					}
					
					String fullFileNameTgt = targetFolder + mFileSep + ce.mFileName;
					try {
						// Rejects names that resolve outside the target folder or to the folder
						// itself, such as "..", "../x" or an empty name. Such an entry is logged
						// and ends the copying without advancing the progress bar, so a move
						// deletes nothing.
						if (!isInsideFolder(target, new File(fullFileNameTgt))) {
							Log.logMsg(Log.Type.ERR, "File name '" + ce.mFileName + "' is not valid!");
							mIsToAbort = true;
							continue;
						}
						// try-with-resources closes the file even if the write throws.
						try (FileOutputStream fos = new FileOutputStream(fullFileNameTgt)) {
							mCameraProxy.writeFileFromUrl(ce.mUrl, fos, mProgressBar, ce.mFileName, i, actCount);
						}
						if (mIsToAbort) {
							// An abort during the write leaves a partial file, which is removed; a
							// finished file gets the camera's creation time.
							new File(fullFileNameTgt).delete();
						} else {
							this.setDateAndTime(fullFileNameTgt, ce.mCreatedTime);
						}
						// Advanced only for a file written without an exception.
						int pbv = mProgressBar.getValue();
						mProgressBar.setValue(pbv + 1);
					} catch (FileNotFoundException e) {
						Log.logMsg(Log.Type.ERR, "File '" + fullFileNameTgt + "' not found!");
						mIsToAbort = true;
					} catch (IOException e) {
						Log.logMsg(Log.Type.ERR, "Writing file '" + fullFileNameTgt + "' failed!");
						mIsToAbort = true;
					}
				}
			}

			if (mIsToAbort) {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_COPYING_ABORTED"));
			} else {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_COPYING_DONE"));
			}

		}
		
		/**
		 * Compares canonical paths, which resolve "..", "." and symbolic links. Adding the
		 * separator to the base keeps a sibling such as "pics2" from matching "pics", and the
		 * length check rejects the folder itself. A base that already ends in a separator, such as
		 * a root folder, is used as it is.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix) && path.length() > prefix.length();
		}

		/**
		 * Sets the file's modified time from the camera's createdTime text.
		 */
		private void setDateAndTime(String fullFileName, String time) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Example: "2012-07-21T15:48:24+09:00 ":
			String filteredTime = time.replace('T', ' ');
			try {
				// parse reads only as much text as the pattern covers, so a trailing offset such
				// as "+09:00" is ignored and the time is read in the JVM's default zone. A
				// createdTime of "not available" throws ParseException, which is logged and leaves
				// the file time unchanged.
				long msTime = sdf.parse(filteredTime).getTime();
				File file = new File(fullFileName);
				file.setLastModified(msTime);
			} catch (ParseException ex) {
				Logger.getLogger(SonyTransferFilesDialog.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		/**
		 * Deletes each entry on the camera by its uri and removes it from the list and the map.
		 * The table is rebuilt once at the end, also after an abort.
		 */
		private void deleteData() {
			int actCount = mCeList.size();
			ResourceBundle bundle = ResourceBundle.getBundle("ralvivan/RalviVan");

			mProgressBar.setMaximum(actCount);
			mProgressBar.setValue(0);
			for (int i = 0; i < actCount; i++) {
				// Checked before each file, so an abort keeps the remaining entries on the camera
				// and in the list.
				if (mIsToAbort) {
					break;
				}
				ContentElement ce = mCeList.get(i);
				String deleting = bundle.getString("TRANSFER-FILES-DLG_DELETING");
				mProgressBar.setString(deleting + " '" + ce.mFileName + "' ("
						+ (i + 1) + "/" + actCount + ") ...");
				mCameraProxy.deleteContent(ce.mUri);
				mContentList.remove(ce);
				mContentHashMap.remove(ce.mFileName);
				int pbv = mProgressBar.getValue();
				mProgressBar.setValue(pbv + 1);
			}
			// Rebuilding calls resizeThumbnails, which rescales the remaining thumbnails if they
			// were fetched.
			putContentListIntoTable();

			if (mIsToAbort) {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_DELETING_ABORTED"));
			} else {
				mProgressBar.setString(bundle.getString("TRANSFER-FILES-DLG_DELETING_DONE"));
			}

		}
	}
	
}
