package app.messenger.ui;

import common.UserLevelSettingsCacheManager;
import common.settings.ExcludedTables;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.services.UserPreferenceDataInterface;

import java.awt.Color;

/**
 * saves the colors and settings for the owner of the folder
 */
class SaveColorsTask implements Runnable {
    final MessageController panel;
    final UserColorsAndSettingsData colors;
    final FolderNode client;

    SaveColorsTask(MessageController panel, UserColorsAndSettingsData colors, FolderNode client) {
        this.panel = panel;
        this.colors = colors;
        this.client = client;
    }

    /**
     * Colors are saved under the user code of the client folder's owner, not the session user.
     */
    @Override
    public void run() {
        ExcludedTables.saveColors(panel.session, 
            colors, client.getFolderData().getUserCode(), false);
    }

    /** Setting type of a folder's colour (type 100 is its count of new items). */
    static final int COLOR_SETTING = 101;

    /** The colour setting of folder: its RGB as six hex digits, empty for none. */
    static UserColorsAndSettingsData colorSetting(GroupFolderData folder, Color color) {
        return UserLevelSettingsCacheManager.buildSettings(folder, COLOR_SETTING, false,
            color == null ? "" : String.format("%06X", color.getRGB() & 0xFFFFFF));
    }

    /** Gives folder the colour saved for it in the signed-in user's settings. */
    static void loadColor(MessageController panel, GroupFolderData folder) {
        String value = panel.settings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE)
            .getProperty(colorSetting(folder, null).getKey());
        folder.setColor(value == null || value.length() == 0 ? null : new Color(Integer.parseInt(value, 16)));
    }
}
