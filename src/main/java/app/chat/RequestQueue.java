package app.chat;

import app.im.AbstractIMClient;
import app.messenger.Contact;

import com.uvc.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ChatLinePanel inner: the conversations of this chat line on other IM networks (one session id
 * per client), and the text typed before one is open.
 */
class RequestQueue {

	final ChatLinePanel panel;
	/** Text waiting for a conversation to open. */
	final ArrayList messages = new ArrayList();
	/** The open conversations, each {client, session id}. */
	private final ArrayList sessions = new ArrayList();

	RequestQueue(ChatLinePanel panel) {
		this.panel = panel;
	}

	void addPending(AbstractIMClient client, String sessionId) {
		if(findPending(client, sessionId) == null) {
			sessions.add(new Object[] {client, sessionId});
		}
	}

	void removePending(AbstractIMClient client, String sessionId) {
		Object[] session = findPending(client, sessionId);
		if(session != null) {
			sessions.remove(session);
		}
	}

	/**
	 * The conversation of client (null: any) with the session id (null: any), or null.
	 */
	Object[] findPending(AbstractIMClient client, String sessionId) {
		for(Iterator it = sessions.iterator(); it.hasNext(); ) {
			Object[] session = (Object[]) it.next();
			if((client == null || session[0] == client) && (sessionId == null || sessionId.equals(session[1]))) {
				return session;
			}
		}
		return null;
	}

	boolean hasPendingFor(AbstractIMClient client) {
		return findPending(client, null) != null;
	}

	boolean hasMessages() {
		return !messages.isEmpty();
	}

	boolean hasPendingRequests() {
		return !sessions.isEmpty();
	}

	/**
	 * Sends the waiting text into the conversation of client that has just opened.
	 */
	void flushMessages(AbstractIMClient client, String sessionId) {
		for(Iterator it = messages.iterator(); it.hasNext(); ) {
			send(client, sessionId, (String) it.next());
		}
		messages.clear();
	}

	/**
	 * Passes text on into the conversations of the other clients than client, where it came from
	 * (null: into every conversation).
	 */
	void deliver(String text, AbstractIMClient client) {
		for(Iterator it = sessions.iterator(); it.hasNext(); ) {
			Object[] session = (Object[]) it.next();
			if(client == null || session[0] != client) {
				((AbstractIMClient) session[0]).sendStyledReply((String) session[1], text, panel.regularStyle);
			}
		}
	}

	/**
	 * Sends text to contact: into the open conversation, or it waits while one is opened.
	 */
	boolean dispatch(Contact contact, String text) {
		AbstractIMClient client = contact.getIconSet();
		Object[] session = findPending(client, null);
		if(session != null) {
			return send(client, (String) session[1], text);
		}
		messages.add(text);
		return client.moveContact(null, contact.getIdentifier());
	}

	/**
	 * Sends text into the conversation; the send-file marker offers the chosen files (dropFiles)
	 * there instead, as ChatSession does on the realtime channel.
	 */
	private boolean send(AbstractIMClient client, String sessionId, String text) {
		if(!text.equals("UVCSendFileCommand")) {
			return client.sendStyledReply(sessionId, text, panel.regularStyle);
		}
		if(panel.dropFiles != null) {
			panel.sendFiles(client, sessionId, panel.dropFiles);
			panel.dropFiles = null;
			panel.showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Send_file_request_sent._Waiting_for_reply..._---"), 1, client);
		}
		return true;
	}

	/**
	 * Brings contact into the conversation of its client, opening one when none is open.
	 */
	boolean respond(Contact contact) {
		AbstractIMClient client = contact.getIconSet();
		Object[] session = findPending(client, null);
		if(session == null) {
			return client.moveContact(null, contact.getIdentifier());
		}
		return client.changeGroup((String) session[1], null, contact.getIdentifier());
	}

	/**
	 * Tells the others in the conversations that label types (typing set) or stopped.
	 */
	void broadcastFlag(String label, boolean typing) {
		for(Iterator it = sessions.iterator(); it.hasNext(); ) {
			Object[] session = (Object[]) it.next();
			((AbstractIMClient) session[0]).hasPermission((String) session[1], label, typing);
		}
	}

	/**
	 * Leaves every conversation and drops the waiting text.
	 */
	void flushPending() {
		for(Iterator it = sessions.iterator(); it.hasNext(); ) {
			Object[] session = (Object[]) it.next();
			((AbstractIMClient) session[0]).setPersonalMessage((String) session[1]);
		}
		sessions.clear();
		messages.clear();
	}
}
