package com.uvc.services;

/**
 * The user's settings: local ones kept on this computer, remote ones kept on the server.
 */
public interface UserPreferenceDataInterface {

	public enum StoreType {LOCALSTORE, REMOTESTORE}

	public UserProperties getUserProperties(StoreType type);

	public com.uvc.data.CategoryData[] getCategoryData(com.uvc.data.CategoryData.ViewType viewType);

	public com.uvc.data.UserInfoData getMyUserInfoData();

	/** The paid-level check; see the implementation. */
	public boolean isGoldUser(String levelName, boolean showDialog, Object feature, java.awt.Window parent);

	/** The user's folders of a module (only userCode's own when ownOnly). */
	public com.uvc.data.GroupFolderData[] getGroupFolderData(com.uvc.data.GroupFolderData.RecordType recordType, boolean ownOnly);

	/** The default folder of a module of userCode, with the given permission flags. */
	public com.uvc.data.GroupFolderData getDefaultFolder(com.uvc.data.GroupFolderData.RecordType recordType, int userCode, int permission);
}
