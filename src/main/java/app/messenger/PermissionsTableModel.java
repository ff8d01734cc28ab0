/*
 * Supplies the panel's four-column permissions table: module type, folder name with icon, access
 * label and a private flag. loadRows builds rows from the server query and the default settings,
 * sorts them and appends them. Edits go through setValueAt, which rewrites the row's flag bits and
 * pushes them into the default settings. Deleted rows move to removedRows so the panel's save step
 * can delete stored entries. The access column shares one combo box with the panel, and
 * isCellEditable swaps that box's model for each row before an edit.
 */
package app.messenger;

import settings.PermissionSettings;
import client.query.GroupFolderQuery;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.ComboItemModel;
import com.uvc.ui.table.CellIcon;
import com.uvc.ui.table.CellValue;
import com.uvc.ui.table.ColumnSpec;
import com.uvc.gui.icons.IconLoader;
import com.uvc.module.ModuleUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import resources.LocaleBundles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

class PermissionsTableModel extends AbstractTableModel {
	final ColumnSpec columns[];
	ArrayList rows;
	/**
	 * Rows taken out by removeRow are kept here until save, so that stored permissions can be
	 * deleted.
	 */
	ArrayList removedRows;
	private HashMap recordIcons;
	final GroupPermissionsPanel panel;

	PermissionsTableModel(GroupPermissionsPanel _pnl) {
		panel = _pnl;

		columns = new ColumnSpec[] {
			new ColumnSpec(null, panel.bundle.getString("Module_Type"), 100, 10, true),
			new ColumnSpec(null, panel.bundle.getString("Name"), 100, 10, true),
			new ColumnSpec(null, panel.bundle.getString("Access"), 20, 0, true),
			new ColumnSpec(null, panel.bundle.getString("Allow_Private"), 20, 0, true)
		};
		rows = new ArrayList();
		removedRows = new ArrayList();

		recordIcons = new HashMap();
		recordIcons.put(RecordType.CALENDAR, IconLoader.load("CalendarFullAccess"));
		recordIcons.put(RecordType.TASK, IconLoader.load("TaskFullAccess"));
		recordIcons.put(RecordType.PROJECT, IconLoader.load("ProjectFullAccess"));
		recordIcons.put(RecordType.CONTACT, new ImageIcon(this.getClass().getResource("/Icons/AddressBook16.png")));
		recordIcons.put(RecordType.NOTE, new ImageIcon(this.getClass().getResource("/Icons/Note16.png")));
		recordIcons.put(RecordType.INBOX, IconLoader.load("Messenger/SendMessage16"));
		recordIcons.put(RecordType.FILESTORE, IconLoader.load("FileStore16"));
	}

	synchronized PermissionRow getRow(int row) {
		return (PermissionRow) rows.get(row);
	}

	synchronized void removeRow(int row) {
		removedRows.add(rows.get(row));
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	@Override
    public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
    public int getColumnCount() {
		return columns.length;
	}

	/**
	 * Returns column heading.
	 */
	@Override
    public String getColumnName(int column) {
		return columns[column].toString();
	}

	/**
	 * Returns data type of column.
	 */
	@Override
    public Class getColumnClass(int c) {
		// The class comes from row 0's value, so with no rows every column reports String, because
		// getValueAt then returns an empty string.
		return getValueAt(0, c).getClass();
	}

	@Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
		ComboItemModel comboModel;

		// Only flags are editable
		if (panel.globalPool.isWorkingOffline()) return false;
		// The type and name columns are never editable; the access and private columns are
		// editable when online.
		if (columnIndex == 0 || columnIndex == 1) return false;

		// Access permissions combo box varies depending on record type
		if (columnIndex == 2) {
			if (rowIndex < 0 || rowIndex >= getRowCount()) {
				return false;
			}
			PermissionRow perm = (PermissionRow) rows.get(rowIndex);
			// Calendar rows get three labels and other rows two. The current label is preselected
			// so the editor opens on the row's value, so this has to happen before editing starts.
			comboModel = new ComboItemModel(perm.getRecordType() == RecordType.CALENDAR ? panel.calendarAccessLabels : panel.accessLabels, true);

			panel.accessCombo.setModel(comboModel);
			panel.accessCombo.setSelectedItem(getValueAt(rowIndex, columnIndex));
		}
		return true;
	}

