package app.data;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.mail.EmailAccount;
import com.uvc.mail.FlagChange;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import java.sql.PreparedStatement;

/**
 * Reads the user's mail accounts (rows of User_EmailAccounts, read by EmailAccount.fromResultSet):
 * every account, or the one with a code; from the server, or the local cache when it is on.
 */
public class EmailAccountQuery extends common.data.BaseQuery{

	private static final String[] RemoteProcedureNames = {"GV_SelectUserEmailAccounts_730"};

	private static final String[] TableNames = {"User_EmailAccounts"};

	/** Code 0 selects every account of the user. */
	private static final String query = "SELECT * FROM User_EmailAccounts WHERE UserCode = ? AND (? = 0 OR Code = ?) ORDER BY SortOrder, Code";

	private int accountCode;

	/**
	 * The accounts of userRef, or only the one with accountCode when it is not 0.
	 */
	public EmailAccountQuery(int mode, int accountCode, int userRef, int options, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		this.accountCode = accountCode;
	}

	/**
	 * A query of userRef's accounts used for its writes.
	 */
	public EmailAccountQuery(int userRef, AbstractApplication app, boolean cached){
		this(0, 0, userRef, 0, app);
	}

	/** Runs the query; returns the rows or null. The caller closes them. */
	public ResultSetInterface execute(){
		return queryType();
	}

	public ResultSetInterface getResultSet(){
		return execute();
	}

	/**
	 * marks the account table of the user as dirty
	 */
	public static void invalidateTables(GlobalPoolInterface globalData, int userRef){
		if(globalData.isLocalCachingEnabled()){
			globalData.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}

	/**
	 * Forgets the received mails of entries (removed from account's server) through
	 * GV_UserMessageEmailDetails_630.
	 */
	public void applyChanges(EmailAccount account, FlagChange[] entries, boolean wait){
		for(int i = 0; i < entries.length; i++){
			RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure("GV_UserMessageEmailDetails_630", 6, null);
			remoteProc.setParamValue(0, (short) 2);
			remoteProc.setParamValue(1, account.id);
			remoteProc.setParamValue(2, 0);
			remoteProc.setParamValue(3, entries[i].uid);
			remoteProc.setParamValue(4, entries[i].messageCode);
			remoteProc.setParamValue(5, entries[i].flags);
			remoteProc.executeSql(2);
			remoteProc.close();
		}
	}

	/** Writes a line of account's log through GV_UserEmailAccountLog_730. */
	private void log(short kind, EmailAccount account, int result, int count, String text){
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure("GV_UserEmailAccountLog_730", 5, null);
		remoteProc.setParamValue(0, kind);
		remoteProc.setParamValue(1, account != null ? account.id : 0);
		remoteProc.setParamValue(2, result);
		remoteProc.setParamValue(3, count);
		remoteProc.setParamValue(4, text == null ? "" : text);
		remoteProc.executeSql(2);
		remoteProc.close();
	}

	/**
	 * Logs a receive of account: status (0 done, 1 failed), the connection's result code, the
	 * counts of received and old mails and of errors, and the error text.
	 */
	public void logReceiveResult(short status, int resultCode, EmailAccount account, int received, int old, int errors, String errorText, boolean wait){
		log((short) 1, account, status == 0 ? 0 : resultCode, received, "received " + received + ", on server " + old + ", errors " + errors + (errorText != null ? ": " + errorText : ""));
	}

	/** Logs the mails of account that could not be read (their UIDs and errors). */
	public void logErrors(int resultCode, EmailAccount account, String[] uids, String[] errors, boolean wait){
		for(int i = 0; i < uids.length; i++){
			log((short) 3, account, resultCode, 0, uids[i] + "\t" + errors[i]);
		}
	}

	/** Logs a send (status 2) of messageCount messages, sent of them sent, failures failed. */
	public void reportSendResult(short status, int messageCount, EmailAccount account, int sent, int skipped, int failures, String errorText, boolean wait){
		log(status, account, failures, sent, "messages " + messageCount + ", sent " + sent + ", failed " + failures + (errorText != null ? ": " + errorText : ""));
	}

	/**
	 * queries the local database
	 */
	public ResultSetInterface queryLocal(){
		try{
			PreparedStatement stmt = prepareLocalStatement(query);
			stmt.setInt(1, userCode);
			stmt.setInt(2, accountCode);
			stmt.setInt(3, accountCode);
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
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[0], 3, null);
		remoteProc.setParamValue(0, (short) 0);
		remoteProc.setParamValue(1, accountCode);
		remoteProc.setParamValue(2, userCode);
		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}

	@Override
	public String toString(){
		return RemoteProcedureNames[0];
	}
}
