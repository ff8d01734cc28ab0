/*
 * Runnable that, when run, asks the controller to display the captured message; it keeps no other
 * state.
 */
package app.messenger.ui;

/**
 * displays the given message
 */
class MessageDisplayTask implements Runnable {
    final MessageController panel;
    final MessageData message;

    MessageDisplayTask(MessageController panel, MessageData message) {
        this.panel = panel;
        this.message = message;
    }

    @Override
    public void run() {
        panel.displayMessage(message);
    }

}
