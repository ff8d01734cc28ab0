/*
 * a swing-thread task that puts a loaded contact icon into the owner's placeholder label, and
 * shows the label only when the avatar loader does not own that icon.
 */
package app.messenger.ui;

/**
 * icon update task for swing thread invocation
 */

class IconUpdateTask implements Runnable {
    final MessageData message;
    final MessageData expectedMessage;
    final ContactImage state;
    final MessengerPanel owner;

    IconUpdateTask(MessengerPanel owner, MessageData message, MessageData expectedMessage, ContactImage state) {
        this.owner = owner;
        this.message = message;
        this.expectedMessage = expectedMessage;
        this.state = state;
    }

    public void run() {
        // the comparison is by reference, so a result that belongs to a different message object
        // is dropped.
        if (message != expectedMessage) {
            return;
        }
        owner.placeholderLabel.setVisible(!owner.avatarLoader.ownsIcon(state.icon));
        owner.placeholderLabel.setIcon(state.icon);
    }
}
