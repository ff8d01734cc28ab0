/*
 * Holds one table row of folder permissions: access level, flag bits, folder, name and record
 * type. Rows that carry a settings object stand for default folders and write their flags back
 * into it.
 */
package app.messenger;

import settings.PermissionSettings;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;

class PermissionRow implements Comparable {
	public boolean modified = false;
	/**
	 * An access level of 0 marks a row not yet stored on the server; both the save and the delete
	 * steps branch on it.
	 */
	int	accessLevel,
		flags,
		folderCode;
	String name;
	GroupFolderData.RecordType recordType;
	PermissionSettings permissions;

	PermissionRow(int pLevel, int flags, RecordType pRecordType, int pFolderCode, String pName, PermissionSettings defPerms) {
		this.accessLevel = pLevel;
		this.name = pName;
		this.recordType = pRecordType;
		this.folderCode = pFolderCode;
		this.flags = flags;
		this.permissions = defPerms;
	}

	RecordType getRecordType() {
		return recordType;
	}

	/**
	 * Copies the flags into the default permission settings for this record
	 * type.
	 */
	final void applyFlags() {
		if (permissions == null) {
			return;
		}
		// Each record type copies the whole flags value into its own field; FILESTORE and any
		// other type change nothing.
		if (recordType == RecordType.PROJECT) {
			permissions.projects = flags;
		} else if (recordType == RecordType.CALENDAR) {
			permissions.calendar = flags;
		} else if (recordType == RecordType.TASK) {
			permissions.tasks = flags;
		} else if (recordType == RecordType.INBOX) {
			permissions.inbox = flags;
		} else if (recordType == RecordType.CONTACT) {
			permissions.contacts = flags;
		} else if (recordType == RecordType.NOTE) {
			permissions.notes = flags;
		}
	}

	/**
	 * Table display text.
	 */
	@Override
    public String toString() {
		return name;
	}

	/**
	 * Implements row sorting: by record type value first, then by the
	 * displayed name ignoring case.
	 */
	@Override
    public int compareTo(Object row) {
		// Example: two rows of the same type named "alpha" and "Beta" fall through to the name
		// compare, which gives a negative result.
		int ret = getRecordType().dbValue() - ((PermissionRow) row).getRecordType().dbValue();
		if (ret != 0) return ret;

		return toString().compareToIgnoreCase(((PermissionRow) row).toString());
	}
}
