/*
 * Submits the message to the server in the background. Only if that succeeds does the UI thread
 * open the message and update its view. After that, the message's thread is shown when other is
 * sent; otherwise the message is sent as an instant message. other must not be null.
 */
package app.messenger.ui;

import com.uvc.ui.BackgroundTask;

/**
 * loads a message, then opens it
 */
class MessageOpenTask implements BackgroundTask {
    final MessageController panel;
    final MessageData message;
    final MessageData other;
    boolean loaded;

    MessageOpenTask(MessageController panel, MessageData message, MessageData other) {
        this.panel = panel;
        this.message = message;
        this.other = other;
        loaded = false;
    }

    @Override
    public void run() {
        // Written on the background thread and read in runSwingUpdate.
        loaded = message.submitToServer(panel.session, true, false, panel.settings.getSettingValue());
    }

    @Override
    public void runSwingUpdate() {
        if (loaded) {
            panel.openMessage(message, true, false);
            panel.updateMessageView(message, null, false, true);
            if (other.isSent()) {
                panel.showThread(message);
            } else {
                message.sendInstantMessage(panel.session, panel.settings, 0);
            }
        }
    }


}
