package com.uvc.mail;

import com.uvc.data.GroupFolderData;
import com.uvc.message.AbstractMessageData;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

/**
 * The direct connections to the POP3 and IMAP servers of the user's accounts: connect, read the
 * folders and messages of a receive, and the IMAP folder and flag operations. Failures are thrown
 * as unchecked exceptions carrying the server's message.
 */
public class MailClient {

	/** Builds the messages of fetched mails. */
	MessageFactory factory;

	/** The IDLE watcher of each account (by account id). */
	private final HashMap listeners = new HashMap();

	public MailClient(MessageFactory factory){
		this.factory = factory;
	}

	/**
	 * Connects to account's server over protocol ("pop3" or "imap") for folder (null = the
	 * inbox). options are extra javax.mail session properties, or null. A POP3 connection has its
	 * only folder, the inbox, opened at once.
	 */
	public MailConnection connect(String protocol, EmailAccount account, GroupFolderData folder, boolean retry, Properties options){
		MailConnection connection = new MailConnection(account, protocol, folder);
		int attempts = retry ? 2 : 1;
		for(int attempt = 1; ; attempt++){
			try{
				connection.store = openStore(protocol, account, options);
				if("pop3".equals(protocol)){
					openFolder(connection, false);
				}
				return connection;
			}catch(Exception e){
				release(connection);
				if(attempt >= attempts){
					throw new IllegalStateException(account.sanitizeMessage(e.getMessage()), e);
				}
			}
		}
	}

	static Store openStore(String protocol, EmailAccount account, Properties options) throws Exception{
		Properties properties = new Properties();
		if(options != null){
			properties.putAll(options);
		}
		properties.put("mail." + protocol + ".connectiontimeout", "30000");
		properties.put("mail." + protocol + ".timeout", "60000");
		if(account.ssl){
			properties.put("mail." + protocol + ".ssl.enable", "true");
			properties.put("mail." + protocol + ".ssl.checkserveridentity", "true");
		}
		Store store = Session.getInstance(properties).getStore(protocol);
		store.connect(account.serverName, account.port != 0 ? account.port : -1, account.loginName, account.password);
		return store;
	}

	/** Closes connection: its folder (removing the messages marked deleted) and store. */
	public void release(MailConnection connection){
		if(connection == null){
			return;
		}
		try{
			if(connection.folder != null && connection.folder.isOpen()){
				connection.folder.close(connection.removedCount > 0);
			}
		}catch(Exception e){
			UVCLogger.log(e, "MailClient.release", false);
		}
		try{
			if(connection.store != null){
				connection.store.close();
			}
		}catch(Exception e){
			UVCLogger.log(e, "MailClient.release", false);
		}
	}

