package app.messenger.ui;

import shared.ItemOwner;

/**
 * refreshes the current message if it is the message of the event
 */
class MessageCloseTask implements Runnable {
    final MessageController panel;
    final ItemOwner event;

    MessageCloseTask(MessageController panel, ItemOwner event) {
        this.panel = panel;
        this.event = event;
    }

    @Override
    public void run() {
        // Compared by identity, so events for other messages are ignored.
        if (panel.currentMessage == event.getMessage()) {
            panel.refreshCurrentMessage(true);
        }
    }

}
