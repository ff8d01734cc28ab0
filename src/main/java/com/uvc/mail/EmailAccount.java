package com.uvc.mail;

import com.uvc.CompletionCallback;
import com.uvc.data.GroupFolderData;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

import security.cipher.MessageCipher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A POP3 or IMAP mail account of the user, a row of User_EmailAccounts, with the state of its
 * receiving.
 */
public class EmailAccount implements Cloneable {

	/** Account types: 0 POP3, 1 IMAP, 2 Gmail (IMAP). */
	public static final int TYPE_POP3 = 0;
	public static final int TYPE_IMAP = 1;
	public static final int TYPE_GMAIL = 2;

	public int id;
	public int accountId;
	public int accountCode;
	public int userCode;
	public String accountName = "";
	public int accountType;
	public String address = "";
	public String displayName = "";
	public String replyTo = "";
	public String serverName = "";
	public int port;
	public String loginName = "";
	public String password = "";
	public boolean ssl;
	public String smtpServer = "";
	public String smtpHost = "";
	public int smtpPort;
	public String smtpUser = "";
	public String smtpPassword = "";
	public boolean smtpSsl;
	public boolean useSmtp;
	public boolean leaveOnServer;
	public int leaveOnServerDays;
	public boolean isDefault;
	public int flags;
	public int signatureId;
	/** The IMAP paths of the folders chosen on the account page (primary and secondary). */
	public String primaryFolder;
	public int primaryIndex;
	public String secondaryFolder;
	public int syncOptions;
	public int syncType;
	public int bitFlags;
	public String encryptionKey;
	/** The vacation responder: on, period, subject and text. */
	public boolean enabled;
	public Date startDate;
	public Date endDate;
	public String subject = "";
	public String body = "";
	public Date lastSyncDate;
	public Date lastReceiveDate;
	public Date lastFolderSync;
	public int lastMessageNumber;
	public String lastUid;
	public int checkInterval;
	public String imapPathPrefix = "";
	public String imapSeparator = "";
	public Date modifiedDate;

	/** Counts of this run of the send/receive window, and the time of the last automatic check. */
	public int sentCount;
	public Date lastChecked;
	/** Held while the account's IMAP folder list is read; one reader at a time. */
	public CompletionCallback folderSyncLock = new CompletionCallback();
	public boolean folderSyncRunning;
	public ArrayList pendingUids;
	public ArrayList pendingDates;
	public ArrayList pendingFolders;

	private final HashMap folderStates = new HashMap();

	public EmailAccount(){
	}

	/**
	 * Reads a row of User_EmailAccounts (every column, in table order; the passwords are stored
	 * encrypted with the user's code). Returns false when the row can't be read.
	 */
	public boolean fromResultSet(ResultSetInterface rs){
		try{
			int column = 0;
			id = rs.getLong(column++);
			accountId = id;
			accountCode = id;
			userCode = rs.getLong(column++);
			accountName = noNull(rs.getString(column++));
			accountType = rs.getShort(column++);
			address = noNull(rs.getString(column++));
			displayName = noNull(rs.getString(column++));
			replyTo = noNull(rs.getString(column++));
			serverName = noNull(rs.getString(column++));
			port = rs.getLong(column++);
			loginName = noNull(rs.getString(column++));
			password = noNull(MessageCipher.decrypt(rs.getString(column++), userCode, 0, 2));
			ssl = rs.getShort(column++) != 0;
			smtpServer = noNull(rs.getString(column++));
			smtpHost = smtpServer;
			smtpPort = rs.getLong(column++);
			smtpUser = noNull(rs.getString(column++));
			smtpPassword = noNull(MessageCipher.decrypt(rs.getString(column++), userCode, 0, 2));
			smtpSsl = rs.getShort(column++) != 0;
			useSmtp = rs.getShort(column++) != 0;
			leaveOnServer = rs.getShort(column++) != 0;
			leaveOnServerDays = rs.getLong(column++);
			isDefault = rs.getShort(column++) != 0;
			flags = rs.getShort(column++);
			signatureId = rs.getLong(column++);
			primaryFolder = rs.getString(column++);
			primaryIndex = rs.getLong(column++);
			secondaryFolder = rs.getString(column++);
			syncOptions = rs.getLong(column++);
			syncType = rs.getShort(column++);
			bitFlags = rs.getLong(column++);
			encryptionKey = rs.getString(column++);
			enabled = rs.getShort(column++) != 0;
			startDate = rs.getDate(column++);
			endDate = rs.getDate(column++);
			subject = noNull(rs.getString(column++));
			body = noNull(rs.getString(column++));
			lastSyncDate = rs.getDate(column++);
			lastReceiveDate = rs.getDate(column++);
			lastFolderSync = rs.getDate(column++);
			lastMessageNumber = rs.getLong(column++);
			lastUid = rs.getString(column++);
			checkInterval = rs.getLong(column++);
			imapPathPrefix = noNull(rs.getString(column++));
			imapSeparator = noNull(rs.getString(column++));
			column += 9;
			modifiedDate = rs.getDate(column++);
			return true;
		}catch(Throwable t){
			UVCLogger.log(t, "EmailAccount.fromResultSet", false);
			return false;
		}
	}

