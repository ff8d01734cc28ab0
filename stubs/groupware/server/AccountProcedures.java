/*
 * STAND-IN: the groupware server's GV_ procedures of the user's e-mail accounts and account list,
 * as H2 Java functions (see groupware.sql). GV_UserEmailAccounts_730 stores its parameters 1..54 in
 * the columns of User_EmailAccounts in that order, so that a reader of the table gets back, by
 * position, what the client's filler passed.
 */
package groupware.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class AccountProcedures {

	/** The columns of User_EmailAccounts, in the order of the procedure's parameters 1..54. */
	private static final String[] ACCOUNT_COLUMNS = {
		"Code", "UserCode", "Description", "AccountType", "EmailAddress", "DisplayName", "ReplyToAddress", "IncomingHost", "IncomingPort",
		"IncomingUserName", "IncomingPassword", "IncomingSSL", "SmtpHost", "SmtpPort", "SmtpUserName", "SmtpPassword", "SmtpSSL",
		"SmtpAuthentication", "LeaveOnServer", "LeaveOnServerDays", "IsDefault", "Status", "SignatureCode", "PrimaryFolder", "PrimaryIndex",
		"SecondaryFolder", "SyncOptions", "SyncType", "BitFlags", "EncryptionKey", "VacationEnabled", "VacationStartDate", "VacationEndDate",
		"VacationSubject", "VacationBody", "LastSyncDate", "LastReceiveDate", "LastFolderSync", "LastMessageNumber", "LastUid", "CheckInterval",
		"ImapPathPrefix", "ImapSeparator", "SentFolder", "DraftsFolder", "TrashFolder", "JunkFolder", "DeleteOnServer", "MaxMessageSize",
		"OwnerUserCode", "LastModifiedUserCode", "CreatedDate", "LastModifiedDate", "SortOrder"
	};

	/** Indexes into ACCOUNT_COLUMNS. */
	private static final int USER_CODE = 1, SIGNATURE_CODE = 22, VACATION_ENABLED = 30, VACATION_BODY = 34, CREATED_DATE = 51,
			LAST_MODIFIED_DATE = 52;

	/**
	 * action 0 inserts an account and returns its code, 1 updates account code (all but
	 * CreatedDate), 2 deletes it, 6 stores its vacation response (VacationEnabled to
	 * VacationBody), 7 its signature. userCode 0 is the caller. Returns the account's code.
	 */
	public static int userEmailAccounts(Connection conn, short action, Integer code, Integer userCode, String description, Short accountType,
			String emailAddress, String displayName, String replyToAddress, String incomingHost, Integer incomingPort, String incomingUserName,
			String incomingPassword, Short incomingSsl, String smtpHost, Integer smtpPort, String smtpUserName, String smtpPassword, Short smtpSsl,
			Short smtpAuthentication, Short leaveOnServer, Integer leaveOnServerDays, Short isDefault, Short status, Integer signatureCode,
			String primaryFolder, Integer primaryIndex, String secondaryFolder, Integer syncOptions, Short syncType, Integer bitFlags, String encryptionKey,
			Short vacationEnabled, Timestamp vacationStartDate, Timestamp vacationEndDate, String vacationSubject, String vacationBody,
			Timestamp lastSyncDate, Timestamp lastReceiveDate, Timestamp lastFolderSync, Integer lastMessageNumber, String lastUid, Integer checkInterval,
			String imapPathPrefix, String imapSeparator, Integer sentFolder, Integer draftsFolder, Integer trashFolder, Integer junkFolder,
			Short deleteOnServer, Integer maxMessageSize, Integer ownerUserCode, Integer lastModifiedUserCode, Timestamp createdDate,
			Timestamp lastModifiedDate, Integer sortOrder) throws SQLException{
		Object[] values = {code, userCode, description, accountType, emailAddress, displayName, replyToAddress, incomingHost, incomingPort,
				incomingUserName, incomingPassword, incomingSsl, smtpHost, smtpPort, smtpUserName, smtpPassword, smtpSsl, smtpAuthentication, leaveOnServer,
				leaveOnServerDays, isDefault, status, signatureCode, primaryFolder, primaryIndex, secondaryFolder, syncOptions, syncType, bitFlags,
				encryptionKey, vacationEnabled, vacationStartDate, vacationEndDate, vacationSubject, vacationBody, lastSyncDate, lastReceiveDate, lastFolderSync,
				lastMessageNumber, lastUid, checkInterval, imapPathPrefix, imapSeparator, sentFolder, draftsFolder, trashFolder, junkFolder, deleteOnServer,
				maxMessageSize, ownerUserCode, lastModifiedUserCode, createdDate, lastModifiedDate, sortOrder};
		int accountCode = code == null ? 0 : code.intValue();
		if(userCode == null || userCode.intValue() == 0){
			values[USER_CODE] = Integer.valueOf(Procedures.callerCode(conn));
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if(lastModifiedDate == null){
			values[LAST_MODIFIED_DATE] = now;
		}
		if(action == 2){
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM User_EmailAccounts WHERE Code = ? AND UserCode = ?");
			stmt.setInt(1, accountCode);
			stmt.setObject(2, values[USER_CODE]);
			stmt.executeUpdate();
			return accountCode;
		}
		if(action == 0){
			if(createdDate == null){
				values[CREATED_DATE] = now;
			}
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for(int i = USER_CODE; i < ACCOUNT_COLUMNS.length; i++){
				names.append(i > USER_CODE ? ", " : "").append(ACCOUNT_COLUMNS[i]);
				marks.append(i > USER_CODE ? ", ?" : "?");
			}
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_EmailAccounts (" + names + ") VALUES (" + marks + ")", Statement.RETURN_GENERATED_KEYS);
			for(int i = USER_CODE; i < ACCOUNT_COLUMNS.length; i++){
				stmt.setObject(i, values[i]);
			}
			stmt.executeUpdate();
			return Procedures.generatedKey(stmt);
		}
		int first = USER_CODE, last = ACCOUNT_COLUMNS.length - 1;
		if(action == 6){
			first = VACATION_ENABLED;
			last = VACATION_BODY;
		}else if(action == 7){
			first = last = SIGNATURE_CODE;
		}
		StringBuilder sql = new StringBuilder("UPDATE User_EmailAccounts SET LastModifiedDate = ?");
		for(int i = first; i <= last; i++){
			if(i != LAST_MODIFIED_DATE && i != CREATED_DATE){
				sql.append(", ").append(ACCOUNT_COLUMNS[i]).append(" = ?");
			}
		}
		PreparedStatement stmt = conn.prepareStatement(sql.append(" WHERE Code = ?").toString());
		int index = 1;
		stmt.setObject(index++, values[LAST_MODIFIED_DATE]);
		for(int i = first; i <= last; i++){
			if(i != LAST_MODIFIED_DATE && i != CREATED_DATE){
				stmt.setObject(index++, values[i]);
			}
		}
		stmt.setInt(index, accountCode);
		stmt.executeUpdate();
		return accountCode;
	}

	/** Every column of the accounts of userCode, or only of account accountCode when it is not 0. */
	public static ResultSet selectUserEmailAccounts(Connection conn, short mode, int accountCode, int userCode) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT * FROM User_EmailAccounts WHERE UserCode = ? AND (? = 0 OR Code = ?) ORDER BY SortOrder, Code");
		stmt.setInt(1, userCode);
		stmt.setInt(2, accountCode);
		stmt.setInt(3, accountCode);
		return stmt.executeQuery();
	}

	/** Adds a line of kind to the caller's log of account accountCode: result, count and text. */
	public static int userEmailAccountLog(Connection conn, short kind, int accountCode, int result, int count, String text) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_EmailAccountLog (UserCode, EmailAccountCode, Kind, Result, ItemCount, LogText, CreatedDate) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)");
		stmt.setInt(1, Procedures.callerCode(conn));
		stmt.setInt(2, accountCode);
		stmt.setShort(3, kind);
		stmt.setInt(4, result);
		stmt.setInt(5, count);
		stmt.setString(6, text);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return 0;
	}

	/**
	 * The caller's IM accounts in User_Domains: action 0 adds the account name of network type
	 * networkType with its credentials extra and returns its code; 2 removes it.
	 */
	public static int userDomains(Connection conn, short action, String name, short networkType, String extra) throws SQLException{
		int userCode = Procedures.callerCode(conn);
		if(action == 2){
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM User_Domains WHERE UserCode = ? AND Name = ? AND NetworkType = ?");
			stmt.setInt(1, userCode);
			stmt.setString(2, name);
			stmt.setShort(3, networkType);
			stmt.executeUpdate();
			return 0;
		}
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO User_Domains (UserCode, Name, Mode, NetworkType, Extra) VALUES (?, ?, 1, ?, ?)",
				Statement.RETURN_GENERATED_KEYS);
		stmt.setInt(1, userCode);
		stmt.setString(2, name);
		stmt.setShort(3, networkType);
		stmt.setString(4, extra);
		stmt.executeUpdate();
		ResultSet keys = stmt.getGeneratedKeys();
		return keys.next() ? keys.getInt(1) : 0;
	}

	/**
	 * The account list of user userCode: kind, name, quota, mode, options, network type, extra,
	 * alias. First the profiles and IM accounts of User_Domains, then one row per e-mail account
	 * (kind = its code, name = its description or else its address, mode 1, options bit 1 =
	 * disabled and bit 2 = default, network type = AccountType + 10, alias = its description).
	 */
	public static ResultSet selectUserDomains(Connection conn, short mode, int userCode, String unused) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement("SELECT Kind, Name, Quota, Mode, Options, NetworkType, Extra, Alias FROM "
				+ "(SELECT 0 AS Part, d.Code AS SortCode, d.Kind, d.Name, d.Quota, d.Mode, d.Options, d.NetworkType, d.Extra, d.Alias "
				+ "FROM User_Domains d WHERE d.UserCode = ? "
				+ "UNION ALL SELECT 1, a.Code, a.Code, COALESCE(NULLIF(a.Description, ''), a.EmailAddress), CAST(0 AS SMALLINT), 1, CAST(BITAND(COALESCE(a.Status, 0), 1) "
				+ "+ CASE WHEN a.IsDefault <> 0 THEN 2 ELSE 0 END AS SMALLINT), CAST(COALESCE(a.AccountType, 0) + 10 AS SMALLINT), '', a.Description "
				+ "FROM User_EmailAccounts a WHERE a.UserCode = ?) "
				+ "ORDER BY Part, SortCode");
		stmt.setInt(1, userCode);
		stmt.setInt(2, userCode);
		return stmt.executeQuery();
	}
}
