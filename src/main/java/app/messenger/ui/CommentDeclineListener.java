package app.messenger.ui;

import com.uvc.ui.DialogButtonListener;

import javax.swing.JTextArea;

/**
 * Handles the dialog that allows the user to decline an appointment request
 * with comments.
 */
class CommentDeclineListener implements DialogButtonListener {

    private JTextArea textArea;
    final MessageDetailPane owner;
    
    CommentDeclineListener(final MessageDetailPane owner, final JTextArea textArea) {
        this.owner = owner;
        this.textArea = textArea;
    }

    /**
     * Only button id 0 sends a denied reply with the typed comments; any other button sends
     * nothing.
     */
    public void buttonClicked(int mask, int id) {
        if (id == 0) {
            MessageDetailPane.sendRequest(owner, true, textArea.getText());
        }
    }

}
