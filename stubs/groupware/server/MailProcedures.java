/*
 * STAND-IN: the groupware server's GV_ procedures of mail messages, mail folders and message
 * filters, as H2 Java functions (see groupware.sql). A message has one row in User_Messages per
 * owning user; its folder there is FromMessageFolder for the sender's copy, else MessageFolder.
 */
package groupware.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

public class MailProcedures {

	/** A message row, in the order that MessageData.fromDbRow reads it. */
	private static final String MESSAGE_COLUMNS = "Code, FromUserCode, ToUserCode, Command, SentDate, Subject, SenderNames, BitFlags, StatusFlags, "
			+ "MessageFolder, Priority, LinkedCode, SourceReference, CategoryLinks, Extra, ThreadCode, CommandArgument, BitFlags2, ReceivedDate, "
			+ "ItemCount, ExpiryDate, FollowUpFlags, ReferenceText, RecipientFlags, ExternalReference, LastModifiedDate, DestName, AccountCode, UserCode";

	/** The UID of message m on its IMAP server, as received or last moved there. */
	private static final String UID_COLUMN = "(SELECT MAX(ServerUid) FROM User_MessageEmailDetails d WHERE d.UserMessageCode = m.Code) AS ExternalReference";

	/** The messages m of user ? in folder ? (a built-in folder of type ? when the folder is 0). */
	private static final String IN_FOLDER = "m.UserCode = ? AND CASE WHEN m.FromUserCode = m.UserCode THEN m.FromMessageFolder ELSE m.MessageFolder END = ? "
			+ "AND (? <> 0 OR m.FolderType = ?)";

	/** Every column of a message row but its code, for a copy. */
	private static final String COPY_COLUMNS = "UserCode, FromUserCode, ToUserCode, MessageFolder, FromMessageFolder, BitFlags, BitFlags2, LastModifiedDate, "
			+ "localLastModifiedDate, Command, SentDate, Subject, SenderNames, StatusFlags, FolderType, Priority, LinkedCode, SourceReference, CategoryLinks, "
			+ "Extra, ThreadCode, CommandArgument, ReceivedDate, ItemCount, ExpiryDate, FollowUpFlags, ReferenceText, RecipientFlags, ExternalReference, "
			+ "DestName, MessageBody, MessageHeaders, FollowUpNote, AccountCode";

	/** Puts the messages of user ? of the list ? into folder ? of type ?. */
	private static final String SET_FOLDER = "UPDATE User_Messages SET FolderType = ?, MessageFolder = CASE WHEN FromUserCode = UserCode THEN MessageFolder ELSE ? END, "
			+ "FromMessageFolder = CASE WHEN FromUserCode = UserCode THEN ? ELSE FromMessageFolder END, LastModifiedDate = ? WHERE UserCode = ? AND Code = ANY(?)";

	/** The field code of CategoryLinks for GV_UpdateUserMessageField_420. */
	private static final int FIELD_CATEGORY_LINKS = 150;

	/** The TableRef of messages, the trash folder's type. */
	private static final int MESSAGE_TABLE_REF = 100, TRASH_FOLDER_TYPE = 5;

	/**
	 * The messages of a folder of userCode, oldest first; those of an IMAP folder (imap 1) with
	 * their UID on the mail server as ExternalReference.
	 */
	public static ResultSet selectUserMessages(Connection conn, short folderType, int folderCode, int userCode, short imap) throws SQLException{
		String columns = imap == 0 ? MESSAGE_COLUMNS : MESSAGE_COLUMNS.replace("ExternalReference", UID_COLUMN);
		PreparedStatement stmt = conn.prepareStatement("SELECT " + columns + " FROM User_Messages m WHERE " + IN_FOLDER + " ORDER BY SentDate, Code");
		bindInFolder(stmt, 1, folderType, folderCode, userCode);
		return stmt.executeQuery();
	}

