package com.uvc.module;

import com.uvc.data.GroupFolderData.RecordType;

/**
 * Maps the table references of the groupware database to record and item types. The modules'
 * table references: 0 contacts, 1 calendar, 2 tasks, 3 projects, 5 e-mail, 10 file store,
 * 100 notes.
 */
public class ModuleUtils {

	private static final int[] TABLE_REFS = {0, 1, 2, 3, 5, 10, 100};

	/** The sharing change codes of the account management, in the order of TABLE_REFS. */
	private static final int[] FOLDER_EVENT_CODES = {34, 31, 30, 33, 36, 37, 35};

	public static RecordType getRecordTypeFromTableRef(int tableRef){
		switch(tableRef){
		case 0:
			return RecordType.CONTACT;
		case 1:
			return RecordType.CALENDAR;
		case 2:
			return RecordType.TASK;
		case 3:
			return RecordType.PROJECT;
		case 5:
			return RecordType.INBOX;
		case 10:
			return RecordType.FILESTORE;
		case 100:
			return RecordType.NOTE;
		default:
			return RecordType.DEFAULT;
		}
	}

	/** The item type of the module handlers for a table reference, defaultType for an unknown one. */
	public static int getItemTypeFromTableRef(int tableRef, int defaultType){
		for(int i = 0; i < TABLE_REFS.length; i++){
			if(TABLE_REFS[i] == tableRef){
				return tableRef;
			}
		}
		return defaultType;
	}

	/** The table reference of a sharing change code (30-37), -1 for another code. */
	public static int getTableRefFromAccountManagementFolderTableRef(int eventCode){
		for(int i = 0; i < FOLDER_EVENT_CODES.length; i++){
			if(FOLDER_EVENT_CODES[i] == eventCode){
				return TABLE_REFS[i];
			}
		}
		return -1;
	}
}