	/** The separator of the folder levels on the IMAP server. */
	public char getHierarchySeparator(MailConnection connection){
		try{
			return connection.store.getDefaultFolder().getSeparator();
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Every folder of the IMAP server, as folders of the account (the path is the full name). */
	public GroupFolderData[] listFolders(MailConnection connection){
		try{
			Folder[] folders = connection.store.getDefaultFolder().list("*");
			ArrayList list = new ArrayList();
			for(int i = 0; i < folders.length; i++){
				if((folders[i].getType() & Folder.HOLDS_MESSAGES) == 0){
					continue;
				}
				String path = folders[i].getFullName();
				boolean inbox = "INBOX".equalsIgnoreCase(path);
				GroupFolderData data = new GroupFolderData(0, connection.account.userCode, 0, folders[i].getName(), true, inbox,
						GroupFolderData.IMAP_FOLDER, 0, connection.account.id, i, GroupFolderData.RecordType.INBOX, 0, inbox, 3, 0);
				data.setRelativePath(path);
				data.setURL(connection.account.getUrl());
				list.add(data);
			}
			return (GroupFolderData[]) list.toArray(new GroupFolderData[list.size()]);
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Folder folderOf(MailConnection connection, GroupFolderData folder) throws Exception{
		if(folder == null || !"imap".equals(connection.protocol)){
			return connection.store.getFolder("INBOX");
		}
		return connection.store.getFolder(folder.getRelativePath());
	}

	/**
	 * Opens the connection's folder (read-write when claimed, or to remove POP3 messages) and
	 * reads its message count and UIDs.
	 */
	public void openFolder(MailConnection connection, boolean claimed){
		try{
			connection.folder = folderOf(connection, connection.folderData);
			boolean write = claimed || "pop3".equals(connection.protocol) && !connection.account.leaveOnServer;
			connection.folder.open(write ? Folder.READ_WRITE : Folder.READ_ONLY);
			connection.messageCount = connection.folder.getMessageCount();
			connection.currentIndex = 0;
			javax.mail.Message[] messages = connection.folder.getMessages();
			FetchProfile profile = new FetchProfile();
			profile.add(UIDFolder.FetchProfileItem.UID);
			connection.folder.fetch(messages, profile);
			connection.serverUids.clear();
			for(int i = 0; i < messages.length; i++){
				connection.serverUids.add(uidOf(connection.folder, messages[i]));
			}
		}catch(Exception e){
			connection.resultCode = 1;
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static String uidOf(Folder folder, javax.mail.Message message) throws Exception{
		if(folder instanceof UIDFolder){
			return Long.toString(((UIDFolder) folder).getUID(message));
		}
		if(folder instanceof POP3Folder){
			return ((POP3Folder) folder).getUID(message);
		}
		return Integer.toString(message.getMessageNumber());
	}

	/**
	 * The next message of the open folder after the last one read that was not received before
	 * (its UID is not in the folder's state), or null after the last. A message that can't be
	 * read is noted in the connection's errors and skipped.
	 */
	public Object fetchNextMessage(MailConnection connection, Date since, MailClient client){
		FolderState state = connection.account.getFolderState(connection.folderData);
		while(connection.currentIndex < connection.messageCount){
			connection.currentIndex++;
			connection.messageNumber = connection.currentIndex;
			String uid = connection.currentIndex <= connection.serverUids.size() ? (String) connection.serverUids.get(connection.currentIndex - 1) : "";
			if(state.findEntry(uid) != null){
				continue;
			}
			try{
				javax.mail.Message mail = connection.folder.getMessage(connection.currentIndex);
				Message message = client.factory.fromMail(mail);
				((AbstractMessageData) message).uid = uid;
				return message;
			}catch(Exception e){
				connection.errors.add(uid + "<UID END>" + e.getMessage());
			}
		}
		return null;
	}

	/** The message with uid of the open IMAP folder (opened read-only when needed), or null. */
	public Object fetchMessage(MailConnection connection, int uid, MailClient client){
		try{
			if(connection.folder == null){
				openFolder(connection, false);
			}
			javax.mail.Message mail = ((UIDFolder) connection.folder).getMessageByUID(uid);
			if(mail == null){
				return null;
			}
			Message message = client.factory.fromMail(mail);
			((AbstractMessageData) message).uid = Integer.toString(uid);
			return message;
		}catch(Exception e){
			connection.errors.add(uid + "<UID END>" + e.getMessage());
			return null;
		}
	}

	/**
	 * Called once message number was stored: a POP3 message of an account that doesn't leave
	 * mail on the server is marked deleted (removed when the connection is released).
	 */
	public void markProcessed(MailConnection connection, int number, Date date){
		if(!"pop3".equals(connection.protocol) || connection.account.leaveOnServer){
			return;
		}
		try{
			connection.folder.getMessage(number).setFlag(Flags.Flag.DELETED, true);
			connection.removedCount++;
		}catch(Exception e){
			connection.errors.add(connection.serverUids.get(number - 1) + "<UID END>" + e.getMessage());
		}
	}

	/** Throws when account's server can't be signed in to over protocol. */
	public void testConnection(String protocol, boolean retry, EmailAccount account){
		release(connect(protocol, account, null, retry, null));
	}

	/** The running IDLE watcher of account, or null. */
	public synchronized Object getListener(EmailAccount account){
		IdleWatcher watcher = (IdleWatcher) listeners.get(account.id);
		return watcher != null && watcher.isAlive() ? watcher : null;
	}

	/**
	 * Watches the inbox of connection's account in IMAP IDLE (on a connection of its own) and
	 * tells callback of arriving and removed messages.
	 */
	public synchronized void startIdle(MailConnection connection, SyncCallback callback){
		if(getListener(connection.account) != null){
			return;
		}
		IdleWatcher watcher = new IdleWatcher(connection.account, callback);
		listeners.put(connection.account.id, watcher);
		watcher.start();
	}

	/** Stops the IDLE watcher of account. */
	public synchronized void stopIdle(EmailAccount account){
		IdleWatcher watcher = (IdleWatcher) listeners.remove(account.id);
		if(watcher != null){
			watcher.interrupt();
		}
	}

	/** The IDLE loop of one account's inbox. */
	static class IdleWatcher extends Thread {
		final EmailAccount account;
		final SyncCallback callback;

		IdleWatcher(EmailAccount account, SyncCallback callback){
			super("IMAP IDLE " + account.address);
			setDaemon(true);
			this.account = account;
			this.callback = callback;
		}

		public void run(){
			Store store = null;
			try{
				store = openStore("imap", account, null);
				final IMAPFolder inbox = (IMAPFolder) store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				final FetchProfile profile = new FetchProfile();
				profile.add(UIDFolder.FetchProfileItem.UID);
				inbox.fetch(inbox.getMessages(), profile);
				inbox.addMessageCountListener(new MessageCountAdapter(){
					public void messagesAdded(MessageCountEvent event){
						try{
							inbox.fetch(event.getMessages(), profile);
						}catch(Exception e){
							UVCLogger.log(e, "IMAP IDLE", false);
						}
						callback.onMessagesReceived(event.getMessages().length);
					}

					public void messagesRemoved(MessageCountEvent event){
						javax.mail.Message[] messages = event.getMessages();
						for(int i = 0; i < messages.length; i++){
							try{
								callback.removeMessage(inbox.getUID(messages[i]), true, false, false);
							}catch(Exception e){
								UVCLogger.log(e, "IMAP IDLE", false);
							}
						}
					}
				});
				while(!isInterrupted() && inbox.isOpen()){
					inbox.idle();
				}
			}catch(Exception e){
				UVCLogger.log(e, "IMAP IDLE ended for " + account.address, false);
			}finally{
				try{
					if(store != null){
						store.close();
					}
				}catch(Exception e){
				}
			}
		}
	}

	// ------------------------------------------------------------------ IMAP folders

	/**
	 * Makes sure folder exists on the server at its path (the path given to it before the call).
	 */
	public boolean renameFolder(MailConnection connection, GroupFolderData folder){
		try{
			Folder target = connection.store.getFolder(folder.getRelativePath());
			return target.exists() || target.create(Folder.HOLDS_MESSAGES);
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Renames (moves) folder on the server to the path newName. */
	public boolean moveFolder(MailConnection connection, GroupFolderData folder, String newName){
		try{
			Folder source = connection.store.getFolder(folder.getRelativePath());
			return source.renameTo(connection.store.getFolder(newName));
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Deletes folder and its subfolders on the server. */
	public boolean deleteFolder(MailConnection connection, GroupFolderData folder){
		try{
			Folder target = connection.store.getFolder(folder.getRelativePath());
			return !target.exists() || target.delete(true);
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static IMAPFolder openWritable(MailConnection connection) throws Exception{
		if(connection.folder == null){
			connection.folder = folderOf(connection, connection.folderData);
		}
		if(!connection.folder.isOpen()){
			connection.folder.open(Folder.READ_WRITE);
		}
		return (IMAPFolder) connection.folder;
	}

	/**
	 * Appends mails to folder on the IMAP server; returns their new UIDs (0 where the server
	 * doesn't tell).
	 */
	public long[] appendMessages(MailConnection connection, GroupFolderData folder, javax.mail.Message[] mails){
		try{
			IMAPFolder target = (IMAPFolder) connection.store.getFolder(folder.getRelativePath());
			com.sun.mail.imap.AppendUID[] appended = target.appendUIDMessages(mails);
			long[] result = new long[mails.length];
			for(int i = 0; appended != null && i < appended.length && i < result.length; i++){
				result[i] = appended[i] != null ? appended[i].uid : 0;
			}
			return result;
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Copies the messages with uids of the connection's folder to target; with move they are then
	 * removed from the source. Returns their UIDs in target (0 where the server doesn't tell).
	 */
	public long[] copyMessages(MailConnection connection, long[] uids, GroupFolderData target, boolean move){
		try{
			IMAPFolder folder = openWritable(connection);
			javax.mail.Message[] messages = folder.getMessagesByUID(uids);
			Folder destination = connection.store.getFolder(target.getRelativePath());
			long[] result = new long[uids.length];
			com.sun.mail.imap.AppendUID[] appended = folder.copyUIDMessages(messages, destination);
			for(int i = 0; appended != null && i < appended.length && i < result.length; i++){
				result[i] = appended[i] != null ? appended[i].uid : 0;
			}
			if(move){
				folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
				folder.expunge();
				connection.removedCount += messages.length;
			}
			return result;
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The server flags of messages (by their UIDs) in the connection's folder: 128 unread, 8
	 * answered, 2 flagged, 0x8000 forwarded; -1 for a message no longer there.
	 */
	public long[] fetchFlags(MailConnection connection, AbstractMessageData[] messages){
		try{
			IMAPFolder folder = openWritable(connection);
			long[] result = new long[messages.length];
			for(int i = 0; i < messages.length; i++){
				javax.mail.Message message = folder.getMessageByUID(Long.parseLong(messages[i].uid));
				if(message == null){
					result[i] = -1;
					continue;
				}
				Flags flags = message.getFlags();
				result[i] = (flags.contains(Flags.Flag.SEEN) ? 0 : 128) | (flags.contains(Flags.Flag.ANSWERED) ? 8 : 0)
						| (flags.contains(Flags.Flag.FLAGGED) ? 2 : 0) | (flags.contains("$Forwarded") ? 0x8000 : 0);
			}
			return result;
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Deletes the messages with uids from the connection's folder; returns the uids deleted. */
	public long[] deleteMessages(MailConnection connection, long[] uids){
		try{
			IMAPFolder folder = openWritable(connection);
			javax.mail.Message[] messages = folder.getMessagesByUID(uids);
			ArrayList done = new ArrayList();
			for(int i = 0; i < messages.length; i++){
				if(messages[i] != null){
					messages[i].setFlag(Flags.Flag.DELETED, true);
					done.add(uids[i]);
				}
			}
			folder.expunge();
			connection.removedCount += done.size();
			long[] result = new long[done.size()];
			for(int i = 0; i < result.length; i++){
				result[i] = ((Long) done.get(i)).longValue();
			}
			return result;
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Sets (add) or clears the read, forwarded and replied flags chosen of the messages with
	 * uids; returns the uids changed.
	 */
	public long[] setFlags(MailConnection connection, long[] uids, boolean read, boolean forwarded, boolean replied, boolean add){
		try{
			IMAPFolder folder = openWritable(connection);
			javax.mail.Message[] messages = folder.getMessagesByUID(uids);
			Flags flags = new Flags();
			if(read){
				flags.add(Flags.Flag.SEEN);
			}
			if(replied){
				flags.add(Flags.Flag.ANSWERED);
			}
			if(forwarded){
				flags.add("$Forwarded");
			}
			ArrayList done = new ArrayList();
			for(int i = 0; i < messages.length; i++){
				if(messages[i] != null){
					messages[i].setFlags(flags, add);
					done.add(uids[i]);
				}
			}
			long[] result = new long[done.size()];
			for(int i = 0; i < result.length; i++){
				result[i] = ((Long) done.get(i)).longValue();
			}
			return result;
		}catch(Exception e){
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
