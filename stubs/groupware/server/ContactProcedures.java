/*
 * STAND-IN: the groupware server's GV_ procedures of the messenger's contact list, contact groups
 * and folder permissions, as H2 Java functions (see groupware.sql). A row of
 * User_ChatContactPermissions is one user's (UserCode) contact (ContactCode), with its state and
 * what the contact may see; adding a contact makes two rows, (me, them, Status 2) and (them, me,
 * Status 3), which accepting sets to Status 0. A row of GroupPermissions is the folder owner's
 * (UserCode) grant of a folder to a user (PermissionUserCode).
 */
package groupware.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class ContactProcedures {

	/**
	 * The access-rights dialog reads the row's state in its own codes: 1 for a contact that asked
	 * me and waits for my answer (list state 3), 4 for one that I asked (list state 2); 0 stays 0.
	 */
	private static final String CONTACT_COLUMNS = "Code, GroupCode, Name, CAST(CASE Status WHEN 3 THEN 1 WHEN 2 THEN 4 ELSE Status END AS SMALLINT) AS Status, "
			+ "ContactPersonalDetailAccess, ContactHomeDetailAccess, ContactBusinessDetailAccess, Calendar, Contacts, Tasks, Notes, Chat, Projects, "
			+ "Inbox, Description, ContactCode";

	/** mode 2: the caller's settings for contactCode; mode 3: contactCode's settings for the caller. */
	public static ResultSet selectUserChatContactPermissions(Connection conn, short mode, int contactCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT " + CONTACT_COLUMNS + " FROM User_ChatContactPermissions WHERE UserCode = ? AND ContactCode = ?");
		int userCode = Procedures.callerCode(conn);
		stmt.setInt(1, mode == 3 ? contactCode : userCode);
		stmt.setInt(2, mode == 3 ? userCode : contactCode);
		return stmt.executeQuery();
	}

	/**
	 * Stores the caller's settings for a contact, the parameters in the order of the columns that
	 * GV_SelectUserChatContactPermissions_380 returns. mode 10 inserts and returns the new code
	 * (or updates the caller's row for contactCode when there is one); 1 and 5 update the row
	 * code, or with code 0 the caller's row for contactCode. The state is stored back in the
	 * list's codes (1 as 3, 4 as 2).
	 */
	public static int userChatContact(Connection conn, short mode, int code, int contactCode, int groupCode, String name, short status,
			short personalAccess, short homeAccess, short businessAccess, short calendar, short contacts, short tasks, short notes,
			short chat, short projects, short inbox, String description) throws SQLException{
		int userCode = Procedures.callerCode(conn);
		PreparedStatement stmt;
		if(mode == 10 && code == 0){
			code = contactRow(conn, userCode, contactCode);
		}
		if(mode == 10 && code == 0){
			stmt = conn.prepareStatement("INSERT INTO User_ChatContactPermissions (ContactCode, GroupCode, Name, Status, ContactPersonalDetailAccess, "
					+ "ContactHomeDetailAccess, ContactBusinessDetailAccess, Calendar, Contacts, Tasks, Notes, Chat, Projects, Inbox, Description, "
					+ "LastModifiedDate, UserCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
		}else{
			stmt = conn.prepareStatement("UPDATE User_ChatContactPermissions SET ContactCode = ?, GroupCode = ?, Name = ?, Status = ?, "
					+ "ContactPersonalDetailAccess = ?, ContactHomeDetailAccess = ?, ContactBusinessDetailAccess = ?, Calendar = ?, Contacts = ?, "
					+ "Tasks = ?, Notes = ?, Chat = ?, Projects = ?, Inbox = ?, Description = ?, LastModifiedDate = ? "
					+ "WHERE UserCode = ? AND (Code = ? OR ? = 0 AND ContactCode = ?)");
			stmt.setInt(18, code);
			stmt.setInt(19, code);
			stmt.setInt(20, contactCode);
		}
		stmt.setInt(1, contactCode);
		stmt.setInt(2, groupCode);
		stmt.setString(3, name);
		stmt.setShort(4, (short) (status == 1 ? 3 : status == 4 ? 2 : status));
		stmt.setShort(5, personalAccess);
		stmt.setShort(6, homeAccess);
		stmt.setShort(7, businessAccess);
		stmt.setShort(8, calendar);
		stmt.setShort(9, contacts);
		stmt.setShort(10, tasks);
		stmt.setShort(11, notes);
		stmt.setShort(12, chat);
		stmt.setShort(13, projects);
		stmt.setShort(14, inbox);
		stmt.setString(15, description);
		stmt.setTimestamp(16, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(17, userCode);
		stmt.executeUpdate();
		return code == 0 ? Procedures.generatedKey(stmt) : code;
	}

	/**
	 * mode 0 grants the caller's folder folderCode to userCode and returns the grant's code; 1
	 * updates grant code; 2 deletes it.
	 */
	public static int groupPermissions(Connection conn, short mode, int code, int folderCode, int userCode, short flags, short allowedModifications,
			int lastModifiedUserCode, String calendarColor) throws SQLException{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt;
		if(mode == 2){
			stmt = conn.prepareStatement("DELETE FROM GroupPermissions WHERE Code = ? AND UserCode = ?");
			stmt.setInt(1, code);
			stmt.setInt(2, Procedures.callerCode(conn));
			stmt.executeUpdate();
			return code;
		}
		if(mode == 0){
			stmt = conn.prepareStatement("INSERT INTO GroupPermissions (PermissionFlags, AllowedModifications, LastModifiedUserCode, CalendarColor, "
					+ "LastModifiedDate, UserCode, GroupCode, PermissionUserCode, TableRef) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, COALESCE((SELECT TableRef FROM Groups WHERE Code = ?), 0))", Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(7, folderCode);
			stmt.setInt(8, userCode);
			stmt.setInt(9, folderCode);
		}else{
			stmt = conn.prepareStatement("UPDATE GroupPermissions SET PermissionFlags = ?, AllowedModifications = ?, LastModifiedUserCode = ?, "
					+ "CalendarColor = ?, LastModifiedDate = ? WHERE UserCode = ? AND Code = ?");
			stmt.setInt(7, code);
		}
		stmt.setShort(1, flags);
		stmt.setShort(2, allowedModifications);
		stmt.setInt(3, lastModifiedUserCode);
		stmt.setString(4, calendarColor);
		stmt.setTimestamp(5, now);
		stmt.setInt(6, Procedures.callerCode(conn));
		stmt.executeUpdate();
		return mode == 0 ? Procedures.generatedKey(stmt) : code;
	}

	/** The caller's grants to userCode: code, folder, flags, allowed modifications, TableRef. */
	public static ResultSet selectAllGroupPermissions(Connection conn, short mode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, GroupCode, PermissionFlags, AllowedModifications, TableRef FROM GroupPermissions "
				+ "WHERE UserCode = ? AND PermissionUserCode = ? ORDER BY Code");
		stmt.setInt(1, Procedures.callerCode(conn));
		stmt.setInt(2, userCode);
		return stmt.executeQuery();
	}

	/** The caller's public IM contact groups: code, group, name, description, flags. */
	public static ResultSet selectUserPublicIMChatContactSettings(Connection conn, short mode, int code) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, GroupCode, Name, Description, BitFlags FROM User_PublicIMChatContactSettings "
				+ "WHERE UserCode = ? ORDER BY Code");
		stmt.setInt(1, Procedures.callerCode(conn));
		return stmt.executeQuery();
	}

	/**
	 * The messenger accounts of userCode: code, name, presence, account type, credentials,
	 * server. First the user's own profile, then the IM accounts of User_Domains.
	 */
	public static ResultSet selectUserChatAccounts(Connection conn, short mode, int userCode, int code) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, Name, CAST(55 AS SMALLINT) AS Presence, CAST(0 AS SMALLINT) AS AccountType, '' AS Credentials, "
				+ "'' AS Server FROM Users WHERE Code = ? UNION ALL SELECT Code, Name, CAST(55 AS SMALLINT), NetworkType, Extra, '' FROM User_Domains "
				+ "WHERE UserCode = ? AND NetworkType BETWEEN 1 AND 9");
		stmt.setInt(1, userCode);
		stmt.setInt(2, userCode);
		return stmt.executeQuery();
	}

	/**
	 * The contacts of userCode, all (mode 0) or those of group groupCode (mode 1): contact code,
	 * handle (the contact's user name), the name given, state, presence (55 when an accepted
	 * contact is signed in and not hidden from userCode, else 51), flags, profile, and the video
	 * and audio streams of the contact's broadcast (0 when none runs).
	 */
	public static ResultSet selectUserChatContacts(Connection conn, short mode, int userCode, int groupCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT c.ContactCode, u.Name AS Handle, COALESCE(c.Name, '') AS Name, c.Status, "
				+ "CAST(CASE WHEN c.Status = 0 AND u.Presence = 55 AND NOT EXISTS (SELECT 1 FROM User_ChatContactPermissions r WHERE r.UserCode = c.ContactCode "
				+ "AND r.ContactCode = c.UserCode AND BITAND(r.Flags, 128) <> 0) THEN 55 ELSE 51 END AS SMALLINT) AS Presence, c.Flags, c.UserCode AS Profile, "
				+ "COALESCE(b.VideoStreams, 0) AS VideoStreams, COALESCE(b.AudioStreams, 0) AS AudioStreams FROM User_ChatContactPermissions c "
				+ "JOIN Users u ON u.Code = c.ContactCode LEFT JOIN User_BroadcastInfo b ON b.UserCode = c.ContactCode WHERE c.UserCode = ? AND (? = 0 OR EXISTS "
				+ "(SELECT 1 FROM User_ChatContactGroups g WHERE g.UserCode = c.UserCode AND g.ContactCode = c.ContactCode AND g.GroupCode = ?)) ORDER BY u.Name");
		stmt.setInt(1, userCode);
		stmt.setShort(2, mode);
		stmt.setInt(3, groupCode);
		return stmt.executeQuery();
	}

	/** The contact groups of userCode: code, profile, name, place in the list. */
	public static ResultSet selectUserChatGroups(Connection conn, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, UserCode AS ProfileCode, Name, IndexOffset FROM User_ChatGroups WHERE UserCode = ? ORDER BY IndexOffset, Code");
		stmt.setInt(1, userCode);
		return stmt.executeQuery();
	}

	/** Which contact of userCode is in which group: contact code, group code. */
	public static ResultSet selectUserChatContactGroups(Connection conn, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT ContactCode, GroupCode FROM User_ChatContactGroups WHERE UserCode = ? ORDER BY ContactCode, GroupCode");
		stmt.setInt(1, userCode);
		return stmt.executeQuery();
	}

	/**
	 * Changes the contact list of userCode: action 0 adds the user named handle (Status 2, and
	 * Status 3 the other way) and returns the user's code, 0 for no such user, -1 for userCode
	 * itself; 1 renames contactCode to name; 2 removes contactCode with its group memberships, and
	 * userCode from the list of contactCode likewise; 3 accepts contactCode (both ways); 4 sets
	 * the flags of contactCode to value.
	 */
	public static int userChatContactEntry(Connection conn, short action, int userCode, int contactCode, String handle, String name, short value)
			throws SQLException{
		if(action == 0){
			PreparedStatement find = conn.prepareStatement("SELECT Code FROM Users WHERE Name = ?");
			find.setString(1, handle);
			ResultSet user = find.executeQuery();
			if(!user.next()){
				return 0;
			}
			contactCode = user.getInt(1);
			if(contactCode == userCode){
				return -1;
			}
			addContactRow(conn, userCode, contactCode, name, 2);
			addContactRow(conn, contactCode, userCode, "", 3);
			return contactCode;
		}
		if(action == 1){
			update(conn, "UPDATE User_ChatContactPermissions SET Name = ? WHERE UserCode = ? AND ContactCode = ?", name, userCode, contactCode);
		}else if(action == 2){
			for(int side = 0; side < 2; side++){
				update(conn, "DELETE FROM User_ChatContactGroups WHERE UserCode = ? AND ContactCode = ?", null, side == 0 ? userCode : contactCode, side == 0 ? contactCode : userCode);
				update(conn, "DELETE FROM User_ChatContactPermissions WHERE UserCode = ? AND ContactCode = ?", null, side == 0 ? userCode : contactCode, side == 0 ? contactCode : userCode);
			}
		}else if(action == 3){
			update(conn, "UPDATE User_ChatContactPermissions SET Status = 0 WHERE UserCode = ? AND ContactCode = ?", null, userCode, contactCode);
			update(conn, "UPDATE User_ChatContactPermissions SET Status = 0 WHERE UserCode = ? AND ContactCode = ?", null, contactCode, userCode);
		}else{
			update(conn, "UPDATE User_ChatContactPermissions SET Flags = ? WHERE UserCode = ? AND ContactCode = ?", Short.valueOf(value), userCode, contactCode);
		}
		return 0;
	}

	/**
	 * The group memberships of contactCode of userCode: action 0 adds newGroup; 1 moves the
	 * membership in oldGroup (0: none) to newGroup (0: none); 2 removes oldGroup.
	 */
	public static int userChatContactGroup(Connection conn, short action, int userCode, int contactCode, int oldGroup, int newGroup) throws SQLException{
		if(action != 0){
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM User_ChatContactGroups WHERE UserCode = ? AND ContactCode = ? AND GroupCode = ?");
			stmt.setInt(1, userCode);
			stmt.setInt(2, contactCode);
			stmt.setInt(3, oldGroup);
			stmt.executeUpdate();
		}
		if(action != 2 && newGroup != 0){
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_ChatContactGroups (UserCode, ContactCode, GroupCode) SELECT ?, ?, ? FROM DUAL "
					+ "WHERE NOT EXISTS (SELECT 1 FROM User_ChatContactGroups WHERE UserCode = ? AND ContactCode = ? AND GroupCode = ?)");
			for(int i = 0; i < 2; i++){
				stmt.setInt(3 * i + 1, userCode);
				stmt.setInt(3 * i + 2, contactCode);
				stmt.setInt(3 * i + 3, newGroup);
			}
			stmt.executeUpdate();
		}
		return 0;
	}

	/**
	 * The contact groups of userCode: action 0 inserts group name at index and returns its code;
	 * 1 renames group code; 2 deletes it with its memberships; 3 moves it to index.
	 */
	public static int userChatGroup(Connection conn, short action, int code, int userCode, String name, short index) throws SQLException{
		if(action == 0){
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_ChatGroups (UserCode, Name, IndexOffset) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, userCode);
			stmt.setString(2, name);
			stmt.setShort(3, index);
			stmt.executeUpdate();
			return Procedures.generatedKey(stmt);
		}
		if(action == 1){
			update(conn, "UPDATE User_ChatGroups SET Name = ? WHERE Code = ? AND UserCode = ?", name, code, userCode);
		}else if(action == 2){
			update(conn, "DELETE FROM User_ChatContactGroups WHERE GroupCode = ? AND UserCode = ?", null, code, userCode);
			update(conn, "DELETE FROM User_ChatGroups WHERE Code = ? AND UserCode = ?", null, code, userCode);
		}else{
			update(conn, "UPDATE User_ChatGroups SET IndexOffset = ? WHERE Code = ? AND UserCode = ?", Short.valueOf(index), code, userCode);
		}
		return code;
	}

	/**
	 * The details of the accepted contacts of userCode that have an e-mail address, 17 columns:
	 * contact code, 0, type 0 (personal), prefix, first, last and middle name, label, phone and
	 * note, other phone and note, phone extra, sort order, e-mail and note, 0.
	 */
	public static ResultSet selectUserChatContactDetails(Connection conn, short mode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT c.ContactCode, 0, 0, '', '', '', '', '', '', '', '', '', '', 0, u.EmailAddress, '', 0 "
				+ "FROM User_ChatContactPermissions c JOIN Users u ON u.Code = c.ContactCode WHERE c.UserCode = ? AND c.Status = 0 AND u.EmailAddress IS NOT NULL "
				+ "ORDER BY c.ContactCode");
		stmt.setInt(1, userCode);
		return stmt.executeQuery();
	}

	/**
	 * The stored pictures of kind blobKind of the owners of the list ownerCodes in the book of
	 * userCode: code, owner, kind, picture, status.
	 */
	public static ResultSet selectUserBlobs(Connection conn, short mode, short blobKind, short recipientType, String ownerCodes, String separator,
			int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, OwnerCode, BlobType, Blob, Status FROM User_Blobs WHERE UserCode = ? AND BlobType = ? "
				+ "AND OwnerCode = ANY(?) ORDER BY Code");
		stmt.setInt(1, userCode);
		stmt.setShort(2, blobKind);
		stmt.setObject(3, Procedures.codes(ownerCodes));
		return stmt.executeQuery();
	}

	/** Runs sql on the value (left out when null) and then the two codes. */
	private static void update(Connection conn, String sql, Object value, int code1, int code2) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(sql);
		int index = 1;
		if(value != null){
			stmt.setObject(index++, value);
		}
		stmt.setInt(index++, code1);
		stmt.setInt(index, code2);
		stmt.executeUpdate();
	}

	/** The code of the row of userCode for contactCode, or 0. */
	private static int contactRow(Connection conn, int userCode, int contactCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code FROM User_ChatContactPermissions WHERE UserCode = ? AND ContactCode = ?");
		stmt.setInt(1, userCode);
		stmt.setInt(2, contactCode);
		ResultSet row = stmt.executeQuery();
		return row.next() ? row.getInt(1) : 0;
	}

	private static void addContactRow(Connection conn, int userCode, int contactCode, String name, int status) throws SQLException{
		if(contactRow(conn, userCode, contactCode) != 0){
			return;
		}
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_ChatContactPermissions (UserCode, ContactCode, Name, Status, LastModifiedDate) VALUES (?, ?, ?, ?, ?)");
		stmt.setInt(1, userCode);
		stmt.setInt(2, contactCode);
		stmt.setString(3, name);
		stmt.setInt(4, status);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
	}
}
