package app.messenger;

import app.im.AbstractIMClient;
import app.im.ChatGroup;

import com.uvc.ui.Dialogs;

import java.io.File;

/**
 * Handles incoming file transfer and chat offer events
 */
class ChatActionTask implements Runnable {

    /**
     * The event is dispatched on action: 20, 23, and 21 to 27 are handled; other codes do nothing.
     */
    final app.im.AbstractIMClient client;

    final app.filetransfer.TransferInfo transfer;

    final int action;

    final MessengerModule owner;

    ChatActionTask(MessengerModule owner, app.im.AbstractIMClient client, app.filetransfer.TransferInfo trans, int action) {
        this.owner = owner;
        this.client = client;
        transfer = trans;
        this.action = action;
    }

    /**
     * Non-group clients get contact id 0 and are bound to the transfer context if there is one.
     * For groups, transfer.getHeight() is used as the contact id.
     */
    private app.chat.ChatLinePanel getOrOpenWindow() {
        // Add the sender as a contact first, then open a chat line for it
        app.chat.ChatLinePanel panel;
        if ((client instanceof ChatGroup) == false) {
            Contact contact;
            contact = owner.controller.findOrAddContact(0, transfer.getFileName(),
                    transfer.getSender(), client);
            panel = owner.controller.openChatLine(
                    owner.user.getUserIDCode(), 0, owner.user.newWriter(), contact, false);

            if (transfer.getContext() != null) {
                panel.openSession(client, transfer.getContext());
            }
        } else {
            Contact contact = owner.controller.findOrAddContact(
                    transfer.getHeight(), transfer.getFileName(), transfer.getSender(), client);

            panel = owner.controller.openChatLine(owner.user.getUserIDCode(), 0, owner.user
                    .newWriter(), contact, false);
        }
        return panel;
    }

    public void run() {
        // Now use a existing (or create a) chat window
        app.chat.ChatLinePanel panel;

        // An offered file finds or opens the window, brings it up with a beep, and attaches a
        // LoginDialog.
        if (action == AbstractIMClient.EVENT_FILE_OFFERED) {
            panel = owner.controller.findChatLine(transfer.getHeight(), transfer
                    .getWidth(), transfer.getSender(), client, transfer.getContext());
            if (panel == null) {
                panel = getOrOpenWindow();
            }
            if (panel != null) {
                panel.setActiveState(true, false);
                // Make a beep sound effect
                panel.getChatHost().receiveMessage(panel, NotificationType.CHATBEEP, "", null, null);

                LoginDialog dialog = new LoginDialog(Dialogs.getFrameForComponent(panel),
                        false, owner.controller, client, transfer);
                panel.attachTo(dialog);
                dialog.setVisible(true);
            }
        } else if (action == AbstractIMClient.EVENT_FILE_RECEIVING) {
            panel = owner.controller.findChatLine(transfer.getHeight(), transfer
                    .getWidth(), transfer.getSender(), client, transfer.getContext());
            if (panel == null) {
                panel = getOrOpenWindow();
            }
            if (panel != null) {
                // Pass the location in the download directory where the file will be saved,
                // keeping only the final name component of the sender's file name
                File dlFile = new File(owner.controller.settings.downloadFolder,
                        new File(transfer.getFilePath()).getName());
                // The client is told first, before the panel handles event 23.
                client.onFileAccepted(transfer, dlFile);
                panel.handleFileEvent(client, AbstractIMClient.EVENT_FILE_RECEIVING, transfer);
            }
        } else if (action == AbstractIMClient.EVENT_FILE_ACCEPTED || action == AbstractIMClient.EVENT_FILE_REJECTED
                || action == AbstractIMClient.EVENT_FILE_TRANSFERRING || action == AbstractIMClient.EVENT_FILE_CANCELED
                || action == AbstractIMClient.EVENT_FILE_FAILED || action == AbstractIMClient.EVENT_FILE_COMPLETED) {
            panel = owner.controller.findChatLine(transfer.getHeight(), transfer
                    .getWidth(), transfer.getSender(), client, transfer.getContext());
            if (panel != null) {
                panel.handleFileEvent(client, action, transfer);
            }
            // 24 reaches the client even when no chat line was found.
            if (action == AbstractIMClient.EVENT_FILE_CANCELED) {
                client.onFileRequest(transfer);
            }
        }
    }
}