	synchronized public Object getValueAt(int rowIndex, int colIndex) {
		PermissionRow perm;
		ImageIcon icon;

		if (rowIndex < 0 || rowIndex >= getRowCount()) {
			return "";
		}
		perm = (PermissionRow) rows.get(rowIndex);

		switch (colIndex) {

		case 0: // Record type
			if (perm.getRecordType() == RecordType.CALENDAR) return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Calendar_Module");
			if (perm.getRecordType() == RecordType.TASK) return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Task_Module");
			if (perm.getRecordType() == RecordType.CONTACT) return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Address_Book_Module");
			// Names for notes, projects, inbox and file store come from positions 3 to 6 of the
			// module name array.
			if (perm.getRecordType() == RecordType.NOTE) return LocaleBundles.getStringArray("ModuleNameText")[3];
			if (perm.getRecordType() == RecordType.PROJECT) return LocaleBundles.getStringArray("ModuleNameText")[4];
			if (perm.getRecordType() == RecordType.INBOX) return LocaleBundles.getStringArray("ModuleNameText")[5];
			if (perm.getRecordType() == RecordType.FILESTORE) return LocaleBundles.getStringArray("ModuleNameText")[6];

			return "";
		case 1: // Folder name
			icon = (ImageIcon) recordIcons.get(perm.getRecordType());
			// Folder name, with the record type icon if there is one
			if (icon == null) {
				return perm.toString();
			}
			else {
				return new CellValue(perm.toString(), new CellIcon(null, icon), perm.toString());
			}
		case 2:
			// Only the low four bits hold access. For calendars, 1 shows the first label, 2 the
			// third, and any other nonzero value the second; for other rows, 2 shows the second
			// label and any other nonzero value the first. Example: flags 0x84 on a calendar row
			// show the second label.
			if ((perm.flags & 0xf) == 0) {
				return "";
			}
			else {
				return perm.getRecordType() == RecordType.CALENDAR ? (
				// Calendar
				(perm.flags & 0xf) == 1 ? panel.calendarAccessLabels[0] : ((perm.flags & 0xf) != 2 ? panel.calendarAccessLabels[1] : panel.calendarAccessLabels[2]))
				: (
				// Others
				(perm.flags & 0xf) != 2 ? panel.accessLabels[0] : panel.accessLabels[1]);
			}
		case 3: // Allow private
			return (perm.flags & 0x80) > 0 ? Boolean.TRUE : Boolean.FALSE;
		default:
			return "";
		}
	}

	@Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		PermissionRow perm;
		int idx;

		perm = (PermissionRow) rows.get(rowIndex);
		// Any write marks the row modified, even a write to the read-only type and name columns.
		perm.modified = true;

