/*
 * Asks the server, through the pool's connection, to open a chat line to one contact. It then
 * polls shared fields of the owning ChatSession every 100 ms until the session progresses or a
 * wait limit runs out. run only records errorMessage and clears pendingQueue. runSwingUpdate later
 * reads that result: it shows the warning, clears the status text, and either runs the pending
 * task or resets the lines.
 */
package app.chat;

import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.Contact;
import protocol.MessageBuffer;

class ChatLineWaiter
        implements BackgroundTask {
    final Contact contact;
    final ChatSession owner;
    String errorMessage;

    ChatLineWaiter(ChatSession chatSession, Contact peerContact) {
        owner = chatSession;
        contact = peerContact;
        errorMessage = null;
    }

    public void run() {
        int flags = 16;
        int networkType;
        // Group indices of 300 and above choose network type 17 and may add flag 128. For example,
        // group 305 with sort index 0x81 gives type 17 and flags 16|128 = 144, while group 12
        // gives type 10 and flags 16.
        if (contact.getGroupIndex() >= 300) {
            networkType = 17;
            if ((owner.client.isSandboxRestricted()) || ((contact.getSortIndex() & 0x80) > 0)) {
                flags |= 128;
            }
        } else {
            networkType = 10;
        }

        MessageBuffer message = new MessageBuffer("", owner.preferences.localUserCode, owner.remoteUserCode, contact.getUserId(), networkType,
                contact.getUserId(), 0, 0, 0, 0, flags);

        // If the send fails, errorMessage stays null, so runSwingUpdate shows no warning.
        if (!owner.globalPool.getConnection().sendMessage(200, "V2\r", false, message, true)) {
            return;
        }

        int timeout = 0;
        // The outer loop waits up to 401 ticks of 100 ms for lastSequence to turn non-zero. If
        // sending is set, the limit rises to 900 ticks.
        int maxWaitTicks = 400;
        // Wait for the channel ID, then for the first message on the chat line
        do {
            // Once a chat id exists, it waits up to 301 ticks for connecting. When connecting
            // becomes true it returns without an error; otherwise it reports that the user did not
            // respond.
            if (owner.chatId != 0) {
                int waitTicks = 0;
                do {
                    if (owner.connecting) {
                        return;
                    }
                    // A false result from sleep ends the task quietly, with no error message.
                    if (!SystemUtils.sleep(100L)) {
                        return;
                    }
                } while (++waitTicks <= 300);
                UVCLogger.logAt(UVCLogger.WARNING, new StringBuilder().append("Timeout waiting for ChatLine First Message to: ").append(contact.getFullDisplayName()).toString());

                errorMessage = StringUtils.replace(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatLineNoResponseFromUserError"), "%1", contact.getFullDisplayName());
                synchronized (owner.pendingQueue) {
                    owner.pendingQueue.clear();
                }
                return;
            }
            if (!SystemUtils.sleep(100L)) {
                return;
            }

            ++timeout;
            if (owner.sending) {
                maxWaitTicks = 900;
            }
        } while ((timeout <= maxWaitTicks) && (owner.lastSequence == 0));

        // A lastSequence still at 0 means the wait ran out; any other value is logged as an error
        // code.
        if (owner.lastSequence == 0) {
            UVCLogger.logAt(UVCLogger.WARNING, "Timeout waiting for Pending ChannelID");
        } else {
            UVCLogger.logAt(UVCLogger.WARNING, new StringBuilder().append("Failed to create channel socket. Error: ").append(owner.lastSequence).toString());
        }

        // Locks on the queue itself, the same monitor used on the earlier failure path.
        synchronized (owner.pendingQueue) {
            owner.pendingQueue.clear();
        }

        errorMessage = StringUtils.replace(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatLineNoResponseFromServerError"), "%1", contact.getFullDisplayName());
    }

    public void runSwingUpdate() {
        if (errorMessage != null) {
            owner.showWarning(errorMessage);
        }

        // The status text is cleared whatever the outcome.
        owner.chatWindow.setStatusText(null, false);
        if (owner.connecting) {
            return;
        }

        // The task is cleared after it runs so it cannot run a second time.
        if ((owner.sending) && (owner.pendingTask != null)) {
            owner.pendingTask.execute();
            owner.setPendingTask(false, null);
        } else if (owner.chatId != 0) {
            owner.chatWindow.resetLines(false);
        }
    }
}
