package app.im;

import com.uvc.ClientSession;
import com.uvc.data.UserGroupData;
import com.uvc.data.UserGroupMappingData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import app.filetransfer.TransferInfo;
import app.messenger.AppController;
import app.messenger.Contact;
import app.messenger.ContactListPresenter;
import app.messenger.ContactTreeNode;
import client.core.RealtimeConnection;
import codec.BinaryWriter;
import codec.DirectConnection;
import model.UserPreferences;
import protocol.MessageBuffer;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The groupware's own IM service for one profile of the signed-in user: its contacts and groups
 * are kept on the groupware server, and presence, commands and chats go over the realtime
 * channel.
 */
public class ChatGroup extends AbstractIMClient {

	/** commandArgument of a presence packet that asks the receiver for its presence in return. */
	public static final int STATUS_REQUEST = 1;

	/** Contact states on the server: accepted, waiting for the other's approval, asking me. */
	public static final int CONTACT_ACCEPTED = 0;
	public static final int CONTACT_WAITING = 2;
	public static final int CONTACT_REQUEST = 3;

	private final GlobalPoolInterface pool;
	private final int userCode;
	private final int code;
	private final UserPreferences settings;
	private final ContactListPresenter presenter;
	private final String sessionKey = Long.toHexString(new SecureRandom().nextLong());
	private final ArrayList transfers = new ArrayList();
	/** The contacts of this service from the last load. */
	private final ArrayList contacts = new ArrayList();
	/** Codes of the contacts that see me as offline. */
	private final HashSet blocked = new HashSet();

	public ChatGroup(GlobalPoolInterface pool, int userCode, int code, String name, UserPreferences settings, int presence, String statusText, AppController controller, ContactListPresenter presenter) {
		// My name on this service (an IM service's status message) is my screen name.
		super(name, settings.screenName);
		this.pool = pool;
		this.userCode = userCode;
		this.code = code;
		this.settings = settings;
		this.presenter = presenter;
		initialize(null, null, 0, name, "", presence == 0 ? 55 : presence, statusText, controller, presenter, null);
	}

	public int getUserIDCode() {
		return userCode;
	}

