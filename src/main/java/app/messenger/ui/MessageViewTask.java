/*
 * Loads a message body in the background and shows the message in a window on the UI thread. If
 * the message is the current one, run only waits for the body to arrive instead of loading it a
 * second time. runSwingUpdate activates an existing window for the message if there is one.
 * Otherwise it opens a new window, using setMessage for the user's own folders of kind 3 or 4 and
 * showMessage for everything else.
 */
package app.messenger.ui;

import com.uvc.ui.BackgroundTask;
import com.uvc.services.WindowInterface;
import com.uvc.utils.SystemUtils;

/**
 * loads the body of a message and shows it in a window
 */
class MessageViewTask implements BackgroundTask {
    final MessageController panel;
    final MessageData message;
    int mode;
    boolean flag;
    /**
     * Set once run starts, so the cursor is reset only for a task that actually ran.
     */
    private boolean busy;

    MessageViewTask(MessageController panel, MessageData message) {
        this.panel = panel;
        this.message = message;
        // Mode and flag are read from the toggles when the task is built, so later toggling does
        // not change this load.
        mode = panel.htmlToggle.isSelected() ? 0 : 1;
        flag = panel.flagToggle.isSelected();
        busy = false;
    }

    @Override
    public void run() {
        busy = true;
        if (panel.currentMessage == message) {
            //the current message is already being loaded, wait up to 10 seconds for it
            for(int i=0;i<20; i++) {
                if (message.getMessageString(0) != null && !message.isLoading()) {
                    return;
                }
                // A false result from sleep stops the wait early.
                if (!SystemUtils.sleep(500L)) {
                    return;
                }
            }           
        } else {
            panel.loadMessageBody(message, mode, flag);
        }
    }

    @Override
    public void runSwingUpdate() {
        if (busy) panel.setCursor(null);
        MessageData m = message;
        WindowInterface w = panel.findWindow(m);
        if (w != null) {
            w.activate();
        } else if (m.getFolderUserCode() == panel.session.getUserIDCode() && 
            (m.getFolderKind() == 3 || m.getFolderKind() == 4)) {
            w = panel.openWindow(null, false, false);
            ((MessageDetailPanel)w.getDetailPanel()).setMessage(m, false, false, null);
        } else {
            w = panel.openWindow(null, true, false);
            ((MessageDetailPanel)w.getDetailPanel()).showMessage(m);
        }
    }
}