		switch (columnIndex) {
		case 0: // Record type
		case 1: // Name
			break;
		case 2: // Access
			// Selected item index is simply derived from the panel's combo
			idx = panel.accessCombo.getSelectedIndex();
			// This keeps the high four bits, such as the private flag, and replaces the access
			// value. Example: flags 0x81 on a calendar row with the third combo entry become 0x80,
			// then 0x82.
			perm.flags &= 0xf0;
			if (perm.getRecordType() == RecordType.CALENDAR) {
				if (idx == 0) {
					perm.flags |= 1;
				}
				else if (idx == 1) {
					perm.flags |= 4;
				}
				else {
					perm.flags |= 2;
				}
			}
			else {
				perm.flags |= (idx == 0 ? 1 : 2);
			}
			break;
		case 3: // Private
			// Only the low seven bits are kept before 0x80 is set from the checkbox value; a true
			// value on 0x02 gives 0x82.
			perm.flags &= 0x7f;
			if (((Boolean) aValue).booleanValue()) {
				perm.flags |= 0x80;
			}
			break;
		default:
			break;
		}
		perm.applyFlags();
	}

	/**
	 * Loads the stored permissions for the user, adds default folder rows for
	 * the built-in modules, names the current user's own folders, and appends
	 * the sorted rows to the table. Returns 1.
	 */
	int loadRows(PermissionSettings defPermissions) {
		ResultSetInterface data;
		int id, foldCode, flags;
		RecordType recordType;
		String name;
		ArrayList loaded;

		loaded = new ArrayList();
		// Query the stored permissions for this user
		data = new GroupFolderQuery(9, 0, panel.userCode, panel.application).execute();
		if (data != null) {
			while (data.moveNext()) {
				try {
					int field = 0;

					name = "";
					id = data.getLong(field++);
					foldCode = data.getLong(field++);
					flags = data.getShort(field++);
					data.getShort(field++); // allowed modifications, unused
					short dbType = data.getShort(field++);

					// Module access. Other perms are set per record.
					if (id == 0) continue;

					// Rows with id 0 were skipped above. Stored rows start with no name, with the
					// id as access level and no settings object.
					loaded.add(new PermissionRow(id, flags, RecordType.fromDbValue(dbType), foldCode, name, null));
				}
				catch (Throwable e) {
					UVCLogger.a(e, "GV_SelectAllGroupPermissions_550: " + e, false);
				}
			}
			data.close();
		}
		// Set defaults for all built-in module types
		int defaultTypes[] = new int[] { 1, 2, 0, 100, 3, 5, 10 };
		GroupFolderData[] folders;
		// Each table reference is turned into a record type. Each type except 10 gets a
		// default-folder check, and every type gets a naming pass over the user's own folders.
		for (int i = 0; i < defaultTypes.length; i++) {
			recordType = ModuleUtils.getRecordTypeFromTableRef(defaultTypes[i]);

			// Table reference 10 gets no default folder
			if (defaultTypes[i] != 10) {

				// Include a default folder if a default permission is set.
				foldCode = defPermissions.getPermission(recordType);
				// foldCode here holds the value from getPermission, which becomes the row's flags.
				// A default-folder row with access level 0 is added only when the low four bits
				// are nonzero and the folder reports a positive permission type.
				if ((foldCode & 0xf) > 0) {
					GroupFolderData fold = panel.userPreferences.getDefaultFolder(recordType, panel.globalPool.getUserIDCode(), foldCode);
					if (fold.getPermissionType() > 0) {
						loaded.add(new PermissionRow(0, foldCode, fold.getRecordType(), fold.getFolderCode(), fold.toString(), defPermissions));
					}
				}
			}
			// Include this user's personal folders
			folders = panel.userPreferences.getGroupFolderData(recordType, true);
			// A name is copied to every loaded row with the same folder code, including
			// default-folder rows; rows with no match keep an empty name.
			for (int j = 0; j < folders.length; j++) {
				// Only folders owned by the current user
				if (folders[j].getUserCode() == panel.globalPool.getUserIDCode())
				// Finds a matching folder, then sets the name.
				for (Iterator it = loaded.iterator(); it.hasNext(); ) {
					PermissionRow row = (PermissionRow) it.next();
					if (row.folderCode == folders[j].getFolderCode())
					row.name = folders[j].toString();
				}
			}
		}
		// Sorts by record type, then by displayed name
		Collections.sort(loaded);

		// Building and sorting happen outside the lock, and only the append to rows is
		// synchronized. Existing rows are kept, so each call adds to them.
		synchronized (this) {
			rows.addAll(loaded);
		}
		return 1;
	}
}
