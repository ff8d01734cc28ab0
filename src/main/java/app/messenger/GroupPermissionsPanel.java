package app.messenger;

import settings.PermissionSettings;
import model.UserPreferences;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.DefaultGroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BaseTable;
import com.uvc.ui.CategoryTable;
import com.uvc.ui.Dialogs;
import com.uvc.ui.IndicatorStyles;
import com.uvc.ui.Indicators;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.gui.model.ListItem;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;

import resources.LocaleBundles;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Lists the folder permissions granted to userCode. Edits stay in the model until savePermissions
 * sends them.
 */
public class GroupPermissionsPanel extends JPanel implements ActionListener {
	AbstractApplication application;
	UserPreferences userPreferences;
	GlobalPoolInterface globalPool;
	JComponent busyIndicator;
	int userCode;
	PermissionsTableModel model;
	ResourceBundle bundle = LocaleBundles.getBundle("Resources/LocaleInfo");
	String[] accessLabels = new String[] { bundle.getString("Read_Only"), bundle.getString("Full") };
	String[] calendarAccessLabels = new String[] { bundle.getString("Available_Time"), bundle.getString("Read_Only"), bundle.getString("Full") };
	JComboBox accessCombo;
	private PermissionSettings defaultPermissions;
	boolean defaultChanged = false, anyChanged = false;

