package app.messenger.ui;

/**
 * updates the current message if it is still the given unread message
 */
class MessageAutoDownloadTask implements Runnable {
    final MessageController panel;
    final MessageData message;

    MessageAutoDownloadTask(MessageController panel, MessageData message) {
        this.panel = panel;
        this.message = message;
    }

    @Override
    public void run() {
        // Nothing happens if the user moved to another message, or if it became read, before this
        // ran.
        if (panel.currentMessage == message
                && panel.currentMessage.isUnread()) { 
            panel.updateMessages(new MessageData[]{panel.currentMessage}, 
                    false, true, 128, false, false);
        }
    }

}
