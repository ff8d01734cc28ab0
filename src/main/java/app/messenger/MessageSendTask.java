/*
 * Answers a chat request in the background. run builds a "V2" packet, waits for the controller's
 * connection, may open a link to the address given in the payload, and sends replies through
 * ChatGroup.send. runSwingUpdate then hands the link that run stored in pendingLink to a chat
 * line, and does nothing when pendingLink is null.
 */
package app.messenger;

import app.chat.ChatLinePanel;
import app.im.ChatGroup;
import protocol.MessageBuffer;

import com.uvc.services.MessengerMessageInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;

/**
 * Sends a message to a recipient
 */
class MessageSendTask implements BackgroundTask {

    final String payload;

    final MessengerMessageInterface request;

    private codec.BinaryWriter pendingLink;

    final MessengerModule owner;

    MessageSendTask(MessengerModule owner, String payload, MessengerMessageInterface request) {
        this.owner = owner;
        this.payload = payload;
        this.request = request;
        pendingLink = null;
    }

    public void run() {
        boolean notConnected = false;
        // The packet starts with "V2\r". A payload containing '\r' adds the user ID code, screen
        // name and session key, separated by tabs and ended by '\r'. The chat line spec follows
        // with its header stripped.
        StringBuilder additionalPacket = new StringBuilder("V2\r");
        if (payload.indexOf('\r') != -1) {
            additionalPacket.append(owner.user.getUserIDCode()).append('\t').append(
                    owner.controller.settings.screenName).append('\t');
            additionalPacket.append(owner.controller.getSessionKey()).append('\r');
        }
        additionalPacket.append(app.chat.ChatLineStyle.stripHeader(owner.controller.settings.chatLineSpec));

        // Wait for a connection, giving up after 50 tries
        int tries = 0;
        // Polls every 500 ms and also stops if sleep returns false. After 51 empty polls, about
        // 25.5 seconds, the task is marked not connected.
        while (owner.controller.getConnection() == null && SystemUtils.sleep(500)) {
            tries++;
            if (tries > 50) {
                notConnected = true;
                break;
            }
        }
        int messageType = 4;
        int ttl = 11;
        if (notConnected == false) {
            String[] aLine = StringUtils.split(payload, '\r');
            if (aLine.length > 2) {
                String address = aLine[1];
                int j = address.indexOf(':');
                int port = NumberUtils.parseInt(address.substring(j + 1), 0);
                boolean timeoutSPN = false;
                if (aLine.length > 3) {
                    int options = NumberUtils.parseInt(StringUtils.split(aLine[3], '\t')[0], 0);
                    if ((options & 0x200) > 0) {
                        timeoutSPN = true;
                    }
                }
                pendingLink = owner.controller.getConnection().openLink(
                        address.substring(0, j), port, timeoutSPN, request.getChannelID(),
                        request.getChannelUserID());
            }
            // messageType 4 gains bit 8, making 12, when no link was opened or the command is 13.
            if (pendingLink == null || request.getCmd() == 13) {
                messageType |= 8;
            }
        } else {
            // Without a connection no link is tried, ttl becomes 20 instead of 11, and messageType
            // stays 4.
            ttl = 20;
        }

        // The reply goes over the opened link only for command 13; otherwise it goes through a
        // fresh writer.
        if (request.getCmd() == 13 && pendingLink != null) {
            ChatGroup.send(new MessageBuffer("", owner.controller.settings.screenName,
                    owner.user.getUserIDCode(), request.getChannelUserID(), ttl, 0, 0, request
                    .getChannelUserID(), request.getChannelID(), messageType, 16),
                    additionalPacket.toString(), false, pendingLink);
        } else {
            ChatGroup.send(new MessageBuffer("", owner.controller.settings.screenName,
                    owner.user.getUserIDCode(), request.getChannelUserID(), ttl, 0, 0, request
                    .getChannelUserID(), request.getChannelID(), messageType, 16),
                    additionalPacket.toString(), false, owner.user.newWriter());
        }

        // Without a connection only the first message is sent, and pendingLink stays null, so
        // runSwingUpdate does nothing.
        if (notConnected) {
            return;
        }
        // A writer fills in for a missing link, so runSwingUpdate still has something to hand to a
        // chat line.
        if (pendingLink == null) {
            pendingLink = owner.user.newWriter();
        }

        // A second message goes to the request's source user ID code with ttl 15 and type 4.
        ChatGroup.send(new MessageBuffer("", owner.controller.settings.screenName,
                owner.user.getUserIDCode(), request.getSrcUserIDCode(), 15, 0, 0, request
                .getChannelUserID(), request.getChannelID(), 4, 16), "", false,
                owner.user.newWriter());
    }

    public void runSwingUpdate() {
        if (pendingLink == null) {
            return;
        }

        // Reuses the chat line found for the channel user ID when sendToPeer accepts the link; if
        // there is no panel or it returns false, a new chat line is opened with that link.
        ChatLinePanel panel = owner.controller.findChatLine(request.getChannelUserID(), 0,
                null, null, null);
        Contact info = owner.controller.findOrAddContact(
                request.getSrcUserIDCode(), request.getHandle(), null, owner
                .controller.getConnection());
        if (panel == null
                || panel.sendToPeer(request.getChannelUserID(), request
                .getChannelID(), pendingLink, info) == false) {
            owner.controller.openChatLine(request.getChannelUserID(), request
                    .getChannelID(), pendingLink, info, true);
        }
    }
}
