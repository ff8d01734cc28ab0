package common;

import com.uvc.data.GroupFolderData;
import com.uvc.data.UserColorsAndSettingsData;

/**
 * Builds the user-level settings of folders.
 */
public class UserLevelSettingsCacheManager {

	/**
	 * The setting of the given type for folder; forAllFolders makes it the module's setting
	 * (folder code 0).
	 */
	public static UserColorsAndSettingsData buildSettings(GroupFolderData folder, int settingType, boolean forAllFolders, String value){
		return new UserColorsAndSettingsData(folder.getRecordType(), forAllFolders ? 0 : folder.getFolderCode(), settingType, value);
	}
}
