/*
 * STAND-IN: the groupware server's GV_ procedures, as H2 Java functions (see groupware.sql).
 * Each does the real select, insert, update or delete on the stand-in's tables. A procedure
 * stores its parameters in the columns in the order that the client's selects read them back.
 */
package groupware.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Procedures {

	/** mode is 0; code 0 selects all of the user's live signatures, else the one with that code. */
	public static ResultSet selectUserMessageSignatures(Connection conn, short mode, int code, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, UserCode, TableRef, TableRefCode, Description, SignatureText, BitFlags, IndexOffset, CreatedDate, LastModifiedDate "
				+ "FROM User_MessageSignatures WHERE UserCode = ? AND (? = 0 OR Code = ?) AND Status < 128");
		stmt.setInt(1, userCode);
		stmt.setInt(2, code);
		stmt.setInt(3, code);
		return stmt.executeQuery();
	}

	public static ResultSet selectUserMessageTrustedSource(Connection conn, short mode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Code, Type, RecipientType, SourceUserCode, EmailAddress, Status "
				+ "FROM User_MessageTrustedSource WHERE UserCode = ? AND Status < 128");
		stmt.setInt(1, userCode);
		return stmt.executeQuery();
	}

	/**
	 * action 0 inserts and returns the new code, 1 updates, 2 deletes (the row stays, with
	 * Status 128, so that caches learn of it).
	 */
	public static int userMessageSignatures(Connection conn, short action, int code, short tableRef, int userCode, String description,
			String text, short bitFlags, short indexOffset, short tableRefCode) throws SQLException{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt;
		if(action == 0){
			stmt = conn.prepareStatement("INSERT INTO User_MessageSignatures (TableRef, UserCode, Description, SignatureText, BitFlags, IndexOffset, TableRefCode, CreatedDate, LastModifiedDate) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			stmt.setTimestamp(9, now);
		}else if(action == 1){
			stmt = conn.prepareStatement("UPDATE User_MessageSignatures SET TableRef = ?, UserCode = ?, Description = ?, SignatureText = ?, BitFlags = ?, IndexOffset = ?, TableRefCode = ?, LastModifiedDate = ? "
					+ "WHERE Code = ?");
			stmt.setInt(9, code);
		}else{
			stmt = conn.prepareStatement("UPDATE User_MessageSignatures SET Status = 128, LastModifiedDate = ? WHERE Code = ? AND UserCode = ?");
			stmt.setTimestamp(1, now);
			stmt.setInt(2, code);
			stmt.setInt(3, userCode);
			stmt.executeUpdate();
			return code;
		}
		stmt.setShort(1, tableRef);
		stmt.setInt(2, userCode);
		stmt.setString(3, description);
		stmt.setString(4, text);
		stmt.setShort(5, bitFlags);
		stmt.setShort(6, indexOffset);
		stmt.setInt(7, tableRefCode);
		stmt.setTimestamp(8, now);
		stmt.executeUpdate();
		return action == 0 ? generatedKey(stmt) : code;
	}

	/** action 0 inserts and returns the new code, 1 updates. */
	public static int userMessageTrustedSource(Connection conn, short action, int code, int userCode, short type, short recipientType,
			int sourceUserCode, String emailAddress, short status) throws SQLException{
		PreparedStatement stmt;
		if(action == 0){
			stmt = conn.prepareStatement("INSERT INTO User_MessageTrustedSource (UserCode, Type, RecipientType, SourceUserCode, EmailAddress, Status) VALUES (?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
		}else{
			stmt = conn.prepareStatement("UPDATE User_MessageTrustedSource SET UserCode = ?, Type = ?, RecipientType = ?, SourceUserCode = ?, EmailAddress = ?, Status = ? WHERE Code = ?");
			stmt.setInt(7, code);
		}
		stmt.setInt(1, userCode);
		stmt.setShort(2, type);
		stmt.setShort(3, recipientType);
		stmt.setInt(4, sourceUserCode);
		stmt.setString(5, emailAddress);
		stmt.setShort(6, status);
		stmt.executeUpdate();
		return action == 0 ? generatedKey(stmt) : code;
	}

	static int generatedKey(PreparedStatement stmt) throws SQLException{
		ResultSet keys = stmt.getGeneratedKeys();
		return keys.next() ? keys.getInt(1) : 0;
	}

	/** The user whose session calls the procedure: each user signs in to the database as U<code>. */
	static int callerCode(Connection conn) throws SQLException{
		return Integer.parseInt(conn.getMetaData().getUserName().substring(1));
	}

	/**
	 * The codes of a list such as "12,40,7", for a `Code = ANY(?)` parameter. Whatever is not a
	 * digit separates them (a separator passed as a char may arrive as its number).
	 */
	static Integer[] codes(String list){
		List codes = new ArrayList();
		String[] items = list == null ? new String[0] : list.split("\\D+");
		for(int i = 0; i < items.length; i++){
			if(items[i].length() > 0){
				codes.add(Integer.valueOf(items[i]));
			}
		}
		return (Integer[]) codes.toArray(new Integer[codes.size()]);
	}
}