	/** The messages of userCode of the list codes ("3,7,12"). */
	public static ResultSet selectUserMessagesByCode(Connection conn, int userCode, String codes) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT " + MESSAGE_COLUMNS + " FROM User_Messages WHERE UserCode = ? AND Code = ANY(?) ORDER BY SentDate, Code");
		stmt.setInt(1, userCode);
		stmt.setObject(2, Procedures.codes(codes));
		return stmt.executeQuery();
	}

	/**
	 * The messages of userCode (of every user with includeAll) exchanged with a contact, oldest
	 * first, out of the trash. Without contactAddress, those with user contactUserCode in the
	 * columns of a history row: Code, Command, FromUserCode, SentDate, Subject, SenderNames,
	 * MessageBody, ToUserCode, StatusFlags, BitFlags, BitFlags2, reader code (0), RecipientFlags.
	 * With it, those whose sender or a recipient names that address, as message rows.
	 */
	public static ResultSet selectUserMessageHistory(Connection conn, int userCode, int contactUserCode, String contactAddress, short includeAll)
			throws SQLException{
		PreparedStatement stmt;
		if(contactAddress == null || contactAddress.length() == 0){
			stmt = conn.prepareStatement("SELECT Code, Command, FromUserCode, SentDate, Subject, SenderNames, MessageBody, ToUserCode, StatusFlags, BitFlags, "
					+ "BitFlags2, 0, RecipientFlags FROM User_Messages m WHERE m.UserCode = ? AND m.FolderType <> ? AND (m.FromUserCode = ? "
					+ "OR m.FromUserCode = m.UserCode AND (m.ToUserCode = ? OR m.Code IN (SELECT UserMessageCode FROM User_Recipients WHERE RecipientUserCode = ?))) "
					+ "ORDER BY SentDate, Code");
			stmt.setInt(1, userCode);
			stmt.setInt(2, TRASH_FOLDER_TYPE);
			stmt.setInt(3, contactUserCode);
			stmt.setInt(4, contactUserCode);
			stmt.setInt(5, contactUserCode);
		}else{
			String pattern = "%" + contactAddress.toLowerCase() + "%";
			stmt = conn.prepareStatement("SELECT " + MESSAGE_COLUMNS + " FROM User_Messages m WHERE (? = 1 OR m.UserCode = ?) AND m.FolderType <> ? "
					+ "AND (LOWER(m.SenderNames) LIKE ? OR m.Code IN (SELECT UserMessageCode FROM User_Recipients WHERE LOWER(Name) LIKE ?)) ORDER BY SentDate, Code");
			stmt.setShort(1, includeAll);
			stmt.setInt(2, userCode);
			stmt.setInt(3, TRASH_FOLDER_TYPE);
			stmt.setString(4, pattern);
			stmt.setString(5, pattern);
		}
		return stmt.executeQuery();
	}

	/** The recipients of the messages of userCode of the list codes, or with codes "" of a folder. */
	public static ResultSet selectUserMessageRecipients(Connection conn, short folderType, int folderCode, int userCode, String codes) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT UserMessageCode, RecipientType, ContactCode, RecipientUserCode, Name, TypeFlags, StatusFlags, BitFlags "
				+ "FROM User_Recipients WHERE UserMessageCode IN (SELECT m.Code FROM User_Messages m WHERE ? <> '' AND m.UserCode = ? AND m.Code = ANY(?) "
				+ "OR ? = '' AND " + IN_FOLDER + ") ORDER BY UserMessageCode, Code");
		String list = codes == null ? "" : codes.trim();
		stmt.setString(1, list);
		stmt.setInt(2, userCode);
		stmt.setObject(3, Procedures.codes(list));
		stmt.setString(4, list);
		bindInFolder(stmt, 5, folderType, folderCode, userCode);
		return stmt.executeQuery();
	}

	/**
	 * Stores a message of userCode in folder folderCode of type folderType: action 0 inserts it
	 * (dated sentDate) and returns its code, 1 updates message code. recipients ("type:userCode:address"
	 * entries separated by ';') replaces its rows of User_Recipients; accountCode is the mail account
	 * it goes out or came in by (0 for none); headers are the mail's header lines as received.
	 */
	public static int userMessages(Connection conn, short action, int code, int userCode, int fromUserCode, int toUserCode, short folderType,
			int folderCode, String subject, String body, int bitFlags, int statusFlags, short priority, String senderNames, String recipients,
			int accountCode, String headers, Timestamp sentDate)
			throws SQLException{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt;
		if(action == 0){
			stmt = conn.prepareStatement("INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, FolderType, MessageFolder, FromMessageFolder, Subject, "
					+ "MessageBody, BitFlags, StatusFlags, Priority, SenderNames, LastModifiedDate, AccountCode, SentDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			stmt.setTimestamp(15, sentDate != null ? sentDate : now);
		}else{
			stmt = conn.prepareStatement("UPDATE User_Messages SET UserCode = ?, FromUserCode = ?, ToUserCode = ?, FolderType = ?, MessageFolder = ?, "
					+ "FromMessageFolder = ?, Subject = ?, MessageBody = ?, BitFlags = ?, StatusFlags = ?, Priority = ?, SenderNames = ?, LastModifiedDate = ?, "
					+ "AccountCode = ? WHERE Code = ?");
			stmt.setInt(15, code);
		}
		stmt.setInt(1, userCode);
		stmt.setInt(2, fromUserCode);
		stmt.setInt(3, toUserCode);
		stmt.setShort(4, folderType);
		stmt.setInt(5, fromUserCode == userCode ? 0 : folderCode);
		stmt.setInt(6, fromUserCode == userCode ? folderCode : 0);
		stmt.setString(7, subject);
		stmt.setString(8, body);
		stmt.setShort(9, (short) bitFlags);
		stmt.setShort(10, (short) statusFlags);
		stmt.setShort(11, priority);
		stmt.setString(12, senderNames);
		stmt.setTimestamp(13, now);
		stmt.setInt(14, accountCode);
		stmt.executeUpdate();
		if(action == 0){
			code = Procedures.generatedKey(stmt);
		}
		stmt = conn.prepareStatement("UPDATE User_Messages SET MessageHeaders = ? WHERE Code = ?");
		stmt.setString(1, headers);
		stmt.setInt(2, code);
		stmt.executeUpdate();
		stmt = conn.prepareStatement("DELETE FROM User_Recipients WHERE UserMessageCode = ?");
		stmt.setInt(1, code);
		stmt.executeUpdate();
		stmt = conn.prepareStatement("INSERT INTO User_Recipients (UserCode, UserMessageCode, RecipientType, RecipientUserCode, Name) VALUES (?, ?, ?, ?, ?)");
		String[] entries = recipients == null ? new String[0] : recipients.split(";");
		for(int i = 0; i < entries.length; i++){
			String[] parts = entries[i].split(":", 3);
			if(parts.length == 3){
				stmt.setInt(1, userCode);
				stmt.setInt(2, code);
				stmt.setShort(3, Short.parseShort(parts[0].trim()));
				stmt.setInt(4, Integer.parseInt(parts[1].trim()));
				stmt.setString(5, parts[2]);
				stmt.executeUpdate();
			}
		}
		return code;
	}

	/**
	 * Moves the messages of userCode of the list codes into folder folderCode of type
	 * folderType; with copy 1 copies them there (with their recipients).
	 */
	public static int moveUserMessages(Connection conn, int userCode, String codes, short folderType, int folderCode, short copy) throws SQLException{
		Integer[] list = Procedures.codes(codes);
		if(copy != 0){
			PreparedStatement insert = conn.prepareStatement("INSERT INTO User_Messages (" + COPY_COLUMNS + ") SELECT " + COPY_COLUMNS
					+ " FROM User_Messages WHERE Code = ? AND UserCode = ?", Statement.RETURN_GENERATED_KEYS);
			PreparedStatement recipients = conn.prepareStatement("INSERT INTO User_Recipients (UserCode, UserMessageCode, RecipientType, ContactCode, "
					+ "RecipientUserCode, Name, TypeFlags, StatusFlags, BitFlags) SELECT UserCode, ?, RecipientType, ContactCode, RecipientUserCode, Name, "
					+ "TypeFlags, StatusFlags, BitFlags FROM User_Recipients WHERE UserMessageCode = ? ORDER BY Code");
			for(int i = 0; i < list.length; i++){
				insert.setInt(1, list[i].intValue());
				insert.setInt(2, userCode);
				if(insert.executeUpdate() == 0){
					continue;
				}
				int copyCode = Procedures.generatedKey(insert);
				recipients.setInt(1, copyCode);
				recipients.setInt(2, list[i].intValue());
				recipients.executeUpdate();
				list[i] = Integer.valueOf(copyCode);
			}
		}
		setFolder(conn, userCode, list, folderType, folderCode);
		return 0;
	}

	/**
	 * Delivers message code of fromUserCode, as the server does with a message that its sender
	 * sends on: each user among its recipients gets a copy, unread in the Inbox, with the
	 * recipients. Returns each such user's code and the code of the copy, in pairs.
	 */
	static int[] deliverUserMessage(Connection conn, int code, int fromUserCode) throws SQLException{
		PreparedStatement find = conn.prepareStatement("SELECT DISTINCT r.RecipientUserCode FROM User_Recipients r, User_Messages m "
				+ "WHERE m.Code = ? AND m.UserCode = ? AND r.UserMessageCode = m.Code AND r.RecipientUserCode <> 0");
		PreparedStatement copy = conn.prepareStatement("INSERT INTO User_Messages (" + COPY_COLUMNS + ") SELECT " + COPY_COLUMNS
				+ " FROM User_Messages WHERE Code = ?", Statement.RETURN_GENERATED_KEYS);
		PreparedStatement inbox = conn.prepareStatement("UPDATE User_Messages SET UserCode = ?, FolderType = 0, MessageFolder = 0, LastModifiedDate = ? WHERE Code = ?");
		PreparedStatement recipients = conn.prepareStatement("INSERT INTO User_Recipients (UserCode, UserMessageCode, RecipientType, ContactCode, "
				+ "RecipientUserCode, Name, TypeFlags, StatusFlags, BitFlags) SELECT ?, ?, RecipientType, ContactCode, RecipientUserCode, Name, "
				+ "TypeFlags, StatusFlags, BitFlags FROM User_Recipients WHERE UserMessageCode = ? ORDER BY Code");
		find.setInt(1, code);
		find.setInt(2, fromUserCode);
		ResultSet rs = find.executeQuery();
		ArrayList users = new ArrayList();
		while(rs.next()){
			users.add(Integer.valueOf(rs.getInt(1)));
		}
		int[] pairs = new int[users.size() * 2];
		for(int i = 0; i < users.size(); i++){
			copy.setInt(1, code);
			copy.executeUpdate();
			pairs[2 * i] = ((Integer) users.get(i)).intValue();
			pairs[2 * i + 1] = Procedures.generatedKey(copy);
			inbox.setInt(1, pairs[2 * i]);
			inbox.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			inbox.setInt(3, pairs[2 * i + 1]);
			inbox.executeUpdate();
			recipients.setInt(1, pairs[2 * i]);
			recipients.setInt(2, pairs[2 * i + 1]);
			recipients.setInt(3, code);
			recipients.executeUpdate();
		}
		return pairs;
	}

	/** Deletes the messages of userCode of the list codes: mode 1 for good, 0 into the trash. */
	public static int deleteUserMessages(Connection conn, int userCode, String codes, short mode) throws SQLException{
		Integer[] list = Procedures.codes(codes);
		if(mode != 1){
			setFolder(conn, userCode, list, (short) TRASH_FOLDER_TYPE, 0);
			return 0;
		}
		PreparedStatement stmt = conn.prepareStatement("DELETE FROM User_Recipients WHERE UserMessageCode IN (SELECT Code FROM User_Messages WHERE UserCode = ? AND Code = ANY(?))");
		stmt.setInt(1, userCode);
		stmt.setObject(2, list);
		stmt.executeUpdate();
		stmt = conn.prepareStatement("DELETE FROM User_Messages WHERE UserCode = ? AND Code = ANY(?)");
		stmt.setInt(1, userCode);
		stmt.setObject(2, list);
		stmt.executeUpdate();
		return 0;
	}

	/**
	 * The caller's message files of kind: criteria 3 those of the messages of the list codes,
	 * else those stored since since (milliseconds as text; "" for all).
	 */
	public static ResultSet selectUserMessageFileAttachments(Connection conn, short criteria, int kind, String codes, String since) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, Kind, UserMessageCode, Description, FileName, FileSize, Hash, Flags, ContentType, ContentId, "
				+ "LocalPath, UserCode, VersionStamp, StorageCode FROM UserMessageFileAttachments WHERE UserCode = ? AND Kind = ? "
				+ "AND (? = 3 AND UserMessageCode = ANY(?) OR ? <> 3 AND (CAST(? AS TIMESTAMP) IS NULL OR LastModifiedDate >= ?)) ORDER BY Code");
		Timestamp sinceDate = since == null || since.length() == 0 ? null : new Timestamp(Long.parseLong(since));
		stmt.setInt(1, Procedures.callerCode(conn));
		stmt.setInt(2, kind);
		stmt.setShort(3, criteria);
		stmt.setObject(4, Procedures.codes(codes));
		stmt.setShort(5, criteria);
		stmt.setTimestamp(6, sinceDate);
		stmt.setTimestamp(7, sinceDate);
		return stmt.executeQuery();
	}

	/**
	 * Stores a message file of userCode: action 0 inserts it and returns its code, 1 updates file
	 * code. machineCode, the machine that holds the file at localPath, is not kept.
	 */
	public static int userMessageFileAttachments(Connection conn, short action, int code, int userCode, int messageCode, short kind, String description,
			String fileName, int fileSize, String hash, int flags, String contentType, String contentId, String localPath, String versionStamp,
			int machineCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(action == 0
				? "INSERT INTO UserMessageFileAttachments (UserCode, UserMessageCode, Kind, Description, FileName, FileSize, Hash, Flags, ContentType, "
						+ "ContentId, LocalPath, VersionStamp, LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				: "UPDATE UserMessageFileAttachments SET UserCode = ?, UserMessageCode = ?, Kind = ?, Description = ?, FileName = ?, FileSize = ?, "
						+ "Hash = ?, Flags = ?, ContentType = ?, ContentId = ?, LocalPath = ?, VersionStamp = ?, LastModifiedDate = ? WHERE Code = ?",
				Statement.RETURN_GENERATED_KEYS);
		Object[] values = {userCode, messageCode, kind, description, fileName, fileSize, hash, flags, contentType, contentId, localPath, versionStamp,
				new Timestamp(System.currentTimeMillis()), code};
		for(int i = 0; i < (action == 0 ? values.length - 1 : values.length); i++){
			stmt.setObject(i + 1, values[i]);
		}
		stmt.executeUpdate();
		return action == 0 ? Procedures.generatedKey(stmt) : code;
	}

	/** The body, headers, follow-up note and follow-up date of message messageCode of userCode. */
	public static ResultSet selectUserMessageBody(Connection conn, short mode, int messageCode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT MessageBody, MessageHeaders, FollowUpNote, FollowUpDate FROM User_Messages WHERE Code = ? AND UserCode = ?");
		stmt.setInt(1, messageCode);
		stmt.setInt(2, userCode);
		return stmt.executeQuery();
	}

	/**
	 * Sets (set not 0) or clears the bits mask in BitFlags of the messages of userCode of the list
	 * codes; with secondary 1 in BitFlags2, where a change of the junk bit (8192) also sets 0x4000.
	 * A message that userCode neither sent nor received (ToUserCode) keeps the primary flags of
	 * userCode as a recipient, in RecipientFlags, where MessageData.fromDbRow reads them.
	 */
	public static int updateUserMessageFlags(Connection conn, int userCode, String codes, int mask, short set, short secondary) throws SQLException{
		int marked = secondary != 0 && (mask & 8192) != 0 ? 0x4000 : 0;
		String[] columns = secondary != 0 ? new String[]{"BitFlags2"} : new String[]{"BitFlags", "RecipientFlags"};
		for(int i = 0; i < columns.length; i++){
			String column = columns[i];
			String side = secondary != 0 ? "" : (i == 0 ? " AND " : " AND NOT ") + "(FromUserCode = UserCode OR ToUserCode = UserCode)";
			PreparedStatement stmt = conn.prepareStatement("UPDATE User_Messages SET " + column + " = CAST(BITOR(CASE WHEN ? <> 0 THEN BITOR(CAST(" + column + " AS INT), CAST(? AS INT)) "
					+ "ELSE BITAND(CAST(" + column + " AS INT), BITNOT(CAST(? AS INT))) END, CAST(? AS INT)) AS SMALLINT), LastModifiedDate = ? WHERE UserCode = ? AND Code = ANY(?)" + side);
			stmt.setShort(1, set);
			stmt.setInt(2, mask);
			stmt.setInt(3, mask);
			stmt.setInt(4, marked);
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(6, userCode);
			stmt.setObject(7, Procedures.codes(codes));
			stmt.executeUpdate();
		}
		return 0;
	}

	/**
	 * The codes of the messages of userCode whose subject or senders (and body, with bodies 1)
	 * match the LIKE pattern (case ignored), in the folders of the list folderCodes ("" = all).
	 */
	public static ResultSet searchUserMessages(Connection conn, int userCode, String pattern, short bodies, String folderCodes) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code FROM User_Messages WHERE UserCode = ? AND (LOWER(Subject) LIKE LOWER(?) "
				+ "OR LOWER(SenderNames) LIKE LOWER(?) OR ? <> 0 AND LOWER(CAST(MessageBody AS VARCHAR)) LIKE LOWER(?)) AND (CAST(? AS VARCHAR) = '' "
				+ "OR CASE WHEN FromUserCode = UserCode THEN FromMessageFolder ELSE MessageFolder END = ANY(?)) ORDER BY Code");
		stmt.setInt(1, userCode);
		stmt.setString(2, pattern);
		stmt.setString(3, pattern);
		stmt.setShort(4, bodies);
		stmt.setString(5, pattern);
		stmt.setString(6, folderCodes == null ? "" : folderCodes);
		stmt.setObject(7, Procedures.codes(folderCodes == null ? "" : folderCodes));
		return stmt.executeQuery();
	}

	/** Sets field (150: CategoryLinks) of the messages of userCode of the list codes to value. */
	public static int updateUserMessageField(Connection conn, int userCode, String codes, short field, String value) throws SQLException{
		if(field != FIELD_CATEGORY_LINKS){
			return 0;
		}
		PreparedStatement stmt = conn.prepareStatement("UPDATE User_Messages SET CategoryLinks = ?, LastModifiedDate = ? WHERE UserCode = ? AND Code = ANY(?)");
		stmt.setString(1, value);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(3, userCode);
		stmt.setObject(4, Procedures.codes(codes));
		stmt.executeUpdate();
		return 0;
	}

	/** The mail folders of userCode (rows of Groups with TableRef 0). */
	public static ResultSet selectUserGroupFolders(Connection conn, short mode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, UserCode, Name, ParentCode, BitFlags, IndexOffset, Description, URL FROM Groups "
				+ "WHERE UserCode = ? AND TableRef = 0 ORDER BY ParentCode, IndexOffset, Code");
		stmt.setInt(1, userCode);
		return stmt.executeQuery();
	}

	/**
	 * action 0 inserts a mail folder and returns its code, 1 updates folder code, 2 deletes it
	 * with its messages. userCode 0 is the caller.
	 */
	public static int userGroupFolders(Connection conn, short action, int code, int userCode, String name, int parentCode, int bitFlags, int indexOffset,
			String description, String url) throws SQLException{
		if(userCode == 0){
			userCode = Procedures.callerCode(conn);
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt;
		if(action == 2){
			stmt = conn.prepareStatement("DELETE FROM User_Messages WHERE UserCode = ? AND CASE WHEN FromUserCode = UserCode THEN FromMessageFolder ELSE MessageFolder END = ?");
			stmt.setInt(1, userCode);
			stmt.setInt(2, code);
			stmt.executeUpdate();
			stmt = conn.prepareStatement("DELETE FROM Groups WHERE Code = ? AND UserCode = ?");
			stmt.setInt(1, code);
			stmt.setInt(2, userCode);
			stmt.executeUpdate();
			return code;
		}
		if(action == 0){
			stmt = conn.prepareStatement("INSERT INTO Groups (UserCode, Name, ParentCode, BitFlags, IndexOffset, Description, URL, LastModifiedDate, TableRef) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)", Statement.RETURN_GENERATED_KEYS);
		}else{
			stmt = conn.prepareStatement("UPDATE Groups SET UserCode = ?, Name = ?, ParentCode = ?, BitFlags = ?, IndexOffset = ?, Description = ?, URL = ?, "
					+ "LastModifiedDate = ? WHERE Code = ?");
			stmt.setInt(9, code);
		}
		stmt.setInt(1, userCode);
		stmt.setString(2, name);
		stmt.setInt(3, parentCode);
		stmt.setInt(4, bitFlags);
		stmt.setInt(5, indexOffset);
		stmt.setString(6, description);
		stmt.setString(7, url);
		stmt.setTimestamp(8, now);
		stmt.executeUpdate();
		return action == 0 ? Procedures.generatedKey(stmt) : code;
	}

	/**
	 * Stores the new server UID of message messageCode of folderUserCode in account
	 * accountCode, adding its e-mail details row when it has none.
	 */
	public static int updateUserMessageUid(Connection conn, short mode, int messageCode, int folderUserCode, long uid, int accountCode) throws SQLException{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt = conn.prepareStatement("UPDATE User_MessageEmailDetails SET ServerUid = ?, EmailAccountCode = ?, LastModifiedDate = ? "
				+ "WHERE UserMessageCode = ? AND UserCode = ?");
		stmt.setString(1, Long.toString(uid));
		stmt.setInt(2, accountCode);
		stmt.setTimestamp(3, now);
		stmt.setInt(4, messageCode);
		stmt.setInt(5, folderUserCode);
		if(stmt.executeUpdate() == 0){
			stmt = conn.prepareStatement("INSERT INTO User_MessageEmailDetails (ServerUid, EmailAccountCode, LastModifiedDate, UserMessageCode, UserCode) "
					+ "VALUES (?, ?, ?, ?, ?)");
			stmt.setString(1, Long.toString(uid));
			stmt.setInt(2, accountCode);
			stmt.setTimestamp(3, now);
			stmt.setInt(4, messageCode);
			stmt.setInt(5, folderUserCode);
			stmt.executeUpdate();
		}
		return 0;
	}

	/** The caller's mails received from folder folderCode of account accountCode: UID, date, message code, flags. */
	public static ResultSet selectUserMessageEmailDetails(Connection conn, int accountCode, int folderCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT ServerUid, ReceivedDate, UserMessageCode, Flags FROM User_MessageEmailDetails "
				+ "WHERE UserCode = ? AND EmailAccountCode = ? AND FolderCode = ? ORDER BY Code");
		stmt.setInt(1, Procedures.callerCode(conn));
		stmt.setInt(2, accountCode);
		stmt.setInt(3, folderCode);
		return stmt.executeQuery();
	}

	/**
	 * mode 0 notes that the caller received the mail uid from folder folderCode of account
	 * accountCode (stored as message messageCode with flags); mode 2 forgets it (from any folder
	 * when folderCode is 0).
	 */
	public static int userMessageEmailDetails(Connection conn, short mode, int accountCode, int folderCode, String uid, int messageCode, int flags)
			throws SQLException{
		int userCode = Procedures.callerCode(conn);
		PreparedStatement stmt = conn.prepareStatement("DELETE FROM User_MessageEmailDetails WHERE UserCode = ? AND EmailAccountCode = ? AND ServerUid = ? "
				+ "AND (? = 0 OR FolderCode = ?)");
		stmt.setInt(1, userCode);
		stmt.setInt(2, accountCode);
		stmt.setString(3, uid);
		stmt.setInt(4, folderCode);
		stmt.setInt(5, folderCode);
		stmt.executeUpdate();
		if(mode == 2){
			return 0;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt = conn.prepareStatement("INSERT INTO User_MessageEmailDetails (UserCode, EmailAccountCode, FolderCode, ServerUid, UserMessageCode, Flags, "
				+ "ReceivedDate, LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		stmt.setInt(1, userCode);
		stmt.setInt(2, accountCode);
		stmt.setInt(3, folderCode);
		stmt.setString(4, uid);
		stmt.setInt(5, messageCode);
		stmt.setInt(6, flags);
		stmt.setTimestamp(7, now);
		stmt.setTimestamp(8, now);
		stmt.executeUpdate();
		return 0;
	}

	/**
	 * Stores a filter rule: action 0 inserts it and returns its code, 1 updates rule code, 2
	 * deletes it with its conditions and actions. The parameters after action are the columns
	 * of User_Filters in order; userCode 0 is the caller.
	 */
	public static int filters(Connection conn, short action, int code, int userCode, String name, short filterType, short enabled, int flags,
			int index, String linkedFolders, int reserved) throws SQLException{
		if(userCode == 0){
			userCode = Procedures.callerCode(conn);
		}
		PreparedStatement stmt;
		if(action == 2){
			String[] tables = {"User_MessageFilterActions", "User_MessageFilters"};
			for(int i = 0; i < tables.length; i++){
				stmt = conn.prepareStatement("DELETE FROM " + tables[i] + " WHERE FilterCode = ? AND UserCode = ?");
				stmt.setInt(1, code);
				stmt.setInt(2, userCode);
				stmt.executeUpdate();
			}
			stmt = conn.prepareStatement("DELETE FROM User_Filters WHERE Code = ? AND UserCode = ?");
			stmt.setInt(1, code);
			stmt.setInt(2, userCode);
			stmt.executeUpdate();
			return code;
		}
		if(action == 0){
			stmt = conn.prepareStatement("INSERT INTO User_Filters (UserCode, Name, FilterType, Enabled, Flags, IndexOffset, LinkedFolders, Reserved, LastModifiedDate) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
		}else{
			stmt = conn.prepareStatement("UPDATE User_Filters SET UserCode = ?, Name = ?, FilterType = ?, Enabled = ?, Flags = ?, IndexOffset = ?, "
					+ "LinkedFolders = ?, Reserved = ?, LastModifiedDate = ? WHERE Code = ?");
			stmt.setInt(10, code);
		}
		stmt.setInt(1, userCode);
		stmt.setString(2, name);
		stmt.setShort(3, filterType);
		stmt.setShort(4, enabled);
		stmt.setInt(5, flags);
		stmt.setInt(6, index);
		stmt.setString(7, linkedFolders);
		stmt.setInt(8, reserved);
		stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return action == 0 ? Procedures.generatedKey(stmt) : code;
	}

	/** The conditions of the filter rules of userCode for table tableRef. */
	public static ResultSet selectUserMessageFilters(Connection conn, short mode, int userCode, short tableRef) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, FilterCode, FieldType, Operator, Operand, FilterValue FROM User_MessageFilters "
				+ "WHERE UserCode = ? AND TableRef = ? AND Status < 128 ORDER BY FilterCode, Code");
		stmt.setInt(1, userCode);
		stmt.setShort(2, tableRef);
		return stmt.executeQuery();
	}

	/** The actions of the filter rules of userCode for table tableRef. */
	public static ResultSet selectUserMessageFilterActions(Connection conn, short mode, int userCode, short tableRef) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, FilterCode, ActionType, ActionValue, Status FROM User_MessageFilterActions "
				+ "WHERE UserCode = ? AND TableRef = ? AND Status < 128 ORDER BY FilterCode, Code");
		stmt.setInt(1, userCode);
		stmt.setShort(2, tableRef);
		return stmt.executeQuery();
	}

	/** The filter rules of userCode for table tableRef, in the order of their index. */
	public static ResultSet selectUserFilters(Connection conn, short mode, int userCode, short tableRef) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, Name, FilterType, Enabled, Flags, IndexOffset, LinkedFolders FROM User_Filters "
				+ "WHERE UserCode = ? AND TableRef = ? ORDER BY IndexOffset, Code");
		stmt.setInt(1, userCode);
		stmt.setShort(2, tableRef);
		return stmt.executeQuery();
	}

	/**
	 * Stores a condition of filter rule filterCode: action 0 inserts it and returns its code, 2
	 * deletes all the conditions of the rule.
	 */
	public static int userMessageFilters(Connection conn, short action, int code, int userCode, int filterCode, short tableRef, short fieldType,
			short operator, String operand, String value) throws SQLException{
		PreparedStatement stmt;
		if(action == 2){
			stmt = conn.prepareStatement("DELETE FROM User_MessageFilters WHERE FilterCode = ? AND UserCode = ?");
			stmt.setInt(1, filterCode);
			stmt.setInt(2, userCode);
			stmt.executeUpdate();
			return filterCode;
		}
		stmt = conn.prepareStatement("INSERT INTO User_MessageFilters (UserCode, FilterCode, TableRef, FieldType, Operator, Operand, FilterValue) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
		stmt.setInt(1, userCode);
		stmt.setInt(2, filterCode);
		stmt.setShort(3, tableRef);
		stmt.setShort(4, fieldType);
		stmt.setShort(5, operator);
		stmt.setString(6, operand);
		stmt.setString(7, value);
		stmt.executeUpdate();
		return Procedures.generatedKey(stmt);
	}

	/**
	 * Stores an action of filter rule filterCode: action 0 inserts it and returns its code, 1
	 * updates action code, 2 deletes it.
	 */
	public static int userMessageFilterActions(Connection conn, short action, int code, int userCode, int filterCode, short tableRef, short actionType,
			String value) throws SQLException{
		PreparedStatement stmt;
		if(action == 2){
			stmt = conn.prepareStatement("DELETE FROM User_MessageFilterActions WHERE Code = ? AND UserCode = ?");
			stmt.setInt(1, code);
			stmt.setInt(2, userCode);
			stmt.executeUpdate();
			return code;
		}
		if(action == 0){
			stmt = conn.prepareStatement("INSERT INTO User_MessageFilterActions (UserCode, FilterCode, TableRef, ActionType, ActionValue) VALUES (?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
		}else{
			stmt = conn.prepareStatement("UPDATE User_MessageFilterActions SET UserCode = ?, FilterCode = ?, TableRef = ?, ActionType = ?, ActionValue = ? WHERE Code = ?");
			stmt.setInt(6, code);
		}
		stmt.setInt(1, userCode);
		stmt.setInt(2, filterCode);
		stmt.setShort(3, tableRef);
		stmt.setShort(4, actionType);
		stmt.setString(5, value);
		stmt.executeUpdate();
		return action == 0 ? Procedures.generatedKey(stmt) : code;
	}

	/**
	 * Stores the activity of item itemCode of table tableRef in a folder of folderUserCode (its
	 * follow-up flags, note, due date, origin and send-later date; the dates as the client's date
	 * text) and returns its code: a new one, or that of the item's activity stored before. The
	 * activity of a message (tableRef 100) also goes into its FollowUpFlags, FollowUpNote and FollowUpDate.
	 */
	public static int userActivity(Connection conn, short action, int activityCode, short tableRef, int itemCode, short activity, String note,
			String dueDate, short origin, String sendDate, int folderUserCode) throws SQLException{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt;
		if(activityCode == 0){
			stmt = conn.prepareStatement("SELECT Code FROM User_Activity WHERE UserCode = ? AND TableRef = ? AND ItemCode = ?");
			stmt.setInt(1, folderUserCode);
			stmt.setShort(2, tableRef);
			stmt.setInt(3, itemCode);
			ResultSet row = stmt.executeQuery();
			activityCode = row.next() ? row.getInt(1) : 0;
		}
		if(activityCode == 0){
			stmt = conn.prepareStatement("INSERT INTO User_Activity (Activity, Note, DueDate, Origin, SendDate, LastModifiedDate, UserCode, TableRef, ItemCode) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(7, folderUserCode);
			stmt.setShort(8, tableRef);
			stmt.setInt(9, itemCode);
		}else{
			stmt = conn.prepareStatement("UPDATE User_Activity SET Activity = ?, Note = ?, DueDate = ?, Origin = ?, SendDate = ?, LastModifiedDate = ? WHERE Code = ?");
			stmt.setInt(7, activityCode);
		}
		stmt.setShort(1, activity);
		stmt.setString(2, note);
		stmt.setString(3, dueDate);
		stmt.setShort(4, origin);
		stmt.setString(5, sendDate);
		stmt.setTimestamp(6, now);
		stmt.executeUpdate();
		if(activityCode == 0){
			activityCode = Procedures.generatedKey(stmt);
		}
		if(tableRef == MESSAGE_TABLE_REF){
			stmt = conn.prepareStatement("UPDATE User_Messages SET FollowUpFlags = ?, FollowUpNote = ?, FollowUpDate = NULLIF(?, ''), LastModifiedDate = ? WHERE Code = ? AND UserCode = ?");
			stmt.setShort(1, activity);
			stmt.setString(2, note);
			stmt.setString(3, dueDate);
			stmt.setTimestamp(4, now);
			stmt.setInt(5, itemCode);
			stmt.setInt(6, folderUserCode);
			stmt.executeUpdate();
		}
		return activityCode;
	}

	private static void setFolder(Connection conn, int userCode, Integer[] codes, short folderType, int folderCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(SET_FOLDER);
		stmt.setShort(1, folderType);
		stmt.setInt(2, folderCode);
		stmt.setInt(3, folderCode);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(5, userCode);
		stmt.setObject(6, codes);
		stmt.executeUpdate();
	}

	/** Binds the parameters of IN_FOLDER from index on. */
	private static void bindInFolder(PreparedStatement stmt, int index, short folderType, int folderCode, int userCode) throws SQLException{
		stmt.setInt(index, userCode);
		stmt.setInt(index + 1, folderCode);
		stmt.setInt(index + 2, folderCode);
		stmt.setShort(index + 3, folderType);
	}
}
