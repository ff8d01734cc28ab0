package app.data;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.MessageData;

import java.sql.PreparedStatement;

/**
 * Reads the user's messages: a folder's list, messages by code, their recipients and a body;
 * from the server's procedures, or from the local cache when it is on.
 */
public class MessageQuery extends common.data.BaseQuery{

	private static final String[] RemoteProcedureNames = {"GV_SelectUserMessages_420", "GV_SelectUserMessageRecipients_420", "GV_SelectUserMessageBody_420", "GV_SelectUserMessagesByCode_420", "GV_SearchUserMessages_420"};

	private static final String[] TableNames = {"User_Messages", "User_Recipients", "User_MessageEmailDetails"};

	/** The columns of a message row, in the order MessageData.fromDbRow reads them. */
	private static final String MESSAGE_COLUMNS = "Code, FromUserCode, ToUserCode, Command, SentDate, Subject, SenderNames, BitFlags, StatusFlags, "
		+ "MessageFolder, Priority, LinkedCode, SourceReference, CategoryLinks, Extra, ThreadCode, CommandArgument, BitFlags2, "
		+ "ReceivedDate, ItemCount, ExpiryDate, FollowUpFlags, ReferenceText, RecipientFlags, ExternalReference, "
		+ "LastModifiedDate, DestName, AccountCode, UserCode ";

	private static final String[] queries = {
		"SELECT " + MESSAGE_COLUMNS + "FROM User_Messages "
		+ "WHERE UserCode = ? AND (CASE WHEN FromUserCode = UserCode THEN FromMessageFolder ELSE MessageFolder END) = ? "
		+ "AND (? <> 0 OR FolderType = ?) ORDER BY SentDate",

		"SELECT UserMessageCode, RecipientType, ContactCode, RecipientUserCode, Name, TypeFlags, StatusFlags, BitFlags "
		+ "FROM User_Recipients WHERE UserCode = ? AND UserMessageCode IN (SELECT Code FROM User_Messages "
		+ "WHERE UserCode = ? AND (CASE WHEN FromUserCode = UserCode THEN FromMessageFolder ELSE MessageFolder END) = ? "
		+ "AND (? <> 0 OR FolderType = ?))",

		"SELECT MessageBody, MessageHeaders, FollowUpNote, FollowUpDate FROM User_Messages WHERE UserCode = ? AND Code = ?",

		"SELECT " + MESSAGE_COLUMNS + "FROM User_Messages WHERE UserCode = ? AND Code IN (",

		"SELECT Code, FromUserCode, Subject, MessageBody FROM User_Messages WHERE UserCode = ?"
		};

	/** A folder's messages (the folder type, code and owner are set). */
	public static final int TYPE_MESSAGES = 0;
	/** Recipients of the messages in codes, or of the whole folder when codes is null. */
	public static final int TYPE_RECIPIENTS = 1;
	/** The body of one message. */
	public static final int TYPE_BODY = 2;
	/** Messages by code (mode 4 of the callers). */
	public static final int TYPE_BY_CODE = 3;
	/** A search of the user's messages (mode 2 of the callers). */
	public static final int TYPE_SEARCH = 4;

	/** Set when a search read the server; partialFlag when the server gave only part of it. */
	public boolean remoteResults;
	public boolean partialFlag;
	private String searchPattern;
	private boolean searchBodies;
	private boolean localSearch;
	private String folderCodes = "";

	private int queryType;
	private int folderType;
	private int folderCode;
	private int messageCode;
	private String codes;
	private boolean imap;

	/**
	 * mode 0: the messages of the folder of folderType and folderCode owned by userRef; mode 1:
	 * the recipients of the messages whose codes are listed in codes ("3,7"), or of the whole
	 * folder when codes is null.
	 */
	public MessageQuery(int mode, int folderType, int folderCode, int userRef, boolean imap, String codes, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		queryType = mode == 1 ? TYPE_RECIPIENTS : TYPE_MESSAGES;
		this.folderType = folderType;
		this.folderCode = folderCode;
		this.codes = codes;
		this.imap = imap;
	}

	/**
	 * mode 4: the messages of userRef whose codes are listed in codes ("3,7,12").
	 */
	public MessageQuery(int mode, int kind, int userRef, String codes, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		queryType = TYPE_BY_CODE;
		this.codes = codes;
	}

