/*
 * Shows or disposes the connection dialog kept in the owning GroupMessageTask's connection field,
 * which is shared state between the two classes. Hiding disposes the dialog and clears the field.
 * Showing creates the dialog only when none exists, so repeated calls just replace the message
 * shown.
 */
package app.messenger;

import messenger.dialog.ChatConnection;

import java.awt.Frame;

/**
 * Hides the chat connection dialog, or shows it with the given message.
 */
class DialogVisibilityTask implements Runnable {

    final boolean hide;

    final Frame frame;

    final String message;

    final GroupMessageTask owner;

    DialogVisibilityTask(GroupMessageTask owner, boolean hide, Frame frame, String message) {
        this.owner = owner;
        this.hide = hide;
        this.frame = frame;
        this.message = message;
    }

    public void run() {
        if (hide) {
            // The dialog is disposed and the field cleared only when a dialog exists and is
            // visible.
            if (owner.connection != null && owner.connection.isVisible()) {
                owner.connection.dispose();
                owner.connection = null;
            }
        } else {
            if (owner.connection == null) {
                owner.connection = new ChatConnection(frame, false);
                owner.connection.setVisible(true);
            }
            owner.connection.setMessage(message);
        }
    }
}
