package com.uvc.data;

/**
 * One user-level setting of a folder (setting type 100: the count of new items), kept for the
 * folder's owner.
 */
public class UserColorsAndSettingsData {

	private final GroupFolderData.RecordType recordType;
	private final int folderCode;
	private final int settingType;
	private final String value;

	public UserColorsAndSettingsData(GroupFolderData.RecordType recordType, int folderCode, int settingType, String value){
		this.recordType = recordType;
		this.folderCode = folderCode;
		this.settingType = settingType;
		this.value = value;
	}

	public static String numNewItemsToString(int count){
		return Integer.toString(count);
	}

	public GroupFolderData.RecordType getRecordType(){
		return recordType;
	}

	public int getFolderCode(){
		return folderCode;
	}

	public int getSettingType(){
		return settingType;
	}

	public String getValue(){
		return value;
	}

	/** The name the setting is stored under. */
	public String getKey(){
		return "FolderSettings." + recordType.dbValue() + "." + folderCode + "." + settingType;
	}
}
