/*
 * STAND-IN: the groupware server's GV_ procedures of the chat history and the broadcasts (a row of
 * User_BroadcastInfo while a user broadcasts), as H2 Java functions (see groupware.sql). A chat line is a row of User_ChatLineHistory owned by the
 * user who saved it; its recipients are rows of User_ChatLineRecipients with TableRef 25.
 */
package groupware.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class ChatProcedures {

	/** The TableRef of a chat line's recipients. */
	static final short CHATLINE_TABLE_REF = 25;

	/** A chat line h with the recipient of code ? or, when the name ? is not empty, named ?. */
	private static final String RECIPIENT_MATCH = "EXISTS (SELECT 1 FROM User_ChatLineRecipients r WHERE r.TableRef = 25 AND r.TableRefCode = h.Code "
			+ "AND (r.RecipientCode = ? AND r.RecipientCode <> 0 OR ? <> '' AND r.Name = ?))";

	/**
	 * Saves chat text of the caller: historyId 0 stores a new chat line and returns its code; else
	 * the text is added to that chat line, whose code is returned.
	 */
	public static int userChatLineHistory(Connection conn, short mode, int unused, int historyId, Timestamp lastMessageDate, String text,
			short unused2, short unused3) throws SQLException{
		int userCode = Procedures.callerCode(conn);
		if(historyId == 0){
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_ChatLineHistory (UserCode, CreatedDate, LastMessageDate, ChatText) VALUES (?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, userCode);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setTimestamp(3, lastMessageDate);
			stmt.setString(4, text);
			stmt.executeUpdate();
			return Procedures.generatedKey(stmt);
		}
		PreparedStatement stmt = conn.prepareStatement("UPDATE User_ChatLineHistory SET ChatText = CONCAT(ChatText, ?), LastMessageDate = ? WHERE Code = ? AND UserCode = ?");
		stmt.setString(1, text);
		stmt.setTimestamp(2, lastMessageDate);
		stmt.setInt(3, historyId);
		stmt.setInt(4, userCode);
		return stmt.executeUpdate() > 0 ? historyId : 0;
	}

	/**
	 * Records recipients of row refCode of table tableRef: each user code of ids, or, when ids is
	 * empty, one recipient without a code known by name. A recipient already recorded is skipped.
	 */
	public static int recipients(Connection conn, short mode, short tableRef, int refCode, String ids, String separator, short iconCode,
			String name) throws SQLException{
		int userCode = Procedures.callerCode(conn);
		PreparedStatement find = conn.prepareStatement("SELECT Code FROM User_ChatLineRecipients WHERE TableRef = ? AND TableRefCode = ? AND RecipientCode = ? AND (? <> 0 OR Name = ?)");
		PreparedStatement insert = conn.prepareStatement("INSERT INTO User_ChatLineRecipients (UserCode, TableRef, TableRefCode, RecipientCode, IconCode, Name) VALUES (?, ?, ?, ?, ?, ?)");
		Integer[] codes = Procedures.codes(ids);
		if(codes.length == 0){
			codes = new Integer[]{Integer.valueOf(0)};
		}
		for(int i = 0; i < codes.length; i++){
			String recipientName = codes[i].intValue() == 0 ? name : "";
			find.setShort(1, tableRef);
			find.setInt(2, refCode);
			find.setInt(3, codes[i].intValue());
			find.setInt(4, codes[i].intValue());
			find.setString(5, recipientName);
			if(find.executeQuery().next()){
				continue;
			}
			insert.setInt(1, userCode);
			insert.setShort(2, tableRef);
			insert.setInt(3, refCode);
			insert.setInt(4, codes[i].intValue());
			insert.setShort(5, codes[i].intValue() == 0 ? iconCode : 0);
			insert.setString(6, recipientName);
			insert.executeUpdate();
		}
		return 0;
	}

	/**
	 * The caller's chat lines, newest first: code and server date. mode 1 selects all; mode 0
	 * those with the recipient userCode, or the recipient named address.
	 */
	public static ResultSet selectChatlineHistory(Connection conn, short mode, int userCode, String address) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, CreatedDate FROM User_ChatLineHistory h WHERE UserCode = ? AND (? = 1 OR "
				+ RECIPIENT_MATCH + ") ORDER BY CreatedDate DESC");
		stmt.setInt(1, Procedures.callerCode(conn));
		stmt.setShort(2, mode);
		setRecipientMatch(stmt, 3, userCode, address);
		return stmt.executeQuery();
	}

	/** The text of one of the caller's chat lines. */
	public static ResultSet selectChatlineHistoryDetail(Connection conn, int chatlineCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT ChatText FROM User_ChatLineHistory WHERE Code = ? AND UserCode = ?");
		stmt.setInt(1, chatlineCode);
		stmt.setInt(2, Procedures.callerCode(conn));
		return stmt.executeQuery();
	}

	/** The recipients of row refCode of table tableRef other than userCode: code, icon and name. */
	public static ResultSet selectRecipients(Connection conn, short tableRef, int refCode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT RecipientCode, IconCode, Name FROM User_ChatLineRecipients WHERE TableRef = ? AND TableRefCode = ? AND RecipientCode <> ? ORDER BY Code");
		stmt.setShort(1, tableRef);
		stmt.setInt(2, refCode);
		stmt.setInt(3, userCode);
		return stmt.executeQuery();
	}

	/**
	 * The codes of the caller's chat lines whose text holds text: mode 0 takes text as a LIKE
	 * pattern, mode 1 as plain text; case is ignored. allUsers 0 keeps those with the recipient
	 * userCode or address.
	 */
	public static ResultSet searchChatlineHistory(Connection conn, short mode, short allUsers, String text, int userCode, String address) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code FROM User_ChatLineHistory h WHERE UserCode = ? "
				+ "AND (? = 0 AND LOWER(ChatText) LIKE LOWER(?) OR ? = 1 AND LOCATE(LOWER(?), LOWER(ChatText)) > 0) AND (? = 1 OR "
				+ RECIPIENT_MATCH + ") ORDER BY CreatedDate DESC");
		stmt.setInt(1, Procedures.callerCode(conn));
		stmt.setShort(2, mode);
		stmt.setString(3, text);
		stmt.setShort(4, mode);
		stmt.setString(5, text);
		stmt.setShort(6, allUsers);
		setRecipientMatch(stmt, 7, userCode, address);
		return stmt.executeQuery();
	}

	/** Deletes the caller's chat lines of the list ids and their recipients. */
	public static int deleteChatlineHistory(Connection conn, short mode, String ids, String separator) throws SQLException{
		Integer[] codes = Procedures.codes(ids);
		PreparedStatement stmt = conn.prepareStatement("DELETE FROM User_ChatLineRecipients WHERE TableRef = ? AND TableRefCode IN "
				+ "(SELECT Code FROM User_ChatLineHistory WHERE Code = ANY(?) AND UserCode = ?)");
		stmt.setShort(1, CHATLINE_TABLE_REF);
		stmt.setObject(2, codes);
		stmt.setInt(3, Procedures.callerCode(conn));
		stmt.executeUpdate();
		stmt = conn.prepareStatement("DELETE FROM User_ChatLineHistory WHERE Code = ANY(?) AND UserCode = ?");
		stmt.setObject(1, codes);
		stmt.setInt(2, Procedures.callerCode(conn));
		return stmt.executeUpdate();
	}

	/** The broadcast host and router type of the user userCode. */
	public static ResultSet selectBroadcastInfo(Connection conn, short mode, int userCode) throws SQLException{
		ResultSet database = conn.createStatement().executeQuery("SELECT DATABASE()");
		if(database.next()){
			GroupwareServer.openProbePorts(database.getString(1));
		}
		PreparedStatement stmt = conn.prepareStatement("SELECT Host, RouterType FROM User_BroadcastInfo WHERE UserCode = ?");
		stmt.setInt(1, userCode);
		return stmt.executeQuery();
	}

	/**
	 * action 0 registers the caller's broadcast (or changes it): its host, router type and the
	 * number of its video and audio streams; 2 ends it.
	 */
	public static int userBroadcastInfo(Connection conn, short action, String host, short routerType, short videoStreams, short audioStreams) throws SQLException{
		PreparedStatement stmt;
		if(action == 2){
			stmt = conn.prepareStatement("DELETE FROM User_BroadcastInfo WHERE UserCode = ?");
			stmt.setInt(1, Procedures.callerCode(conn));
			return stmt.executeUpdate();
		}
		String[] statements = {"UPDATE User_BroadcastInfo SET Host = ?, RouterType = ?, VideoStreams = ?, AudioStreams = ? WHERE UserCode = ?",
				"INSERT INTO User_BroadcastInfo (Host, RouterType, VideoStreams, AudioStreams, UserCode) VALUES (?, ?, ?, ?, ?)"};
		// The row is changed, or made when there is none yet.
		int count = 0;
		for(int i = 0; i < statements.length && count == 0; i++){
			stmt = conn.prepareStatement(statements[i]);
			stmt.setString(1, host);
			stmt.setShort(2, routerType);
			stmt.setShort(3, videoStreams);
			stmt.setShort(4, audioStreams);
			stmt.setInt(5, Procedures.callerCode(conn));
			count = stmt.executeUpdate();
		}
		return count;
	}

	private static void setRecipientMatch(PreparedStatement stmt, int index, int userCode, String address) throws SQLException{
		stmt.setInt(index, userCode);
		stmt.setString(index + 1, address == null ? "" : address);
		stmt.setString(index + 2, address);
	}
}