	/**
	 * The body of message messageCode of userRef; mode 1 reads it again, mode 2 also the headers.
	 * Used through loadInto.
	 */
	public MessageQuery(int mode, int messageCode, int userRef, int folderCode, boolean serverMessage, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		queryType = TYPE_BODY;
		this.messageCode = messageCode;
		this.folderCode = folderCode;
	}

	/** Messages exchanged with a contact (the history dialog); read from the server only. */
	public static final int TYPE_HISTORY = 5;
	private int contactUserCode;
	private String contactAddress;
	private boolean includeAll;

	/**
	 * The messages of userRef (of every user with includeAll) exchanged with user contactUserCode,
	 * or with the address contactAddress when it is set (GV_SelectUserMessageHistory_420).
	 */
	public MessageQuery(int userRef, int contactUserCode, String contactAddress, boolean includeAll, AbstractApplication app){
		super(userRef, app, false, TableNames, RemoteProcedureNames);
		queryType = TYPE_HISTORY;
		this.contactUserCode = contactUserCode;
		this.contactAddress = contactAddress;
		this.includeAll = includeAll;
	}

	/**
	 * mode 2: a search of the messages of folders (all when null) for searchText, whose LIKE
	 * pattern is pattern, in the subjects and senders (and bodies with bodies). localOnly reads
	 * the local cache (rows Code, FromUserCode, Subject, MessageBody; the caller matches the
	 * decrypted bodies), otherwise the server (rows Code).
	 */
	public MessageQuery(int mode, app.messenger.ui.FolderNode[] folders, java.util.ArrayList filterList, int scope, int searchFolderCode,
			String searchText, boolean bodies, boolean attachments, boolean remote, String pattern, boolean localOnly, AbstractApplication app){
		super(app.getGlobalPool().getUserIDCode(), app, true, TableNames, RemoteProcedureNames);
		queryType = TYPE_SEARCH;
		searchPattern = pattern == null ? "%" + searchText + "%" : pattern;
		searchBodies = bodies;
		localSearch = localOnly;
		StringBuilder codes = new StringBuilder();
		for(int i = 0; folders != null && i < folders.length; i++){
			if(folders[i] != null){
				codes.append(codes.length() > 0 ? "," : "").append(folders[i].getFolderData().getFolderCode());
			}
		}
		folderCodes = codes.toString();
	}

	/**
	 * Runs a search: the local cache when localOnly (null when the cache is off), else the server.
	 */
	public ResultSetInterface openResultSet(){
		if(localSearch){
			return globalPool.isLocalCachingEnabled() ? queryLocal() : null;
		}
		remoteResults = true;
		partialFlag = false;
		return queryRemote();
	}

	/**
	 * Runs the query; returns the rows, or null on failure. The caller closes them.
	 */
	public ResultSetInterface execute(){
		if(queryType == TYPE_BY_CODE && (codes == null || codes.length() == 0)){
			return null;
		}
		return queryType();
	}

	/**
	 * Reads the body of the message into message. Returns false when it could not be read.
	 */
	public boolean loadInto(MessageData message){
		ResultSetInterface rs = execute();
		if(rs == null){
			return false;
		}
		boolean found = rs.moveNext();
		if(found){
			message.setContent(rs.getString(0), rs.getString(1), null, true);
			message.followUpNote = rs.getString(2);
			message.setFollowUpDate(rs.getDate(3));
		}
		rs.close();
		return found;
	}

