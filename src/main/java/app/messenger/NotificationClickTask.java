/*
 * Runnable that acts on a clicked notification popup. For an online contact it runs
 * ContactMenuHandler action 2 on that contact. For other types it brings the window forward,
 * restoring it if minimised, and for the new-messages or message-sent types it activates the
 * application and shows the matching messages view. In every case the caller's callback runs last.
 */
package app.messenger;

import java.awt.Frame;
import java.awt.Window;

class NotificationClickTask implements Runnable {
    final NotificationType type;
    final Contact user;
    final Window window;
    final Runnable callback;
    final NotificationManager owner;

    NotificationClickTask(NotificationManager owner, NotificationType type,
        Contact user, Window window, Runnable runnable) {
        this.owner = owner;
        this.type = type;
        this.user = user;
        this.window = window;
        this.callback = runnable;
    }

    public void run() {
        // The contact branch needs a non-null user; without one, an online notification takes the
        // window path instead.
        if ((type == NotificationType.USERONLINE) && (user != null)) {
            Contact[] contactList = new Contact[] {
                    user
                };
            new ContactMenuHandler(owner.messenger, owner.application,
                contactList).performAction(2);
        } else {
            if (window != null) {
                window.toFront();
            }

            if ((window instanceof Frame) &&
                    (((Frame) window).getState() == Frame.ICONIFIED)) {
                ((Frame) window).setState(Frame.NORMAL);
            }

            // Only these two types open a messages view; other types just raise the window.
            if (type == NotificationType.NEWMESSAGES) {
                owner.application.activate();
                owner.messenger.getMessagesPanel().showNewMessages();
            } else if (type == NotificationType.MESSAGESENT) {
                owner.application.activate();
                owner.messenger.getMessagesPanel().
                    showSentMessages();
            }
        }

        if (callback != null) {
            callback.run();
        }
    }
}
