package app.messenger.ui;

import common.settings.ExcludedTables;
import com.uvc.data.UserColorsAndSettingsData;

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

    
}