	public int getCode() {
		return code;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public boolean isConnected() {
		return pool.isSignedIn() && !pool.isDisconnected();
	}

	public boolean supportsFileTransfer() {
		return true;
	}

	/** A writer on the realtime channel. */
	public BinaryWriter newWriter() {
		return new BinaryWriter(pool.getConnection());
	}

	/**
	 * A direct link to host:port for the chat line channelId; null when it can't be opened.
	 */
	public BinaryWriter openLink(String host, int port, boolean shortTimeout, int channelId, int channelUserId) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), shortTimeout ? 5000 : 20000);
			return new DirectConnection(socket);
		} catch(Exception e) {
			UVCLogger.logException(e, "openLink: " + e, false);
			return null;
		}
	}

	/** Ends a link that openLink made. */
	public void releaseConnection(BinaryWriter writer) {
		if(writer != null) {
			writer.close();
		}
	}

	// -------------------------------------------------------------------------
	// Realtime packets

	/**
	 * Sends packet with text over writer. Returns false when the channel is lost.
	 */
	public static boolean send(MessageBuffer packet, String text, boolean compressed, BinaryWriter writer) {
		return writer != null && writer.send(200, text, compressed, packet, false);
	}

	/**
	 * Sends packet with text over the realtime connection.
	 */
	public static boolean sendPacket(MessageBuffer packet, String text, boolean compressed, RealtimeConnection connection) {
		return connection != null && connection.sendMessage(200, text, compressed, packet, false);
	}

	/**
	 * Sends command cmd with text to user userId.
	 */
	public boolean sendCommand(String subject, String text, boolean compressed, int userId, int cmd) {
		return sendPacket(new MessageBuffer(subject, getStatusMessage(), userCode, userId, cmd), text, compressed, pool.getConnection());
	}

	public boolean sendMessage(String subject, String text, boolean compressed, int userId, int cmd) {
		return sendCommand(subject, text, compressed, userId, cmd);
	}

	/** A presence code: offline 51, online 55, away 56, busy 57, invisible 58, idle 59. */
	public static boolean isPresence(int cmd) {
		return cmd == 51 || cmd >= 55 && cmd <= 59;
	}

	/**
	 * The presence that others see: offline while I am invisible.
	 */
	private int getVisibleStatus() {
		return statusCode == 58 || statusCode == 0 ? 51 : statusCode;
	}

	/**
	 * Tells user userId my presence; with request set the user answers with theirs.
	 */
	public void sendStatus(int userId, boolean request) {
		int status;
		synchronized(blocked) {
			status = blocked.contains(Integer.valueOf(userId)) ? 51 : getVisibleStatus();
		}
		MessageBuffer packet = new MessageBuffer("", getStatusMessage(), userCode, userId, status);
		packet.commandArgument = request ? STATUS_REQUEST : 0;
		sendPacket(packet, "", false, pool.getConnection());
	}

	/**
	 * Tells my accepted contacts my presence, asking for theirs when mode is 0.
	 */
	public void requestStatus(int mode) {
		synchronized(contacts) {
			for(Iterator it = contacts.iterator(); it.hasNext(); ) {
				Contact contact = ((SortEntry) it.next()).getItem();
				if(contact.getStatus() == 0 || contact.getStatus() == 1) {
					sendStatus(contact.getUserId(), mode == 0);
				}
			}
		}
	}

	/**
	 * Sets my presence and tells my contacts.
	 */
	public void setStatus(int statusCode, String statusMessage) {
		boolean changed = this.statusCode != statusCode;
		super.setStatus(statusCode, statusMessage);
		if(changed && isConnected()) {
			requestStatus(1);
		}
	}

	// -------------------------------------------------------------------------
	// The contact list on the server

	/**
	 * The contacts of every native profile of the user, each with its profile code as the index
	 * and no service yet.
	 */
	public static ArrayList attach(int mode, ClientSession host, UserPreferences settings, int groupId) {
		GlobalPoolInterface pool = host.getGlobalPool();
		return readContacts(pool, pool.getUserIDCode(), groupId, null, settings.displayNameMode);
	}

	/**
	 * Reads the contacts of user userCode in group groupId (0: all) as SortEntries of service,
	 * named in the form nameType (the display-name mode).
	 */
	private static ArrayList readContacts(GlobalPoolInterface pool, int userCode, int groupId, ChatGroup service, int nameType) {
		ArrayList result = new ArrayList();
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_SelectUserChatContacts_320", 3, null);
		proc.setParamValue(0, (short) (groupId == 0 ? 0 : 1));
		proc.setParamValue(1, userCode);
		proc.setParamValue(2, groupId);
		if(proc.executeQuery(false) == 0) {
			while(proc.moveNext()) {
				try {
					// Contact code, handle, name given by the user, state, presence, flags, profile,
					// the video and audio streams of the contact's broadcast.
					int contactCode = proc.getLong(0);
					String handle = proc.getString(1);
					String nickname = proc.getString(2);
					int state = proc.getShort(3);
					int presence = proc.getShort(4);
					int flags = proc.getShort(5);
					int profile = proc.getLong(6);
					int kind = state;
					if(state == CONTACT_ACCEPTED) {
						kind = presence == 51 ? 1 : 0;
					} else if(state == CONTACT_REQUEST) {
						// Asked me: approval state 1 waits for my answer.
						presence = presence & 0xFF | 0x100;
					}
					Contact contact = new Contact(0, contactCode, handle, handle, nickname, nameType, presence, 0, 0, proc.getShort(7), proc.getShort(8), 0, 0, 0, 0, kind, flags, service);
					result.add(new SortEntry(contact, kind, profile));
				} catch(Throwable t) {
					UVCLogger.logException(t, "GV_SelectUserChatContacts: " + t, false);
				}
			}
		}
		proc.close();
		Collections.sort(result);
		return result;
	}

	/**
	 * Loads the contacts of group groupId; the service keeps them for presence requests.
	 */
	public ArrayList loadContacts(int groupId, boolean refresh, int sortMode, int chatMode) {
		ArrayList result = readContacts(pool, userCode, groupId, this, settings.displayNameMode);
		// A contact already listed keeps its object, with the new state, so that the panels
		// holding it see the change.
		synchronized(contacts) {
			for(int i = 0; i < result.size(); i++) {
				SortEntry entry = (SortEntry) result.get(i);
				for(Iterator it = contacts.iterator(); it.hasNext(); ) {
					Contact known = ((SortEntry) it.next()).getItem();
					if(known.getUserId() == entry.getItem().getUserId()) {
						known.setNicknameWithType(entry.getItem().getNameType(), entry.getItem().getNickname());
						known.updateStatus(entry.getItem().getStatusCode(), entry.getItem().getStatus());
						known.setVideoState(entry.getItem().getVideoState());
						known.setAudioState(entry.getItem().getAudioState());
						result.set(i, new SortEntry(known, entry.getRank(), entry.getIndex()));
						break;
					}
				}
			}
		}
		if(groupId == 0) {
			synchronized(contacts) {
				contacts.clear();
				contacts.addAll(result);
			}
		}
		return result;
	}

	/** Forgets the contacts of group groupId before a reload. */
	public void clearGroup(int groupId) {
		if(groupId == 0) {
			synchronized(contacts) {
				contacts.clear();
			}
		}
	}

	/**
	 * The user's contact groups.
	 */
	public static UserGroupData[] loadGroups(GlobalPoolInterface pool, int userCode) {
		ArrayList result = new ArrayList();
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_SelectUserChatGroups_320", 1, null);
		proc.setParamValue(0, userCode);
		if(proc.executeQuery(false) != 0) {
			proc.close();
			return null;
		}
		while(proc.moveNext()) {
			// Code, profile code, name, place in the list.
			result.add(new UserGroupData(proc.getLong(0), proc.getLong(1), proc.getString(2), proc.getShort(3)));
		}
		proc.close();
		return (UserGroupData[]) result.toArray(new UserGroupData[result.size()]);
	}

	/**
	 * Which contact is in which group.
	 */
	public static UserGroupMappingData[] loadMappings(GlobalPoolInterface pool, int userCode) {
		ArrayList result = new ArrayList();
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_SelectUserChatContactGroups_320", 1, null);
		proc.setParamValue(0, userCode);
		if(proc.executeQuery(false) != 0) {
			proc.close();
			return null;
		}
		while(proc.moveNext()) {
			// Contact code, group code.
			result.add(new UserGroupMappingData(proc.getLong(0), proc.getLong(1)));
		}
		proc.close();
		return (UserGroupMappingData[]) result.toArray(new UserGroupMappingData[result.size()]);
	}

	/**
	 * Puts each contact of entries into its group; a contact in several groups gets one entry for
	 * each.
	 */
	public static void applyMappings(ArrayList entries, UserGroupMappingData[] mappings) {
		if(entries == null || mappings == null) {
			return;
		}
		ArrayList copies = new ArrayList();
		for(Iterator it = entries.iterator(); it.hasNext(); ) {
			SortEntry entry = (SortEntry) it.next();
			Contact contact = entry.getItem();
			boolean placed = false;
			for(int i = 0; i < mappings.length; i++) {
				if(mappings[i].getUserCode() != contact.getUserId()) {
					continue;
				}
				if(!placed) {
					contact.setGroupIndex(mappings[i].getGroupCode());
					placed = true;
				} else {
					Contact copy = new Contact(contact.getSourceId(), contact.getUserId(), contact.getHandle(), contact.getFullDisplayName(), contact.getNickname(), contact.getNameType(), contact.getStatusCode(), mappings[i].getGroupCode(), 0, contact.getVideoState(), contact.getAudioState(), 0, 0, 0, 0, contact.getStatus(), 0, contact.getIconSet());
					copies.add(new SortEntry(copy, entry.getRank(), entry.getIndex()));
				}
			}
		}
		entries.addAll(copies);
	}

	/**
	 * Fills node, the node of this profile, with its categories' contacts from entries: accepted
	 * ones under their group (or Online / Offline), waiting ones under the waiting node.
	 */
	public void populate(ContactTreeNode node, ArrayList entries) {
		if(entries == null) {
			return;
		}
		synchronized(contacts) {
			contacts.clear();
		}
		for(Iterator it = entries.iterator(); it.hasNext(); ) {
			SortEntry entry = (SortEntry) it.next();
			if(entry.getIndex() != code) {
				continue;
			}
			Contact contact = entry.getItem();
			contact.setIconSet(this);
			synchronized(contacts) {
				contacts.add(entry);
			}
			synchronized(blocked) {
				if(contact.isBlocked()) {
					blocked.add(Integer.valueOf(contact.getUserId()));
				}
			}
			ContactTreeNode parent = findParent(node, contact);
			if(parent != null) {
				parent.add(new ContactTreeNode(contact, null));
			}
		}
	}

	/**
	 * Replaces the contacts under node with those of entries.
	 */
	public void refreshNode(ContactTreeNode node, ArrayList entries) {
		for(int i = 0; i < node.getChildCount(); i++) {
			((ContactTreeNode) node.getChildAt(i)).removeAllChildren();
		}
		populate(node, entries);
		// As after a full load, the waiting node goes once nobody is waiting.
		for(int i = node.getChildCount() - 1; i >= 0; i--) {
			if(((Contact) ((ContactTreeNode) node.getChildAt(i)).getUserObject()).getStatus() == 2 && node.getChildAt(i).getChildCount() == 0) {
				node.remove(i);
			}
		}
	}

	/**
	 * The child of a profile node that a contact goes under: the waiting node for status 2, the
	 * category of its group, the default category, or Online / Offline. A user asking for access
	 * (status 3) goes into the default category, where its access rights can be opened.
	 */
	private static ContactTreeNode findParent(ContactTreeNode node, Contact contact) {
		ContactTreeNode fallback = null;
		for(int i = 0; i < node.getChildCount(); i++) {
			ContactTreeNode child = (ContactTreeNode) node.getChildAt(i);
			Contact category = (Contact) child.getUserObject();
			if(contact.getStatus() == CONTACT_WAITING) {
				if(category.getStatus() == 2) {
					return child;
				}
				continue;
			}
			if(category.getStatus() == 6) {
				// A category holds its group code as display name and its name as handle.
				String id = category.getFullDisplayName();
				if(id.length() == 0) {
					fallback = child;
				} else if(id.equals(Integer.toString(contact.getGroupIndex()))) {
					return child;
				}
			} else if(category.getStatus() == contact.getStatus() && category.getStatus() < 2) {
				return child;
			}
		}
		return fallback;
	}

	/** The code of a group or contact given as text; 0 for the default group. */
	public int toGroupCode(String identifier) {
		try {
			return Integer.parseInt(identifier);
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Adds user handle to my contacts, in group groupCode; the user is asked for approval. Returns
	 * the user as added (status 1: waiting), or null when there is no such user.
	 */
	public UserInfoData addContactToGroup(String handle, int groupCode) {
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserChatContact_320", 6, null);
		proc.setParamValue(0, (short) 0);
		proc.setParamValue(1, userCode);
		proc.setParamValue(2, 0);
		proc.setParamValue(3, handle);
		proc.setParamValue(4, "");
		proc.setParamValue(5, (short) CONTACT_WAITING);
		int contactCode = proc.executeSqlWithPKey();
		proc.close();
		if(contactCode <= 0) {
			return null;
		}
		if(groupCode != 0) {
			updateMapping(0, contactCode, 0, groupCode);
		}
		notifyListChanged(contactCode);
		return new UserInfoData(0, contactCode, handle, handle, handle, null, 0, handle, 0, 1);
	}

	/**
	 * Adds the user handle, who asked for me, to my contacts: the request is accepted.
	 */
	public UserInfoData requestUserInfo(String handle, String viewUrl, Window parentWindow) {
		int contactCode = findContactCode(handle);
		if(contactCode == 0) {
			return addContactToGroup(handle, 0);
		}
		updateContact(3, contactCode, handle, null, (short) CONTACT_ACCEPTED);
		notifyListChanged(contactCode);
		return new UserInfoData(0, contactCode, handle, handle, handle, null, 0, handle, 0, 0);
	}

	private int findContactCode(String handle) {
		synchronized(contacts) {
			for(Iterator it = contacts.iterator(); it.hasNext(); ) {
				Contact contact = ((SortEntry) it.next()).getItem();
				if(contact.getHandle().equalsIgnoreCase(handle)) {
					return contact.getUserId();
				}
			}
		}
		return 0;
	}

	/**
	 * Removes contact contactId from my contacts; the contact's list is told.
	 */
	public boolean sendInvite(String contactId, String name, boolean requireResponse) {
		int contactCode = toGroupCode(contactId);
		boolean done = updateContact(2, contactCode, "", null, (short) 0);
		notifyListChanged(contactCode);
		return done;
	}

	/**
	 * Gives contact contactId the name name in my list.
	 */
	public boolean renameContact(String contactId, String name) {
		return updateContact(1, toGroupCode(contactId), "", name == null ? "" : name, (short) 0);
	}

	/**
	 * Shows me as offline to contact contactCode (blocked) or as I am; the flag is kept on the
	 * server.
	 */
	public boolean setBlocked(int contactCode, boolean block) {
		synchronized(blocked) {
			if(block) {
				blocked.add(Integer.valueOf(contactCode));
			} else {
				blocked.remove(Integer.valueOf(contactCode));
			}
		}
		boolean done = updateContact(4, contactCode, "", null, block ? Contact.FLAG_BLOCKED : 0);
		sendStatus(contactCode, false);
		return done;
	}

	private boolean updateContact(int action, int contactCode, String handle, String name, short state) {
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserChatContact_320", 6, null);
		proc.setParamValue(0, (short) action);
		proc.setParamValue(1, userCode);
		proc.setParamValue(2, contactCode);
		proc.setParamValue(3, handle);
		proc.setParamValue(4, name == null ? "" : name);
		proc.setParamValue(5, state);
		int result = proc.executeSql(2);
		proc.close();
		return result == 0;
	}

	/** Moves contact contactCode from group oldGroup into group newGroup (0: the default one). */
	public boolean moveContact(int contactCode, int oldGroup, int newGroup) {
		return updateMapping(1, contactCode, oldGroup, newGroup);
	}

	/** Puts contact contactCode into group groupCode as well. */
	public boolean copyContact(int contactCode, int groupCode) {
		return updateMapping(0, contactCode, 0, groupCode);
	}

	private boolean updateMapping(int action, int contactCode, int oldGroup, int newGroup) {
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserChatContactGroup_320", 5, null);
		proc.setParamValue(0, (short) action);
		proc.setParamValue(1, userCode);
		proc.setParamValue(2, contactCode);
		proc.setParamValue(3, oldGroup);
		proc.setParamValue(4, newGroup);
		int result = proc.executeSql(2);
		proc.close();
		return result == 0;
	}

	/** Makes a new group name at place index; returns its code, or 0. */
	public int addGroup(String name, int index) {
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserChatGroup_320", 5, null);
		proc.setParamValue(0, (short) 0);
		proc.setParamValue(1, 0);
		proc.setParamValue(2, userCode);
		proc.setParamValue(3, name);
		proc.setParamValue(4, (short) index);
		int result = proc.executeSqlWithPKey();
		proc.close();
		return Math.max(result, 0);
	}

	public boolean renameGroup(String identifier, String oldName, String newName) {
		return updateGroup(1, toGroupCode(identifier), newName, 0);
	}

	public boolean removeGroup(int groupCode) {
		return updateGroup(2, groupCode, "", 0);
	}

	public boolean setGroupIndex(int groupCode, int index) {
		return updateGroup(3, groupCode, "", index);
	}

	private boolean updateGroup(int action, int groupCode, String name, int index) {
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserChatGroup_320", 5, null);
		proc.setParamValue(0, (short) action);
		proc.setParamValue(1, groupCode);
		proc.setParamValue(2, userCode);
		proc.setParamValue(3, name);
		proc.setParamValue(4, (short) index);
		int result = proc.executeSql(2);
		proc.close();
		return result == 0;
	}

	/**
	 * Tells contact contactCode that my list changed, so that the contact's list is read again.
	 */
	public void notifyListChanged(int contactCode) {
		sendPacket(new MessageBuffer("", getStatusMessage(), userCode, contactCode, 150), "V2\r100\r0\r" + userCode + "\r11111111\r", false, pool.getConnection());
	}

	/**
	 * The details (phone numbers and e-mail addresses) of the user's contacts, as MessageRecords
	 * keyed by contact code.
	 */
	public static ArrayList loadPendingMessages(ClientSession host, int mode) {
		ArrayList result = new ArrayList();
		GlobalPoolInterface pool = host.getGlobalPool();
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_SelectUserChatContactDetails_320", 2, null);
		proc.setParamValue(0, (short) mode);
		proc.setParamValue(1, pool.getUserIDCode());
		if(proc.executeQuery(false) == 0) {
			while(proc.moveNext()) {
				result.add(new MessageRecord(proc.getLong(0), proc.getLong(1), proc.getLong(2), proc.getString(3), proc.getString(4), proc.getString(5), proc.getString(6), proc.getString(7), proc.getString(8), proc.getString(9), proc.getString(10), proc.getString(11), proc.getString(12), proc.getLong(13), proc.getString(14), proc.getString(15), proc.getLong(16)));
			}
		}
		proc.close();
		return result;
	}

	// -------------------------------------------------------------------------
	// Chat lines and file transfers

	/** The number of other users with a chat open through this service. */
	public int countPeers() {
		return transfers.size();
	}

	/**
	 * Invites user userId into the chat line of writer.
	 */
	public boolean inviteUser(BinaryWriter writer, int userId) {
		return send(new MessageBuffer("", getStatusMessage(), userCode, userId, 13), "", false, writer == null ? newWriter() : writer);
	}

	/** A file offered to me in a chat line: kept, and the user asked to take it (20). */
	public void addTransfer(TransferInfo transfer) {
		registerTransfer(transfer);
		presenter.scheduleUpdate(this, EVENT_FILE_OFFERED, transfer);
	}

	public void registerTransfer(TransferInfo transfer) {
		synchronized(transfers) {
			if(!transfers.contains(transfer)) {
				transfers.add(transfer);
			}
		}
	}

	public void removeTransfer(TransferInfo transfer) {
		synchronized(transfers) {
			transfers.remove(transfer);
		}
	}

	public TransferInfo findTransfer(String sessionId) {
		synchronized(transfers) {
			for(Iterator it = transfers.iterator(); it.hasNext(); ) {
				TransferInfo transfer = (TransferInfo) it.next();
				if(sessionId != null && sessionId.equals(transfer.getSessionId())) {
					return transfer;
				}
			}
		}
		return null;
	}

	public void startTransfer(TransferInfo transfer) {
		registerTransfer(transfer);
	}

	public void cancelTransfer(TransferInfo transfer) {
		removeTransfer(transfer);
		if(transfer.getAttachment() != null) {
			transfer.getAttachment().cancel();
		}
	}

	/** Tells the chat line of transfer about it: EVENT_FILE_COMPLETED or EVENT_FILE_FAILED. */
	public void notifyTransfer(int code, TransferInfo transfer) {
		presenter.scheduleUpdate(this, code, transfer);
	}

	/**
	 * Keeps file, offered (command 93) with key sessionId in chat line chatId of user userId, until
	 * the answer (94 or 95) comes.
	 */
	public boolean sendFileTo(int userId, int chatId, BinaryWriter writer, File file, String sessionId, int flags) {
		registerTransfer(new TransferInfo(userId, chatId, null, sessionId, file.getAbsolutePath(), file.length(), null, ""));
		return true;
	}
}
