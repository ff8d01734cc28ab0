/*
 * Routes one chat event, identified by an integer action code, to the chat line panel that
 * owner.controller.findChatLine returns for the event's text, client and note. For most codes an
 * event with no matching panel is dropped. Action 10 is the only code that adds a contact and
 * opens a new chat line when none is found. Actions 2 and 3 also close the session after the panel
 * handles the event. Although the checks are split into three separate if statements, action holds
 * a single value, so at most one branch runs.
 */
package app.messenger;

import app.chat.ChatLinePanel;

import javax.swing.text.MutableAttributeSet;

/**
 * Updates the chat panel with the latest details
 */
class ChatUpdateTask implements Runnable {

    final int action;

    final String text;

    final app.im.AbstractIMClient contact;

    final String note;

    final String label;

    final String detail;

    final MutableAttributeSet attributes;

    final MessengerModule owner;

    /**
     * The parameters are stored under different names: channel becomes note, remotePort becomes
     * label and localPort becomes detail. They are passed in that order to handleEvent, and label
     * is also the name given to findOrAddContact.
     */
    ChatUpdateTask(MessengerModule owner, int action, String text, app.im.AbstractIMClient contact, String channel, String remotePort, String localPort, MutableAttributeSet attribute) {
        this.owner = owner;
        this.action = action;
        this.text = text;
        this.contact = contact;
        note = channel;
        label = remotePort;
        detail = localPort;
        attributes = attribute;
    }

    public void run() {
        ChatLinePanel panel;
        // Actions 11 and 12 only update a panel that already exists; with no matching panel the
        // event is ignored.
        if (action == 11 || action == 12) {
            panel = owner.controller.findChatLine(0, 0, text, contact, note);
            if (panel != null) {
                panel.handleEvent(contact, action, note, text, label, detail, attributes);
            }
        } else if (action == 10) {
            // Action 10 always ends with a panel to handle the event, opening a new chat line for
            // a newly found or added contact when the lookup misses.
            panel = owner.controller.findChatLine(0, 0, text, contact, note);
            if (panel == null) {
                // No chat line yet, so add the contact and open one
                Contact contactData = owner.controller.findOrAddContact(0, label,
                        text, contact);
                panel = owner.controller.openChatLine(owner.user.getUserIDCode(), 0, owner.user
                        .newWriter(), contactData, true);

                // A non-null note opens a session on the new panel and reports it to the client
                // through onStatusUpdate; with no note the panel is marked offline instead.
                if (note != null) {
                    panel.openSession(contact, note);
                    contact.onStatusUpdate(note);
                } else {
                    panel.setOffline(true);
                }
            } else if (panel.canStartFor(contact) == false && note != null) {
                // An existing panel that cannot start for this client gets its session reopened,
                // but only when a note is present.
                panel.openSession(contact, note);
                contact.onStatusUpdate(note);
            }
            panel.handleEvent(contact, action, note, text, label, detail, attributes);
        } else if (action == 13) {
            // Action 13 passes null instead of the event text, so the lookup does not use the
            // sender text.
            panel = owner.controller.findChatLine(0, 0, null, contact, note);
            if (panel != null) {
                panel.handleEvent(contact, action, note, text, label, detail, attributes);
            }
        }

        if (action == 4) {
            panel = owner.controller.findChatLine(0, 0, text, contact, note);
            if (panel != null) {
                // For action 4 the session is reopened before handleEvent, so the panel handles
                // the event with an open session.
                if (panel.canStartFor(contact) == false) {
                    panel.openSession(contact, note);
                }

                panel.handleEvent(contact, action, note, text, label, detail, attributes);
            }
        }

        if (action == 5) {
            panel = owner.controller.findChatLine(0, 0, text, contact, note);
            if (panel != null) {
                panel.handleEvent(contact, action, note, text, label, detail, attributes);
            }
        } else if (action == 2 || action == 3) {
            panel = owner.controller.findChatLine(0, 0, text, contact, note);
            if (panel != null) {
                // The event is handled before closeSession, so the panel still has the session
                // while it processes the event.
                panel.handleEvent(contact, action, note, text, label, detail, attributes);

                // Remove the user from the panel.
                panel.closeSession(contact, note);
            }
        } else if (action == 1) {
            panel = owner.controller.findChatLine(0, 0, text, contact, note);
            if (panel != null) {
                panel.handleEvent(contact, action, note, text, label, detail, attributes);
            }
        }
    }
}
