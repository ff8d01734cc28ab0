/*
 * Opens a file with the desktop's native handler in the background. The action handler shows a
 * wait cursor and hands this task to a RecipientPane. run does the opening and falls back to the
 * user's download folder if that fails. runSwingUpdate clears the cursor.
 */
package app.chat;

import com.uvc.ui.BackgroundTask;
import com.uvc.ui.RecipientPane;
import com.uvc.utils.UVCLogger;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class OpenFileTask implements BackgroundTask, ActionListener {
    final ChatLinePanel panel;
    private File file;

    OpenFileTask(ChatLinePanel panel, File file) {
        this.panel = panel;
        this.file = file;
    }

    public void actionPerformed(ActionEvent event) {
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new RecipientPane(true, this);
    }

    public void run() {
        try {
            panel.appContext.getDesktopExtensions().openNativeFile(file, false);
        } catch (Throwable e) {
            UVCLogger.logError(e, "ChatLinePanel: " + e, false);
            // fall back to opening the download folder
            try {
                panel.appContext.getDesktopExtensions().openNativeFile(new File(panel.userSettings.downloadFolder), false);
            } catch (Throwable ignore) {
            }
        }
    }

    public void runSwingUpdate() {
        // A null cursor makes the panel use its parent's cursor again, which removes the wait
        // cursor.
        panel.setCursor(null);
    }
}
