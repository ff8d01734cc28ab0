/*
 * Passes the result's value to the controller's updateMessageView for the message once the result
 * is ready; if the result is not ready, the task does nothing.
 */
package app.messenger.ui;

/**
 * updates the message view with the value of a ready result
 */
class MessageMarkReadTask implements Runnable {
    final MessageController panel;
    final common.SelectionValues result;
    final MessageData message;

    MessageMarkReadTask(MessageController panel, common.SelectionValues result, MessageData message) {
        this.panel = panel;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        if (!result.isReady()) {
            return;
        }
        panel.updateMessageView(message, false, result.getValue(), true);
    }

}