	/** The same as fromResultSet. */
	public boolean load(ResultSetInterface rs){
		return fromResultSet(rs);
	}

	private static String noNull(String s){
		return s == null ? "" : s;
	}

	public boolean isImap(){
		return accountType == TYPE_IMAP || accountType == TYPE_GMAIL;
	}

	public boolean isIMAP(){
		return isImap();
	}

	/** Bit 1 of the status disables the account. */
	public boolean isActive(){
		return (flags & 1) == 0;
	}

	/** A nonzero check interval (minutes) makes the 60 s timer receive this account. */
	public boolean isAutoCheckEnabled(){
		return isActive() && checkInterval > 0;
	}

	public boolean isDefault(){
		return isDefault;
	}

	/**
	 * An account kept on the server for several users (bit 0x100 of its flags) goes through the
	 * server's e-mail service instead of a direct connection.
	 */
	public boolean isShared(){
		return (bitFlags & 0x100) != 0;
	}

	public boolean usesServerSync(){
		return isShared();
	}

	public boolean sendsThroughServer(){
		return isShared() || smtpServer.length() == 0;
	}

	/** Whether attachments stay inside the stored message (bit 0x200). */
	public boolean embedsAttachments(){
		return (bitFlags & 0x200) != 0;
	}

	/** The incoming server as a URL, "imap://user@host:port" or "pop3://...". */
	public String getUrl(){
		return (isImap() ? "imap" : "pop3") + "://" + loginName + "@" + serverName + (port != 0 ? ":" + port : "");
	}

	public String getURL(){
		return getUrl();
	}

	public String getServerURL(){
		return getUrl();
	}

	public String getAddress(){
		return address;
	}

	public String getEmailAddress(){
		return address;
	}

	/** "Display Name <address>", or the address alone. */
	public String getFromAddress(){
		if(displayName.length() == 0){
			return address;
		}
		return displayName + " <" + address + ">";
	}

	public String getAccountName(){
		return accountName.length() > 0 ? accountName : address;
	}

	/** message prefixed with the account's name, for the send/receive window. */
	public String formatMessage(String message){
		return getAccountName() + ": " + message;
	}

	public String formatError(String message){
		return formatMessage(sanitizeMessage(message));
	}

	/** message with the account's password taken out. */
	public String sanitizeMessage(String message){
		if(message == null){
			return "";
		}
		if(password.length() > 0){
			message = message.replace(password, "****");
		}
		return message;
	}

	/** Forgets where the last receive stopped, so the next one reads the mailbox again. */
	public void resetReceiveState(){
		lastMessageNumber = 0;
		lastUid = null;
		lastReceiveDate = null;
	}

	/** Starts a receive run: the run's counts begin at 0. */
	public void beginSync(){
		sentCount = 0;
	}

	/** The state of folder on the server as last read (UIDs, deleted entries, flag changes). */
	public synchronized FolderState getFolderState(GroupFolderData folder){
		String key = folder == null ? "" : folder.getUserCode() + "_" + folder.getFolderCode() + "_" + folder.getType();
		FolderState state = (FolderState) folderStates.get(key);
		if(state == null){
			state = new FolderState(this, folder);
			folderStates.put(key, state);
		}
		return state;
	}

	public FolderState getFolderLog(GroupFolderData folder){
		return getFolderState(folder);
	}

	public EmailAccount clone(){
		try{
			return (EmailAccount) super.clone();
		}catch(CloneNotSupportedException e){
			throw new InternalError(e);
		}
	}

	public boolean equals(Object other){
		return other instanceof EmailAccount && ((EmailAccount) other).id == id;
	}

	public int hashCode(){
		return id;
	}

	public String toString(){
		return getAccountName();
	}
}
