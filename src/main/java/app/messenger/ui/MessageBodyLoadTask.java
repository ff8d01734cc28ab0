package app.messenger.ui;

import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

/**
 * loads the body of a mail for display or refreshes the used panel
 */
class MessageBodyLoadTask implements BackgroundTask {
    final MessageController panel;
    private MessageData message;
    int mode;
    boolean flag;

    /**
     * Mode, flag and message are captured now, so later toggle or selection changes do not alter
     * this load.
     */
    MessageBodyLoadTask(MessageController panel) {
        this.panel = panel;
        mode = panel.htmlToggle.isSelected() ? 0 : 1;
        flag = panel.flagToggle.isSelected();
        message = panel.currentMessage;
    }

    @Override
    public void run() {
        panel.loadMessageBody(message, mode, flag);
    }

    @Override
    public void runSwingUpdate() {
        panel.loadingLabel.setVisible(false);
        // The result is dropped if the user moved to another message meanwhile.
        if (message == panel.currentMessage) {
            // A message that is idle and ready for this mode and flag is shown. Otherwise the body
            // shows the not-available text, and document errors are ignored.
            if (panel.currentMessage != null && !panel.currentMessage.isLoading() && !panel.currentMessage.isContentMissing(mode, flag)) {
                panel.refreshCurrentMessage(true);
            } else {
                try {
                    panel.bodyPane.getDocument().remove(0, panel.bodyPane.getDocument().getLength());
                    panel.bodyPane.getDocument().insertString(0,
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DataNotAvailable"), null);
                } catch (Throwable e) {
                }
                panel.updateStatus();
            }
        }
        // The cursor is reset in every case.
        panel.bodyPane.setCursor(null);
    }

}