	/**
	 * Panel constructor.
	 */
	public GroupPermissionsPanel(int pUserCode, AbstractApplication application) {
		this.userCode = pUserCode;
		this.application = application;
		this.globalPool = application.getGlobalPool();
		this.userPreferences = (UserPreferences) application.getUserPreferenceData();

		initComponents();

		// Every row shares one combo box. isCellEditable swaps its item model per record type
		// before each edit.
		accessCombo = new CategoryTable();
		model = new PermissionsTableModel(this);
		table.setModel(model);
		((BaseTable) table).setColumns(model.columns);

		// Access is edited with a combo box
		DefaultCellEditor editor = new DefaultCellEditor(accessCombo);
		editor.setClickCountToStart(1);
		// Column 2 is the access column. The editor goes on both the ColumnSpec and the live
		// column model.
		model.columns[2].cellEditor = editor;
		table.getColumnModel().getColumn(2).setCellEditor(editor);

		addButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add"));
		deleteButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));

		addButton.setActionCommand("NewAction");
		addButton.addActionListener(this);

		deleteButton.setActionCommand("DeleteAction");
		deleteButton.addActionListener(this);

		// The spinner is added at index 0 so it is drawn over the table. It stays visible until
		// TableRefresher hides it after loading.
		scrollPane.setLayout(new OverlayLayout());
		busyIndicator = Indicators.create(IndicatorStyles.SPINNER, false);

		busyIndicator.setBounds(0, 0, 40, 40);
		busyIndicator.setVisible(false);
		scrollPane.add(busyIndicator, "overlay", 0);
		busyIndicator.setVisible(true);
	}

	void setButtonsEnabled(boolean enabled) {
		addButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		contentPanel = new javax.swing.JPanel();
		scrollPane = new javax.swing.JScrollPane();
		table = new BaseTable();
		eastPanel = new javax.swing.JPanel();
		buttonPanel = new javax.swing.JPanel();
		addButton = new javax.swing.JButton();
		deleteButton = new javax.swing.JButton();

		setLayout(new java.awt.BorderLayout());

		contentPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 10, 10));
		contentPanel.setLayout(new java.awt.BorderLayout());

		scrollPane.setPreferredSize(new java.awt.Dimension(300, 200));
		scrollPane.setViewportView(table);

		contentPanel.add(scrollPane, java.awt.BorderLayout.CENTER);

		eastPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 0));
		eastPanel.setLayout(new java.awt.BorderLayout());

		buttonPanel.setLayout(new java.awt.GridLayout(3, 1, 0, 5));

		buttonPanel.add(addButton);

		buttonPanel.add(deleteButton);

		eastPanel.add(buttonPanel, java.awt.BorderLayout.NORTH);

		contentPanel.add(eastPanel, java.awt.BorderLayout.EAST);

		add(contentPanel, java.awt.BorderLayout.CENTER);

	}

	private void deleteSelectedRow(ActionEvent e) {
		PermissionRow perm;
		int row = table.getSelectedRow();

		if (row < 0) return;

		// Editing is cancelled first so the open editor is not committed against an index that
		// belongs to another row once this one is removed.
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		perm = model.getRow(row);

		// Flags go to 0, but the access level is unchanged.
		perm.flags = 0;
		// For a default-folder row, this writes the cleared flags into the shared
		// PermissionSettings. removeRow keeps the row in removedRows for savePermissions.
		perm.applyFlags();
		model.removeRow(row);
	}

	private void openNewDialog(ActionEvent e) {
		AddFolderShareDialog d;

		d = new AddFolderShareDialog((Dialog) Dialogs.getOwner(this), false, globalPool.getUserIDCode(), userPreferences, this);
		d.show(getRootPane(), false);
	}

	void addFolders(ListItem[] items) {
		int i, size;
		PermissionRow perm;
		GroupFolderData folder;

		// The add dialog permits multiple selections.
		for (i = 0; i < items.length; i++) {
			folder = (GroupFolderData) items[i].getValue();
			// New rows start with access level 0 and flags 1. Only default folders share
			// defaultPermissions; the others get null.
			perm = new PermissionRow(0, 1, folder.getRecordType(), folder.getFolderCode(), folder.toString(), folder instanceof DefaultGroupFolderData ? defaultPermissions : null);
			perm.modified = true;
			perm.applyFlags();
			model.rows.add(perm);
			size = model.rows.size();
			model.fireTableRowsInserted(size - 1, size - 1);
		}
	}

	/**
	 * Sets the default permission, loads it into the table, and schedules a
	 * redraw on the event dispatch thread.
	 */
	public void setDefaultPermissions(PermissionSettings defaultPermissions) {
		this.defaultPermissions = defaultPermissions;
		model.loadRows(this.defaultPermissions);

		// Rows are loaded on the calling thread. The table notification and hiding the spinner are
		// posted to the event dispatch thread.
		SwingUtilities.invokeLater(new TableRefresher(this));
	}

	/**
	 * Returns True if a default folder is specified and its record type is
	 * already present. Returns True if this is a personal folder that's already
	 * included.
	 */
	boolean containsFolder(GroupFolderData candFolder) {
		ArrayList rows;
		PermissionRow row;
		int i;

		rows = model.rows;
		for (i = 0; i < rows.size(); i++) {
			row = (PermissionRow) rows.get(i);
			// Looking for matching folder, or just any folder of the same type
			// if default folder is to be used.
			if (candFolder instanceof DefaultGroupFolderData) {
				// A non-null permissions field marks a default-folder row, so one such row per
				// record type is enough.
				if (row.permissions != null && row.recordType == candFolder.getRecordType()) {
					return true;
				}
			}
			else {
				if (candFolder.getFolderCode() == row.folderCode) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns True if at least one permission involves the specified record
	 * type, and that it was removed or modified. With NULL for RecordType, any
	 * removed or modified row counts.
	 */
	boolean hasRecordType(RecordType recordType) {
		ArrayList rows;
		PermissionRow row;
		int i;

		// Indication will be a deleted row...
		if (recordType == null) {
			if (model.removedRows.size() >= 1) return true;
		}
		else {
			// ...or a deleted row of this type
			rows = model.removedRows;
			for (i = 0; i < rows.size(); i++) {
				row = (PermissionRow) rows.get(i);
				if (row.getRecordType() == recordType) return true;
			}
		}
		rows = model.rows;
		for (i = 0; i < rows.size(); i++) {
			row = (PermissionRow) rows.get(i);
			// or one that was modified on this panel
			if (row.modified && (recordType == null || recordType == row.getRecordType())) return true;
		}

		return false;
	}

	/**
	 * Saves changed permissions to the server. Returns True if any permission
	 * was saved or removed, or a default permission was changed.
	 */
	boolean savePermissions() {
		RemoteProcedureInterface proc;
		PermissionRow row;
		Object[] rows;
		int i;
		boolean publicChanged = false;

		// One 8-parameter procedure is reused for every insert, update and delete call, and it is
		// closed at the end.
		proc = globalPool.getRemoteProcedure("GV_GroupPermissions_550", 8, null);

		// Save permissions
		for (PermissionRow permissionRow : (ArrayList<PermissionRow>) model.rows) {
			row = permissionRow;

			// Default permissions are not stored here; only note the change
			if (row.permissions != null) {
				// Default rows are never sent here because their flags already live in the shared
				// PermissionSettings through applyFlags. defaultChanged is not reset in this
				// method.
				if (row.modified && !defaultChanged) {
					publicChanged = true;
					defaultChanged = true;
				}
				continue;
			}
			// Rows with level 0 were added on this panel and are always sent. Stored rows are sent
			// only after an edit.
			if (!row.modified && row.accessLevel != 0) {
				continue; // Ignore unmodified entries
			}
			publicChanged = true;
			anyChanged = true;
			// Level 0 rows go out with mode 0 and level 0. Stored rows go out with mode 1 and
			// their own level.
			if (row.accessLevel == 0) {
				// 0) Save access level
				proc.setParamValue(0, (short) 0);
				proc.setParamValue(1, 0);
			}
			else {
				// 0) Save access level
				proc.setParamValue(0, (short) 1);
				// 1) Access level code
				proc.setParamValue(1, row.accessLevel);
			}
			// 2) Folder code
			proc.setParamValue(2, row.folderCode);
			// 3) User code
			proc.setParamValue(3, userCode);
			// 4) Permission flags
			proc.setParamValue(4, (short) row.flags);
			// 5) Allowed modifications
			proc.setParamValue(5, (short) 0);
			// 6) Last User Code Modified
			proc.setParamValue(6, globalPool.getUserIDCode());
			// 7) Calendar Color Code
			proc.setParamValue(7, (String) null);

			// Execute (no message)
			proc.executeSql(2);

		}
		// Remove removed rows
		rows = model.removedRows.toArray();
		// Any removed row sets publicChanged, even one that is skipped below.
		if (rows.length > 0) publicChanged = true;
		for (i = 0; i < rows.length; i++) {
			row = (PermissionRow) rows[i];

			if (row.permissions != null) {
				if (!defaultChanged) {
					defaultChanged = true;
				}
				continue;
			}
			else if (row.accessLevel == 0) {
				continue; // Ignore unsaved entries
			}
			anyChanged = true;
			// 0) Delete by access level
			proc.setParamValue(0, (short) 2);
			// 1) Permission code
			proc.setParamValue(1, row.accessLevel);
			// 2) Folder code
			proc.setParamValue(2, row.folderCode);
			// 3) User code
			proc.setParamValue(3, userCode);
			// 4) Permission Flags (N/A in this call)
			proc.setParamValue(4, (short) 0);
			// 5) Allowed Modifications Flag (N/A in this call)
			proc.setParamValue(5, (short) 0);
			// 6) Last user modified
			proc.setParamValue(6, globalPool.getUserIDCode());
			// 7) Calendar Color Code (N/A in this call)
			proc.setParamValue(7, (String) null);

			// Execute (no message)
			proc.executeSql(2);
		}
		proc.close();

		return publicChanged;
	}

	/**
	 * Routes the add and delete buttons by the action commands set in the constructor.
	 */
	public void actionPerformed(ActionEvent e) {
		String action;

		action = e.getActionCommand();
		if (action == "NewAction") {
			openNewDialog(e);
		}
		else if (action == "DeleteAction") {
			deleteSelectedRow(e);
		}
	}

	private javax.swing.JButton addButton;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JButton deleteButton;
	private javax.swing.JPanel eastPanel;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JTable table;

}
