package app.data;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

/**
 * Reads the messenger's lists from the server. Type 5 gives the user's IM accounts: the native
 * profiles (account type 0) and the accounts of other IM networks, each as code, name, presence,
 * account type, credentials and server.
 */
public class ContactListQuery extends common.data.BaseQuery {

	public static final int TYPE_ACCOUNTS = 5;

	private static final String[] RemoteProcedureNames = {"GV_SelectUserChatAccounts_320"};

	/** The cached tables that the messenger's lists come from. */
	private static final String[] TableNames = {"User_ChatContacts", "User_ChatContactGroups", "User_ChatContactPermissions"};

	private final int queryType;
	private final int mode;
	private final int code;

	/**
	 * userRef is the user whose lists are read, 0 for the signed-in user; mode and code narrow
	 * the rows (0: all).
	 */
	public ContactListQuery(int type, int mode, int userRef, int code, AbstractApplication app){
		super(userRef == 0 ? app.getGlobalPool().getUserIDCode() : userRef, app, false, TableNames, RemoteProcedureNames);
		queryType = type;
		this.mode = mode;
		this.code = code;
	}

	/**
	 * Marks the messenger's cached tables of user userRef dirty, so they are read again.
	 */
	public static void invalidateTables(GlobalPoolInterface globalData, int userRef){
		if(globalData.isLocalCachingEnabled()){
			globalData.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}

	/** Runs the query; null on failure. */
	public ResultSetInterface execute(){
		return queryType();
	}

	/** The accounts are always read from the server. */
	public ResultSetInterface queryLocal(){
		return queryRemote();
	}

	public ResultSetInterface queryRemote(){
		if(queryType != TYPE_ACCOUNTS){
			return null;
		}
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[0], 3, null);
		remoteProc.setParamValue(0, (short) mode);
		remoteProc.setParamValue(1, userCode);
		remoteProc.setParamValue(2, code);
		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}
}
