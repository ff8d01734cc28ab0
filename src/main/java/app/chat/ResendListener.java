/*
 * Asks the panel's session manager to resend to the recipient fixed at construction whenever the
 * action fires.
 */
package app.chat;

import app.messenger.Contact;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResendListener implements ActionListener {
    final ChatLinePanel panel;
    final Contact recipient;

    ResendListener(ChatLinePanel panel, Contact recipient) {
        this.panel = panel;
        this.recipient = recipient;
    }

    public void actionPerformed(ActionEvent event) {
        panel.sessionManager.resend(recipient);
    }
}
