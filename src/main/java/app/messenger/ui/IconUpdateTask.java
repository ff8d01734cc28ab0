package app.messenger.ui;

/**
 * icon update task for swing thread invocation
 */

class IconUpdateTask implements Runnable {
    final Message message;
    final Message expectedMessage;
    final AvatarImage state;
    final MessengerPanel owner;

    IconUpdateTask(MessengerPanel owner, Message message, Message expectedMessage, AvatarImage state) {
        this.owner = owner;
        this.message = message;
        this.expectedMessage = expectedMessage;
        this.state = state;
    }

    public void run() {
        // Drops the update if the displayed message changed after this task was queued; the two
        // are compared by identity.
        if (message != expectedMessage) {
            return;
        }
        // The placeholder is shown only once its icon is no longer queued for loading.
        owner.placeholderLabel.setVisible(!owner.loaderQueue.contains(state.icon));
        owner.placeholderLabel.setIcon(state.icon);
    }
}