	/**
	 * queries the local database
	 */
	public ResultSetInterface queryLocal(){
		try{
			String sql = queries[queryType];
			if(queryType == TYPE_MESSAGES && imap){
				// an IMAP folder's messages carry their UID on the mail server
				sql = sql.replace("ExternalReference,", "(SELECT MAX(ServerUid) FROM User_MessageEmailDetails d WHERE d.UserMessageCode = User_Messages.Code) AS ExternalReference,");
			}
			if(queryType == TYPE_SEARCH && folderCodes.length() > 0){
				sql += " AND (CASE WHEN FromUserCode = UserCode THEN FromMessageFolder ELSE MessageFolder END) IN (" + placeholders(splitCodes(folderCodes).length) + ")";
			}
			if(queryType == TYPE_BY_CODE){
				sql += placeholders(splitCodes(codes).length) + ")";
			}else if(queryType == TYPE_RECIPIENTS && codes != null){
				sql = "SELECT UserMessageCode, RecipientType, ContactCode, RecipientUserCode, Name, TypeFlags, StatusFlags, BitFlags "
					+ "FROM User_Recipients WHERE UserCode = ? AND UserMessageCode IN (" + placeholders(splitCodes(codes).length) + ")";
			}
			PreparedStatement stmt = prepareLocalStatement(sql);
			int index = 1;
			stmt.setInt(index++, userCode);
			if(queryType == TYPE_MESSAGES){
				stmt.setInt(index++, folderCode);
				stmt.setInt(index++, folderCode);
				stmt.setInt(index++, folderType);
			}else if(queryType == TYPE_RECIPIENTS && codes == null){
				stmt.setInt(index++, userCode);
				stmt.setInt(index++, folderCode);
				stmt.setInt(index++, folderCode);
				stmt.setInt(index++, folderType);
			}else if(queryType == TYPE_BODY){
				stmt.setInt(index++, messageCode);
			}else if(queryType == TYPE_SEARCH){
				int[] list = splitCodes(folderCodes);
				for(int i = 0; i < list.length; i++){
					stmt.setInt(index++, list[i]);
				}
			}else{
				int[] list = splitCodes(codes);
				for(int i = 0; i < list.length; i++){
					stmt.setInt(index++, list[i]);
				}
			}
			executeLocalStatement(stmt);
		}catch(Throwable t){
			UVCLogger.log(t, null, true);
			failed = true;
			close();
			return null;
		}
		return this;
	}

