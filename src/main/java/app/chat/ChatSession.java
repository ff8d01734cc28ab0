/*
 * Keeps the connection state of one chat window's conversation with a remote user or chat line. It
 * holds the writer and queues outgoing text and marker commands while a connection is being
 * opened. Once activate supplies the writer, it replays held incoming messages and routes each
 * incoming message by command code to the chat window or to the file-transfer handlers. Outgoing
 * traffic goes through sendCommand and sendPacket: a MessageFrame for a writer that is not a
 * DirectConnection, a MessageBuffer for a DirectConnection. The pendingQueue list also serves as
 * the lock for the session-state checks, while queuedMessages is used without any lock.
 */
package app.chat;

import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import app.messenger.Contact;
import app.messenger.SessionRequest;
import model.UserPreferences;
import client.transfer.FileReceiveTask;
import client.transfer.FileSendTask;
import client.transfer.TransferParams;
import codec.BinaryWriter;
import codec.DirectConnection;
import com.uvc.ClientSession;
import com.uvc.core.ApplicationInterface.SocketType;
import com.uvc.data.UserInfoData;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.Dialogs;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import client.core.GlobalPool;
import protocol.MessageBuffer;
import security.cipher.MessageCipher;
import protocol.MessageFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ChatSession {

	/**
	 * Set true by handleMessage as soon as any incoming message is processed, and cleared by
	 * beginSession, reset and openChannel; while it is false, an assigned chatId alone makes
	 * hasPending report waiting work.
	 */
	boolean connecting;
	/**
	 * True while a SessionRequest is outstanding, as set through setPendingTask; tryBeginSession
	 * refuses to start a session during that time.
	 */
	boolean sending;
	/**
	 * Incoming messages held by enqueue until activate replays them through handleMessage.
	 */
	private final ArrayList queuedMessages;
	/**
	 * Outgoing chat text and marker commands such as "UVCInviteUsersCommand" waiting for the
	 * connection; the list object is also the monitor for the session-state checks.
	 */
	final ArrayList pendingQueue;
	/**
	 * Contacts whose invitations wait for the next "UVCInviteUsersCommand" marker to be
	 * dispatched.
	 */
	private final ArrayList pendingInvites;
	private BinaryWriter connection;
	/**
	 * Destination user code for sendCommand; openChannel sets it to the local user's own code
	 * until beginSession assigns the peer.
	 */
	int remoteUserCode;
	/**
	 * Zero means no line is assigned; reset returns it to zero.
	 */
	int chatId;
	/**
	 * Set to 1 by SessionRequest when no connection could be opened, and back to 0 by reset and
	 * openChannel.
	 */
	int lastSequence;
	ChatLinePanel chatWindow;
	private ChatGroup chatListener;
	ClientSession client;
	GlobalPool globalPool;
	UserPreferences preferences;
	/**
	 * Set when a transfer needs the P2P engine and that engine was not yet initialised at the time
	 * of the request or accept.
	 */
	boolean p2pInitializing;
	/**
	 * True whenever the current writer is not a DirectConnection, null included; it selects the
	 * MessageFrame path, the prefix and the 1024 flag bit in sendPacket, and the chatListener
	 * invite path.
	 */
	private boolean serverRouted;
	/**
	 * Read once in the constructor; enables message encryption, the 512 flag bit and a ranged send
	 * in handleFileAccept.
	 */
	private boolean goldUser;
	/**
	 * Indexed by a presence code minus 55 in handleMessage.
	 */
	private static final String[] statusNames;
	/**
	 * The SessionRequest opening this session's connection; reset cancels it while sending is
	 * true.
	 */
	SessionRequest pendingTask;

	static {
		statusNames = (new String[] {
			"Online", "Away", "Busy", ""
		});
	}

	/**
	 * Caches the client's GlobalPool and UserPreferences for the lifetime of the session; the
	 * casts throw ClassCastException if the client returns other types.
	 */
	ChatSession(ChatLinePanel chatwindow, ChatGroup chatlistener, ClientSession clientsession) {
		connecting = false;
		sending = false;
		queuedMessages = new ArrayList();
		pendingQueue = new ArrayList();
		pendingInvites = new ArrayList();
		lastSequence = 0;
		p2pInitializing = false;
		chatWindow = chatwindow;
		chatListener = chatlistener;
		client = clientsession;
		globalPool = (GlobalPool)clientsession.getGlobalPool();
		preferences = (UserPreferences)clientsession.getUserPreferenceData();
		goldUser = preferences.isGoldUser("GOLD1", false, null, null);
	}

	boolean matches(int userCode, int lineId) {
		return remoteUserCode == userCode && chatId == lineId;
	}

	/**
	 * Resends this line's style to the current peer as command 16 through sendCommand, without the
	 * extra line list, and only while a line is assigned.
	 */
	void retransmit(ChatLineStyle chatlinestyle) {
		if (chatId != 0)
			sendStatus(chatlinestyle, remoteUserCode, false, true);
	}

	void beginSession(int userCode, int lineId, BinaryWriter writer) {
		// A chat line given by its id is reached over the realtime connection, which the server
		// hands on to the line's members: a writer that is not such a DirectConnection becomes one.
		if (lineId != 0 && writer != null && !(writer instanceof DirectConnection))
			writer = new DirectConnection(globalPool.getConnection(), userCode, lineId);
		remoteUserCode = userCode;
		chatId = lineId;
		connection = writer;
		// A null writer also counts as server-routed here, since instanceof is false for null.
		serverRouted = !(writer instanceof DirectConnection);
		connecting = false;
		sending = false;
	}

	/**
	 * Returns false when a line is already assigned, a SessionRequest is outstanding or anything
	 * is queued; otherwise it installs the writer under the queue lock, which queueMessage and
	 * tryInvite also take.
	 */
	public boolean tryBeginSession(int userCode, int lineId, BinaryWriter writer) {
		synchronized (pendingQueue) {
			if (chatId != 0 || sending || pendingQueue.size() > 0)
				return false;
			beginSession(userCode, lineId, writer);
		}
		return true;
	}

	/**
	 * Cancels an outstanding SessionRequest, whose runSwingUpdate then closes any connection it
	 * opened. It also drops all queued incoming and outgoing items and the line id, and hands the
	 * current writer back to chatListener. The connection field, remoteUserCode and serverRouted
	 * keep their values.
	 */
	void reset() {
		if (sending && pendingTask != null) {
			pendingTask.cancel();
			setPendingTask(false, null);
		}
		connecting = false;
		queuedMessages.clear();
		synchronized (pendingQueue) {
			pendingQueue.clear();
		}
		chatId = 0;
		lastSequence = 0;
		sending = false;
		if (chatListener != null)
			chatListener.releaseConnection(connection);
	}

	boolean hasPeers() {
		return chatListener.countPeers() > 0;
	}

	boolean isOwnSession() {
		// True when the writer is a DirectConnection and remoteUserCode still holds the local
		// user's own code, as openChannel leaves it.
		return !serverRouted && remoteUserCode == globalPool.getUserIDCode();
	}

	boolean hasPending() {
		// Work is waiting when text or markers are queued, or when a line is assigned but no
		// incoming message has been handled yet.
		synchronized (pendingQueue) {
			return pendingQueue.size() > 0 || chatId != 0 && !connecting;
		}
	}

	/**
	 * A server-routed connection whose size() is 0 is treated as gone: the session is reset and
	 * reported idle. Example: chatId 7, a non-Direct writer and size 0 give reset and then false;
	 * a DirectConnection with chatId 7 always returns true.
	 */
	public boolean isBusy() {
		synchronized (pendingQueue) {
			if (chatId != 0) {
				if (serverRouted && connection.size() == 0) {
					reset();
					return false;
				}
				return true;
			}
			return hasPending();
		}
	}

	public void setPendingTask(boolean flag, SessionRequest sessionrequest) {
		sending = flag;
		pendingTask = sessionrequest;
	}

	/**
	 * Accepts the writer only if work is waiting; otherwise the writer is released at once and no
	 * state changes. Held incoming messages are replayed in arrival order, stopping as soon as
	 * chatId falls back to zero, and then all are discarded, replayed or not.
	 */
	public void activate(int i, BinaryWriter binarywriter) {
		if (!hasPending()) {
			if (chatListener != null)
				chatListener.releaseConnection(binarywriter);
			return;
		}
		chatId = i;
		connection = binarywriter;
		serverRouted = !(connection instanceof DirectConnection);
		for (Iterator iterator = queuedMessages.iterator(); iterator.hasNext() && chatId != 0;) {
			ChatMessage chatmessage = (ChatMessage)iterator.next();
			handleMessage(chatmessage);
		}

		queuedMessages.clear();
	}

	public void setLastSequence(int i) {
		lastSequence = i;
	}

	/**
	 * Returns true when the text was queued or sent. Example: with chatId 5, nothing queued and
	 * connecting false, isBusy and hasPending are both true, so the text waits in pendingQueue.
	 * Once handleMessage has set connecting and the queue is empty, the same call falls through to
	 * dispatchPending and sends the text as command 90.
	 */
	public boolean queueMessage(Contact contact, String s) {
		synchronized (pendingQueue) {
			if (!isBusy()) {
				if (!hasPending()) {
					// With nothing open, a contact with a non-zero user id is needed to start a
					// channel.
					if (contact == null || contact.getUserId() == 0)
						return false;
					openChannel(contact);
				}
				pendingQueue.add(s);
				return true;
			}
			if (hasPending()) {
				pendingQueue.add(s);
				return true;
			}
		}
		// Runs outside the lock; on failure the window's lines are reset.
		if (dispatchPending(s))
			return true;
		chatWindow.resetLines(false);
		return false;
	}

	/**
	 * Clears held incoming messages and starts ChatLineWaiter on the client's background pool;
	 * callers add their queued item right after this, still under the lock.
	 */
	void openChannel(Contact contact) {
		remoteUserCode = globalPool.getUserIDCode();
		queuedMessages.clear();
		lastSequence = 0;
		connecting = false;
		client.getThreadPool().invokeInBackground(new ChatLineWaiter(this, contact));
	}

	/**
	 * Deactivates this window if the host holds it; if the host does not hold it and is hidden,
	 * the dialog is shown without a parent window.
	 */
	void showWarning(String s) {
		ChatLinePanel chatwindow = chatWindow;
		if (chatWindow.getChatHost().hasConversation(chatWindow))
			chatWindow.setActiveState(false, true);
		else
		if (!chatWindow.getChatHost().isVisible())
			chatwindow = null;
		DialogUtils.showMessage(chatwindow, s, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2);
	}

	public void enqueue(ChatMessage chatmessage) {
		queuedMessages.add(chatmessage);
	}

	/**
	 * Sets connecting first, so from here on an assigned chatId no longer counts as pending by
	 * itself. The message is rebuilt with the sender's UserInfoData, taken from the matching line
	 * and cached in its user field on first use; with no matching line it is null.
	 */
	public void handleMessage(ChatMessage chatmessage) {
		connecting = true;
		ChatLineStyle chatlinestyle = chatWindow.findLine(chatmessage.getBuffer().getSrcUserIDCode(), null);
		UserInfoData userinfodata = null;
		if (chatlinestyle != null) {
			if (chatlinestyle.user == null)
				chatlinestyle.user = chatlinestyle.recipient.toUserInfoData();
			userinfodata = chatlinestyle.user;
		}
		ChatMessage chatmessage1 = new ChatMessage(chatmessage.getBuffer(), userinfodata, 0, chatmessage.getText());
		// Dispatches on the command code: 93 is what sendFile sends, 94 what sendPeerInfo sends,
		// 16 what sendStatus sends, and plain text from dispatchPending arrives as 90 in the final
		// branch.
		int i = chatmessage1.getBuffer().getCmd();
		if (i == 14) {
			chatWindow.removeLine(chatmessage1.getBuffer().getSrcUserIDCode(), null, chatmessage1.getBuffer().getHandle(), chatListener);
			chatWindow.resetLines(false);
		} else
		if (i == 20) {
			chatWindow.showNotice(chatmessage1.getBuffer().getHandle() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Did_not_accept_join_request"), 1, chatListener);
		} else
		if(i == 21){
            if(chatWindow.countActiveLines() > 0)
                chatWindow.showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Chat_line_no_longer_available_---"), 1, chatListener);
            else
                chatWindow.showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Chat_line_failed._User_not_available_---"), 1, chatListener);
            chatWindow.resetLines(false);
        } else {
        if (i == 12) {
			String s = "";
			if (chatlinestyle != null)
				s = chatlinestyle.recipient.getPreferredName();
			chatWindow.removeLine(chatmessage1.getBuffer().getSrcUserIDCode(), null, s, chatListener);
		} else
		if (i == 11)
			handleFileOffer(chatmessage1, chatlinestyle);
		else
		if (i == 15)
			chatWindow.handleStatusRequest(chatmessage1, chatlinestyle);
		else
		if (i == 16)
			chatWindow.handleContactList(chatmessage1, chatlinestyle);
		else
		if (Contact.isPresenceCode(i)) {
			// Subtracting 55 gives the statusNames index, for example 57 gives 2, Busy; any index
			// of 4 or more falls back to 0, Online.
			int j = i - 55;
			if (j >= statusNames.length)
				j = 0;
			String s1 = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_changed_status_to") + LocaleUtils.getString("Resources/Messenger/LocaleInfo", statusNames[j]);
			chatWindow.sendLineMessage(chatlinestyle, s1, chatListener, true);
			chatWindow.showNotice(s1, 1, chatListener);
		} else
		if (i == 91 || i == 92)
			chatWindow.handleTyping(chatmessage1, chatlinestyle);
		else
		if (i == 93)
			handleTransferRequest(chatmessage1, chatlinestyle);
		else
		if (i == 96)
			handleDownloadRequest(chatmessage1, chatlinestyle);
		else
		if (i == 94 || i == 95)
			handleFileAccept(chatmessage1, chatlinestyle);
		else
		if (i != 58)
			if ((chatmessage1.getBuffer().getMessageFlags() & 4) > 0) {
				// Reached only for codes other than 58 whose flags carry bit 4, which sendPacket
				// sets on every message it sends. Another user's text is shown, and the local
				// user's own echo only raises a notice when it is the delivery-failure text.
				// Messages without bit 4 are logged as invalid.
				if (chatmessage1.getBuffer().getSrcUserIDCode() != globalPool.getUserIDCode()) {
					chatWindow.sendLineMessage(chatlinestyle, chatmessage1.getText(), chatListener, true);
					chatWindow.appendMessage(chatlinestyle, chatmessage1.getText(), null, false, chatListener, false);
				} else
				if (chatmessage1.getText().equals("Error: Message delivery failure!"))
					chatWindow.showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---Message_Delivery_Failed---"), 1, chatListener);
			} else
			{
				UVCLogger.logAt(UVCLogger.WARNING, "Invalid chat message received: " + chatmessage1.getText());
			}
		}
	}

	/**
	 * Handles command 11. Payloads above version 1 carry the contact in their second line, while
	 * version 1 takes the user code and handle from the buffer and parses the rest as the line
	 * style. Example: "V2\r42\th1\tx\rS" gives i 3, and charAt(1) is '2' (50), above 49, so k is
	 * 5, l 8 and i1 10, giving j 42, s3 "h1", s2 "x" and the style parsed from "S". A non-numeric
	 * id yields -1, and a second line without a tab returns without an update.
	 */
	void handleFileOffer(ChatMessage chatmessage, ChatLineStyle chatlinestyle) {
		String s = chatmessage.getText();
		String s1 = s;
		int i = s.indexOf('\r') + 1;
		String s2 = null;
		int j;
		String s3;
		ChatLineStyle chatlinestyle1;
		// the digit before the first line break is the payload version
		if (s.charAt(i - 2) > 49) {
			int k = s1.indexOf('\t', i);
			if (k == -1)
				return;
			int l = s1.indexOf('\t', k + 1);
			int i1 = s1.indexOf('\r', i + 1);
			chatlinestyle1 = ChatLineStyle.parse(s.substring(i1 + 1), false);
			j = NumberUtils.parseInt(s1.substring(i, k), -1);
			if (l == -1) {
				s3 = s1.substring(k + 1, i1);
			} else
			{
				s3 = s1.substring(k + 1, l);
				s2 = s1.substring(l + 1, i1);
			}
		} else
		{
			chatlinestyle1 = ChatLineStyle.parse(s.substring(i), false);
			j = chatmessage.getBuffer().getSrcUserIDCode();
			s3 = chatmessage.getBuffer().getHandle();
		}
		chatWindow.updateLineContact(chatmessage, chatlinestyle1, j, s3, s2);
	}

	/**
	 * Handles command 93, built by sendFile, and ignores the local user's own echo. If the offer
	 * asks for P2P and the engine is not yet up, the engine is started here and p2pInitializing
	 * records that. The offer is registered with chatListener under its transfer key, tied to the
	 * current peer and line.
	 */
	private void handleTransferRequest(ChatMessage chatmessage, ChatLineStyle chatlinestyle) {
		if (chatmessage.getBuffer().getSrcUserIDCode() == globalPool.getUserIDCode())
			return;
		TransferParams transferparams = new TransferParams();
		transferparams.parseCommand(chatmessage.getText());
		p2pInitializing = false;
		if (transferparams.socketType == SocketType.P2P && !client.getP2PSocketFactory(SocketType.P2P).isP2PEngineInitialized()) {
			p2pInitializing = true;
			client.getP2PSocketFactory(SocketType.P2P).initializeP2PEngine();
		}
		String s = "";
		if (chatlinestyle != null)
			s = chatlinestyle.recipient.getPreferredName();
		chatListener.addTransfer(new TransferInfo(remoteUserCode, chatId, null, transferparams.transferKey, transferparams.fileName, transferparams.sender, null, s));
	}

	/**
	 * Handles command 94, the accept payload sendPeerInfo builds, and 95, a rejection, for a
	 * transfer found by its key; unknown keys and the local user's own echoes are ignored.
	 */
	private void handleFileAccept(ChatMessage chatmessage, ChatLineStyle chatlinestyle) {
		int i = chatmessage.getBuffer().getCmd();
		if (chatmessage.getBuffer().getSrcUserIDCode() == globalPool.getUserIDCode())
			return;
		TransferParams transferparams = new TransferParams();
		transferparams.parseOffer(chatmessage.getText());
		TransferInfo transferinfo = chatListener.findTransfer(transferparams.transferKey);
		if (transferinfo != null) {
			if (chatlinestyle != null)
				transferinfo.setFileName(chatlinestyle.recipient.getPreferredName());
			transferinfo.setDimensions(remoteUserCode, chatId);
			File file = new File(transferinfo.getFilePath());
			if (i == 94) {
				// The target is this client's peer address when the offer is proxied; a file at or
				// over the tunnel proxy limit only raises a notice, and the send still goes ahead.
				transferparams.validateOffer(chatmessage.getText(), preferences.getTunnelProxySizeLimit(), file.length(), preferences.chunkSize);
				String s = transferparams.proxied ? client.getMyPeerAddress(transferparams.address) : transferparams.address;
				if (transferparams.proxied && preferences.getTunnelProxySizeLimit() <= file.length())
					chatWindow.showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "FileTransferFileTooBigForProxy"), 1, chatListener);
				// P2P falls back to REGULAR when the target equals the own handle or the P2P
				// module is off; after these checks a P2P target becomes "worldPeer", and a
				// tunnel-proxy target gets the transfer key appended after a space.
				if (transferparams.socketType == SocketType.P2P && s.equals(preferences.userHandle))
					transferparams.socketType = SocketType.REGULAR;
				if (transferparams.socketType == SocketType.P2P && !client.isP2PModuleActive())
					transferparams.socketType = SocketType.REGULAR;
				if (transferparams.socketType == SocketType.P2P)
					s = "worldPeer";
				else
				if (transferparams.socketType == SocketType.TUNNELPROXY)
					s = s + ' ' + transferparams.transferKey;
				ChatMessage chatmessage1 = chatmessage;
				ChatGroup chatgroup = chatListener;
				FileSendTask filesendtask = new FileSendTask(chatListener, transferinfo, client.getP2PSocketFactory(transferparams.socketType), file, Integer.toString(chatmessage.getBuffer().getSrcUserIDCode()), s, transferparams.flags, transferparams.proxied);
				if (goldUser)
					filesendtask.setRange(chatId, 1);
				// Computed after the fallbacks, so only a transfer that still uses P2P can set it.
				p2pInitializing = false;
				if (transferparams.socketType == SocketType.P2P && !client.getP2PSocketFactory(SocketType.P2P).isP2PEngineInitialized())
					p2pInitializing = true;
				filesendtask.setCompletion(true, new PeerMessageSender(this, transferparams, transferinfo, file, filesendtask, chatmessage1, chatgroup));
				filesendtask.start();
				chatListener.registerTransfer(transferinfo);
				chatWindow.handleFileEvent(chatListener, AbstractIMClient.EVENT_FILE_ACCEPTED, transferinfo);
			} else
			{
				// Rejection removes the transfer, reports it and cancels any task already
				// attached.
				chatListener.removeTransfer(transferinfo);
				chatWindow.handleFileEvent(chatListener, AbstractIMClient.EVENT_FILE_REJECTED, transferinfo);
				if (transferinfo.getTask() != null)
					transferinfo.getTask().cancel();
			}
		}
	}

	/**
	 * Handles command 96, saving under a safe form of the offered name in the download folder.
	 * With a resume offset above zero, the receive task is ranged from that offset, and if it
	 * reports not ready the transfer is rejected instead of started. Unknown transfer keys are
	 * ignored.
	 */
	private void handleDownloadRequest(ChatMessage chatmessage, ChatLineStyle chatlinestyle) {
		String s = chatmessage.getText();
		TransferParams transferparams = new TransferParams();
		transferparams.parseRequest(s, preferences.chunkSize);
		TransferInfo transferinfo = chatListener.findTransfer(transferparams.transferKey);
		if (transferinfo == null)
			return;
		File file = FileUtils.resolveFile(preferences.downloadFolder, FileUtils.toSafeFileName(transferparams.fileName), true);
		FileReceiveTask filereceivetask = new FileReceiveTask(chatListener, transferinfo, client.getP2PSocketFactory(transferparams.socketType), file, Integer.toString(globalPool.getUserIDCode()), transferparams.address, transferparams.flags, false);
		if (transferparams.resumeOffset > 0) {
			filereceivetask.setRange(chatId, transferparams.resumeOffset);
			if (!filereceivetask.isReady()) {
				chatListener.removeTransfer(transferinfo);
				chatWindow.handleFileEvent(chatListener, AbstractIMClient.EVENT_FILE_REJECTED, transferinfo);
				return;
			}
		}
		filereceivetask.start();
		chatWindow.handleFileEvent(chatListener, AbstractIMClient.EVENT_FILE_TRANSFERRING, transferinfo);
	}

	/**
	 * When nothing is open, the contact must already appear in the window; the channel is opened
	 * and only the marker is queued, not the contact. While a channel is pending, the contact is
	 * stored for the marker.
	 */
	boolean tryInvite(Contact contact) {
		synchronized (pendingQueue) {
			if (!isBusy()) {
				if (!chatWindow.hasContact(contact.getUserId(), contact.getFullDisplayName())) {
					Dialogs.showMessage(chatWindow, contact.getPreferredName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "isn't_currently_online"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, false);
					return false;
				}
				openChannel(contact);
				pendingQueue.add("UVCInviteUsersCommand");
				return true;
			}
			if (hasPending()) {
				pendingInvites.add(contact);
				pendingQueue.add("UVCInviteUsersCommand");
				return true;
			}
		}
		// Contacts with a group index below 300 are refused on a server-routed connection; a
		// direct invite goes straight to the contact as command 13, without the flag-8 bit that
		// sendCommand adds.
		if (serverRouted && contact.getGroupIndex() < 300) {
			Dialogs.showMessage(chatWindow, contact.getPreferredName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "is_using_an_older_version_of_UVC._Invitation_failed!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, false);
			return false;
		}
		if (serverRouted)
			return chatListener.inviteUser(connection, contact.getUserId());
		else
			return sendPacket(contact.getUserId(), null, "V2\r", 13, false, false);
	}

	/**
	 * Dispatches queued items in order under the lock and then empties the queue; the result of
	 * each dispatch is ignored.
	 */
	void flushPending() {
		synchronized (pendingQueue) {
			if (pendingQueue.size() > 0) {
				String s;
				for (Iterator iterator = pendingQueue.iterator(); iterator.hasNext(); dispatchPending(s))
					s = (String)iterator.next();

				pendingQueue.clear();
			}
		}
	}

	/**
	 * Markers are handled locally; any other string is chat text sent as command 90, encrypted
	 * when goldUser is set. Returns false only when that send fails.
	 */
	private boolean dispatchPending(String s) {
		if (s.equals("UVCSendFileCommand")) {
			if (chatWindow.dropFiles != null) {
				chatWindow.sendFiles(chatListener, null, chatWindow.dropFiles);
				chatWindow.dropFiles = null;
				chatWindow.showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Send_file_request_sent._Waiting_for_reply..._---"), 1, chatListener);
			}
			return true;
		}
		if (s.equals("UVCInviteUsersCommand")) {
			Contact contact;
			// One marker sends every stored invitation and clears the list, so later markers for
			// the same batch find nothing to send; server-routed invitations skip group indexes
			// below 300 without notice.
			for (Iterator iterator1 = pendingInvites.iterator(); iterator1.hasNext(); ) {
				contact = (Contact)iterator1.next();
				if (!serverRouted || contact.getGroupIndex() >= 300)
					if (serverRouted)
						chatListener.inviteUser(connection, contact.getUserId());
					else
						sendPacket(contact.getUserId(), null, "V2\r", 13, false, false);
			}

			pendingInvites.clear();
			return true;
		}
		if (s.startsWith("UVCApproveFileCommand")) {
			// The marker has the form "UVCApproveFileCommand <key>"; a known transfer is rebound
			// to this peer and line before the peer info is sent.
			String as[] = StringUtils.split(s, ' ');
			TransferInfo transferinfo = chatListener.findTransfer(as[1]);
			if (transferinfo != null) {
				transferinfo.setDimensions(remoteUserCode, chatId);
				sendPeerInfo(transferinfo.getTransferKey());
			}
			return true;
		} else
		{
			return sendCommand(null, s, 90, true);
		}
	}

	/**
	 * Example: a 1200-byte "a.txt" with s "k" and P2P off sends "V1\rk\ra.txt\r1200\r0\r" as
	 * command 93, which handleTransferRequest parses on the other side; chatListener then takes
	 * over sending the file.
	 */
	void sendFile(File file, String s) {
		StringBuilder stringbuilder = new StringBuilder("V1\r");
		stringbuilder.append(s).append('\r');
		stringbuilder.append(file.getName()).append('\r');
		stringbuilder.append(file.length()).append('\r');
		stringbuilder.append(client.isP2PModuleActive() ? 1 : 0).append('\r');
		sendCommand(null, stringbuilder.toString(), 93, true);
		chatListener.sendFileTo(remoteUserCode, chatId, null, file, s, chatWindow.countActiveLines());
	}

	/**
	 * Sends command 16, which the receiver hands to handleContactList. The text is a header with
	 * the own user code, handle and session key, then this line's style; with flag set, every
	 * window line follows as id, handle and display name plus its style. With flag1 it goes to the
	 * current peer through sendCommand, otherwise to user i without flag bit 8.
	 */
	void sendStatus(ChatLineStyle chatlinestyle, int i, boolean flag, boolean flag1) {
		StringBuilder stringbuilder = new StringBuilder("V1\r");
		stringbuilder.append(globalPool.getUserIDCode()).append('\t').append(preferences.userHandle).append('\t');
		stringbuilder.append(chatWindow.sessionManager.getSessionKey()).append('\r');
		stringbuilder.append(chatlinestyle.serialize(false));
		if (flag) {
			ChatLineStyle chatlinestyle1;
			for (Iterator iterator = java.util.Arrays.asList(chatWindow.getLines()).iterator(); iterator.hasNext(); stringbuilder.append(chatlinestyle1.serialize(false))) {
				chatlinestyle1 = (ChatLineStyle)iterator.next();
				stringbuilder.append(chatlinestyle1.recipient.getUserId()).append('\t').append(chatlinestyle1.recipient.getHandle()).append('\t');
				stringbuilder.append(chatlinestyle1.recipient.getFullDisplayName()).append('\r');
			}

		}
		String s = stringbuilder.toString();
		if (flag1)
			sendCommand(null, s, 16, true);
		else
			sendPacket(i, null, s, 16, false, true);
	}

	/**
	 * Always targets remoteUserCode and sets flag bit 8 through sendPacket.
	 */
	boolean sendCommand(String s, String s1, int i, boolean flag) {
		return sendPacket(remoteUserCode, s, s1, i, true, flag);
	}

	/**
	 * The prefix s is used only on a server-routed writer, joined to the text by '\r' and
	 * encrypted with it. Example: with goldUser set, a sendCommand with encryption over a
	 * DirectConnection gets flags 4|8|512 = 524.
	 */
	boolean sendPacket(int i, String s, String s1, int i1, boolean flag, boolean flag1) {
		if (serverRouted && s != null)
			s1 = s + '\r' + s1;
		if (goldUser && flag1)
			s1 = MessageCipher.encrypt(s1, globalPool.getUserIDCode(), 0, 0);
		// message flag bits
		int j = 4;
		if (flag)
			j |= 8;
		if (goldUser && flag1)
			j |= 512;
		if (serverRouted && s != null)
			j |= 1024;
		boolean flag2;
		// Server-routed writers get send code 201 with a MessageFrame; a DirectConnection gets 200
		// with a MessageBuffer that also carries remoteUserCode and chatId.
		if (serverRouted) {
			MessageFrame messageframe = new MessageFrame(globalPool.getUserIDCode(), i, i1, j);
			flag2 = connection.send(201, s1, false, messageframe, false);
		} else
		{
			MessageBuffer messagebuffer = new MessageBuffer("", preferences.userHandle, globalPool.getUserIDCode(), i, i1, 0, 0, remoteUserCode, chatId, j, 16);
			flag2 = connection.send(200, s1, false, messagebuffer, false);
		}
		// On a failed send, command 12 returns quietly; every other command closes the line, and
		// all but 91 and 92 first show a warning.
		if (!flag2) {
			if (i1 == 12)
				return false;
			if (i1 != 91 && i1 != 92)
				DialogUtils.showMessage(chatWindow, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Failed_to_receive_response_from_server"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2);
			chatWindow.closeLine(false);
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Builds the command 94 text that handleFileAccept reads on the other side: V3, this client's
	 * peer address, the transfer key, a tab-separated line of socket type ordinal, 0, showOnline
	 * and showAway as 0 or 1, and the client tag.
	 */
	void sendPeerInfo(String s) {
		StringBuilder stringbuilder = new StringBuilder("V3\r");
		stringbuilder.append(client.getMyPeerAddress(null)).append('\r');
		stringbuilder.append(s).append('\r');
		stringbuilder.append((client.isP2PModuleActive() ? SocketType.P2P : SocketType.REGULAR).ordinal()).append("\t0\t").append(preferences.showOnline ? 1 : 0).append('\t').append(preferences.showAway ? 1 : 0).append('\r');
		stringbuilder.append(preferences.clientTag).append('\r');
		sendCommand(null, stringbuilder.toString(), 94, true);
	}

}
