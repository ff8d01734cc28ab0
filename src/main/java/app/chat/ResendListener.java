package app.chat;

import app.messenger.BuddyContact;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Resends through the session manager to the one recipient fixed at construction.
 */
class ResendListener implements ActionListener {
    final ChatLinePanel panel;
    final BuddyContact recipient;

    ResendListener(ChatLinePanel panel, BuddyContact recipient) {
        this.panel = panel;
        this.recipient = recipient;
    }

    public void actionPerformed(ActionEvent event) {
        panel.sessionManager.resend(recipient);
    }
}
