/*
 * Sends a file-transfer request for one file to the chat peer as a packet through the owning
 * ChatSession, then tells the chat window that the transfer is in progress.
 */
package app.chat;

import com.uvc.core.ApplicationInterface.SocketType;

import client.transfer.TransferParams;
import client.transfer.FileSendTask;
import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;

import java.io.File;

class PeerMessageSender
        implements Runnable {
    final ChatSession owner;
    final TransferParams builder;
    final TransferInfo transferInfo;
    final File file;
    final FileSendTask keys;
    final ChatMessage message;
    final AbstractIMClient client;

    PeerMessageSender(ChatSession chatSession, TransferParams builder2, TransferInfo transferInfo1, File selectedFile, FileSendTask keys2, ChatMessage message2, AbstractIMClient client2) {
        owner = chatSession;
        builder = builder2;
        transferInfo = transferInfo1;
        file = selectedFile;
        keys = keys2;
        message = message2;
        client = client2;
    }

    public void run() {
        String worldID = owner.client.getMyPeerAddress(null);
        // For P2P sockets, the factory's "worldPeer" ID replaces the client's own peer address.
        if (builder.socketType == SocketType.P2P) {
            worldID = owner.client.getP2PSocketFactory(SocketType.P2P).getMyPeerID("worldPeer");
        }
        // The request carries the transfer info, the file, the socket type, the peer ID, and the
        // task's nonce; keys.getKey() fills two key positions.
        String sendInfo = TransferParams.buildTransferRequest(transferInfo, file, builder.socketType, worldID, keys.getKey(), keys.getNonce(), keys.getKey(), false, false, 0);
        // Addressed to the source user code of the message's buffer.
        owner.sendPacket(message.getBuffer().getSrcUserIDCode(), null, sendInfo, 96, false, true);
        // The event is raised with the client passed to the constructor, not owner.client.
        owner.chatWindow.handleFileEvent(client, AbstractIMClient.EVENT_FILE_TRANSFERRING, transferInfo);
    }
}