	/**
	 * queries the remote database
	 */
	public ResultSetInterface queryRemote(){
		RemoteProcedureInterface remoteProc;
		if(queryType == TYPE_HISTORY){
			remoteProc = globalPool.getRemoteProcedure("GV_SelectUserMessageHistory_420", 4, null);
			remoteProc.setParamValue(0, userCode);
			remoteProc.setParamValue(1, contactUserCode);
			remoteProc.setParamValue(2, contactAddress);
			remoteProc.setParamValue(3, includeAll ? (short) 1 : (short) 0);
		}else if(queryType == TYPE_MESSAGES){
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[0], 4, null);
			remoteProc.setParamValue(0, (short) folderType);
			remoteProc.setParamValue(1, folderCode);
			remoteProc.setParamValue(2, userCode);
			remoteProc.setParamValue(3, (short) (imap ? 1 : 0));
		}else if(queryType == TYPE_RECIPIENTS){
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[1], 4, null);
			remoteProc.setParamValue(0, (short) folderType);
			remoteProc.setParamValue(1, folderCode);
			remoteProc.setParamValue(2, userCode);
			remoteProc.setParamValue(3, codes == null ? "" : codes);
		}else if(queryType == TYPE_BODY){
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[2], 3, null);
			remoteProc.setParamValue(0, (short) 0);
			remoteProc.setParamValue(1, messageCode);
			remoteProc.setParamValue(2, userCode);
		}else if(queryType == TYPE_SEARCH){
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[4], 4, null);
			remoteProc.setParamValue(0, userCode);
			remoteProc.setParamValue(1, searchPattern);
			remoteProc.setParamValue(2, (short) (searchBodies ? 1 : 0));
			remoteProc.setParamValue(3, folderCodes);
		}else{
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[3], 2, null);
			remoteProc.setParamValue(0, userCode);
			remoteProc.setParamValue(1, codes);
		}

		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}

	/**
	 * Sets (value) or clears the flag flag of messages on the server: in the primary flags, or in
	 * the secondary ones (BitFlags2) with secondary. The read flag (128) is stored per folder side
	 * (FolderInfo.getFlagMask). wait is kept for the callers; the change completes before this
	 * returns. Returns false on failure.
	 */
	public static boolean updateFlags(AbstractApplication app, MessageData[] messages, boolean secondary, boolean value, int flag, boolean wait){
		GlobalPoolInterface pool = app.getGlobalPool();
		java.util.LinkedHashMap batches = new java.util.LinkedHashMap();
		for(int i = 0; i < messages.length; i++){
			int mask = FolderInfo.getFlagMask(messages[i], secondary, flag, value);
			String key = messages[i].getFolderUserCode() + ":" + mask;
			StringBuilder list = (StringBuilder) batches.get(key);
			if(list == null){
				batches.put(key, list = new StringBuilder());
			}else{
				list.append(',');
			}
			list.append(messages[i].getDBCode());
		}
		for(java.util.Iterator it = batches.keySet().iterator(); it.hasNext();){
			String key = (String) it.next();
			int user = Integer.parseInt(key.substring(0, key.indexOf(':')));
			int mask = Integer.parseInt(key.substring(key.indexOf(':') + 1));
			RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_UpdateUserMessageFlags_420", 5, null);
			remoteProc.setParamValue(0, user);
			remoteProc.setParamValue(1, batches.get(key).toString());
			remoteProc.setParamValue(2, mask);
			remoteProc.setParamValue(3, (short) (value ? 1 : 0));
			remoteProc.setParamValue(4, (short) (secondary ? 1 : 0));
			int result = remoteProc.executeSql(2);
			remoteProc.close();
			if(result != 0){
				return false;
			}
		}
		if(pool.isLocalCachingEnabled()){
			// the cached rows get the same change, as the server made it
			boolean[] changed = new boolean[messages.length];
			java.util.Date[] dates = new java.util.Date[messages.length];
			java.util.Arrays.fill(changed, true);
			new MessageFlagUpdater(messages, changed, dates, pool, secondary, flag, value).run();
		}
		return true;
	}

	/**
	 * Writes value of field (150 = the categories) of messages. Returns false on failure.
	 */
	public static boolean updateField(GlobalPoolInterface pool, int field, MessageData[] messages, String[] values, boolean wait){
		for(int i = 0; i < messages.length; i++){
			RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_UpdateUserMessageField_420", 4, null);
			remoteProc.setParamValue(0, messages[i].getFolderUserCode());
			remoteProc.setParamValue(1, Integer.toString(messages[i].getDBCode()));
			remoteProc.setParamValue(2, (short) field);
			remoteProc.setParamValue(3, values[Math.min(i, values.length - 1)]);
			int result = remoteProc.executeSql(2);
			remoteProc.close();
			if(result != 0){
				return false;
			}
			markTablesDirty(pool, messages[i].getFolderUserCode());
		}
		return true;
	}

	/**
	 * Brings messages up to date from the server: each is read again by its code and its body
	 * loaded. With no messages nothing is read here (the mail service fetches the rest). Returns
	 * false when a message could not be read.
	 */
	public static boolean sync(int userCode, int key, AbstractApplication app, MessageData[] messages, java.util.Date since,
			boolean bodies, boolean attachments, boolean notify, int limit, Object progress){
		if(messages == null){
			return true;
		}
		boolean ok = true;
		for(int i = 0; i < messages.length; i++){
			ResultSetInterface rs = new MessageQuery(4, 0, messages[i].getFolderUserCode(), Integer.toString(messages[i].getDBCode()), app).execute();
			if(rs == null){
				ok = false;
				continue;
			}
			if(rs.moveNext()){
				MessageData loaded = MessageData.fromDbRow(rs, messages[i].getFolder(), messages[i].getFolderUserCode(), 1, null);
				if(loaded != null){
					messages[i].copyFrom(loaded);
				}
			}
			rs.close();
			if(bodies){
				messages[i].persistMessage(0, false, true);
			}
		}
		return ok;
	}

	/**
	 * Collects into ids the codes of the listed messages of folder whose bodies are not loaded
	 * yet, at most limit, and into pairs each code with its message. Returns false when the
	 * folder has no loaded list.
	 */
	public static boolean fetchHeaders(int userCode, app.messenger.ui.FolderNode folder, AbstractApplication app, Object from, Object to,
			boolean unreadOnly, boolean bodies, boolean attachments, int limit, java.util.ArrayList ids, java.util.HashMap pairs){
		if(folder == null){
			return false;
		}
		java.util.ArrayList rows = folder.getItems();
		if(rows == null){
			return false;
		}
		for(int i = 0; i < rows.size() && ids.size() < limit; i++){
			MessageData message = ((app.messenger.ui.MessageRowStyle) rows.get(i)).message;
			if(message.getDBCode() != 0 && message.isContentMissing(0, false)){
				ids.add(message.getDBCode());
				pairs.put(message.getDBCode(), message);
			}
		}
		return true;
	}

	/**
	 * Loads the bodies of the messages in pairs whose codes are in ids. Returns false when one
	 * could not be loaded.
	 */
	public static boolean fetchBodies(int userCode, GlobalPoolInterface pool, Object progress, boolean notify, Object from, Object to,
			java.util.ArrayList ids, java.util.HashMap pairs){
		boolean ok = true;
		for(int i = 0; i < ids.size(); i++){
			MessageData message = (MessageData) pairs.get(ids.get(i));
			if(message != null){
				message.persistMessage(0, false, false);
				ok &= !message.isContentMissing(0, false);
			}
		}
		return ok;
	}

	/**
	 * Stores message (insert: a new one, which gets its code) through GV_UserMessages_420 with
	 * subject and body as they are to be stored and flags. notify marks the cached tables dirty.
	 * Returns false on failure.
	 */
	public static boolean submit(GlobalPoolInterface pool, MessageData message, String subject, String body, int flags,
			boolean insert, boolean notify, boolean wait){
		GroupFolderData folder = message.getFolder();
		RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_UserMessages_420", 17, null);
		remoteProc.setParamValue(0, (short) (insert ? 0 : 1));
		remoteProc.setParamValue(1, message.getDBCode());
		remoteProc.setParamValue(2, folder != null ? folder.getUserCode() : pool.getUserIDCode());
		remoteProc.setParamValue(3, message.getSrcUserIDCode());
		remoteProc.setParamValue(4, message.getDestUserIDCode());
		remoteProc.setParamValue(5, (short) (folder != null ? folder.getType() : 2));
		remoteProc.setParamValue(6, folder != null ? folder.getFolderCode() : 0);
		remoteProc.setParamValue(7, subject == null ? "" : subject);
		remoteProc.setParamValue(8, body == null ? "" : body);
		remoteProc.setParamValue(9, flags);
		remoteProc.setParamValue(10, message.statusFlags);
		remoteProc.setParamValue(11, (short) message.getPriority());
		remoteProc.setParamValue(12, MessageRecipientData.getRecipientStr(message.getFrom(), true));
		remoteProc.setParamValue(13, recipientList(message.getRecipients()));
		remoteProc.setParamValue(14, message.accountId);
		remoteProc.setParamValue(15, message.getMessageHeaders());
		remoteProc.setParamValue(16, message.getSentDate(), true);
		boolean saved;
		if(insert){
			int code = remoteProc.executeSqlWithPKey();
			saved = code != 0;
			if(saved){
				message.DBCode = code;
			}
		}else{
			saved = remoteProc.executeSql(2) == 0;
		}
		remoteProc.close();
		if(notify){
			markTablesDirty(pool, folder != null ? folder.getUserCode() : pool.getUserIDCode());
		}
		return saved;
	}

	/** The recipients as "type:code:address" entries separated by ';'. */
	private static String recipientList(MessageRecipientData[] recipients){
		StringBuilder list = new StringBuilder();
		for(int i = 0; recipients != null && i < recipients.length; i++){
			if(list.length() > 0){
				list.append(';');
			}
			String address = recipients[i].getEmailAddress();
			list.append(recipients[i].getRecipientType()).append(':').append(recipients[i].getUserCode()).append(':')
				.append(address != null && address.length() > 0 ? address : recipients[i].toString(true));
		}
		return list.toString();
	}

	/** The codes of messages, comma separated; null entries are left out. */
	private static String codesOf(MessageData[] messages){
		StringBuilder codes = new StringBuilder();
		for(int i = 0; i < messages.length; i++){
			if(messages[i] != null){
				codes.append(codes.length() > 0 ? "," : "").append(messages[i].getDBCode());
			}
		}
		return codes.toString();
	}

	/**
	 * Moves (or copies) messages of userCode into folderCode of kind folderType through
	 * GV_MoveUserMessages_420. Returns false on failure.
	 */
	private static boolean move(GlobalPoolInterface pool, int userCode, MessageData[] messages, int folderType, int folderCode, boolean copy){
		// the entries that a move onto a mail server took over are null
		String codes = codesOf(messages);
		if(codes.length() == 0){
			return true;
		}
		RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_MoveUserMessages_420", 5, null);
		remoteProc.setParamValue(0, userCode);
		remoteProc.setParamValue(1, codes);
		remoteProc.setParamValue(2, (short) folderType);
		remoteProc.setParamValue(3, folderCode);
		remoteProc.setParamValue(4, (short) (copy ? 1 : 0));
		boolean moved = remoteProc.executeSql(2) == 0;
		remoteProc.close();
		markTablesDirty(pool, userCode);
		return moved;
	}

	/** Moves (or copies) messages into target. */
	public static boolean moveMessages(GlobalPoolInterface pool, MessageData[] messages, GroupFolderData target, boolean copy){
		return move(pool, target.getUserCode(), messages, target.getType(), target.getFolderCode(), copy);
	}

	/** Puts messages of userCode back into their user folder folderCode (out of the trash). */
	public static boolean updateFolderCodes(GlobalPoolInterface pool, int mode, MessageData[] messages, int userCode, int folderCode){
		return move(pool, userCode, messages, 0, folderCode, false);
	}

	/**
	 * Deletes messages through GV_DeleteUserMessages_420: mode 1 deletes the user's copies for
	 * good, 0 moves them into the trash. Returns false on failure.
	 */
	public static boolean deleteMessages(GlobalPoolInterface pool, int mode, MessageData[] messages, boolean notify){
		java.util.HashMap byUser = new java.util.HashMap();
		for(int i = 0; i < messages.length; i++){
			java.util.ArrayList list = (java.util.ArrayList) byUser.get(messages[i].getFolderUserCode());
			if(list == null){
				byUser.put(messages[i].getFolderUserCode(), list = new java.util.ArrayList());
			}
			list.add(messages[i]);
		}
		boolean deleted = true;
		for(java.util.Iterator it = byUser.keySet().iterator(); it.hasNext();){
			Integer user = (Integer) it.next();
			java.util.ArrayList list = (java.util.ArrayList) byUser.get(user);
			RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_DeleteUserMessages_420", 3, null);
			remoteProc.setParamValue(0, user.intValue());
			remoteProc.setParamValue(1, codesOf((MessageData[]) list.toArray(new MessageData[list.size()])));
			remoteProc.setParamValue(2, (short) mode);
			deleted &= remoteProc.executeSql(2) == 0;
			remoteProc.close();
			markTablesDirty(pool, user.intValue());
		}
		return deleted;
	}

	/**
	 * Marks messages as removed here (mode 0), for a full read again: the user's copies go, and the
	 * next receive of their mail server folder reads them anew.
	 */
	public static void markMessages(GlobalPoolInterface pool, int mode, MessageData[] messages, boolean notify){
		deleteMessages(pool, 1, messages, notify);
	}

	public static void markMessage(GlobalPoolInterface pool, MessageData message, boolean notify){
		markMessages(pool, 0, new MessageData[]{message}, notify);
	}

	/**
	 * marks the message tables of the user as dirty
	 */
	public static void markTablesDirty(GlobalPoolInterface globalData, int userRef){
		if(globalData.isLocalCachingEnabled()){
			globalData.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}

	public static void invalidateMessages(GlobalPoolInterface globalData, int userRef){
		markTablesDirty(globalData, userRef);
	}

	private static int[] splitCodes(String codes){
		String[] parts = codes.split(",");
		int count = 0;
		int[] list = new int[parts.length];
		for(int i = 0; i < parts.length; i++){
			String part = parts[i].trim();
			if(part.length() > 0){
				list[count++] = Integer.parseInt(part);
			}
		}
		int[] result = new int[count];
		System.arraycopy(list, 0, result, 0, count);
		return result;
	}

	private static String placeholders(int count){
		StringBuilder s = new StringBuilder();
		for(int i = 0; i < count; i++){
			s.append(i == 0 ? "?" : ",?");
		}
		return s.length() == 0 ? "NULL" : s.toString();
	}

	@Override
	public String toString(){
		return queryType == TYPE_HISTORY ? "GV_SelectUserMessageHistory_420" : RemoteProcedureNames[queryType];
	}
}
