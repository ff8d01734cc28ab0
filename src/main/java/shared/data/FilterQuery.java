package shared.data;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import common.data.BaseQuery;

import java.sql.PreparedStatement;

/**
 * Reads a user's filter rules: type 1 their conditions (code, rule code, field type, operator,
 * operand, value), type 2 their actions (code, rule code, action type, value, status), type 3 the
 * rules (code, name, type, enabled, flags, index, linked folders).
 */
public class FilterQuery extends BaseQuery {

	private static final String[] RemoteProcedureNames = {"GV_SelectUserMessageFilters_420", "GV_SelectUserMessageFilterActions_420", "GV_SelectUserFilters_470"};

	private static final String[] TableNames = {"User_MessageFilters", "User_MessageFilterActions", "User_Filters"};

	private static final String[] queries = {
		"SELECT Code, FilterCode, FieldType, Operator, Operand, FilterValue FROM User_MessageFilters WHERE UserCode = ? AND TableRef = ? AND Status < 128",
		"SELECT Code, FilterCode, ActionType, ActionValue, Status FROM User_MessageFilterActions WHERE UserCode = ? AND TableRef = ? AND Status < 128",
		"SELECT Code, Name, FilterType, Enabled, Flags, IndexOffset, LinkedFolders FROM User_Filters WHERE UserCode = ? AND TableRef = ? ORDER BY IndexOffset, Code"
	};

	private final int queryType;
	private final int tableRef;

	/** queryType 1 conditions, 2 actions, 3 rules; tableRef the module (100 mail). */
	public FilterQuery(int queryType, int userRef, int tableRef, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		this.queryType = queryType;
		this.tableRef = tableRef;
	}

	/** Marks the user's cached filter tables out of date. */
	public static void refresh(GlobalPoolInterface globalPool, int userRef){
		if(globalPool.isLocalCachingEnabled()){
			globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}

	public ResultSetInterface queryLocal(){
		try{
			PreparedStatement stmt = prepareLocalStatement(queries[queryType - 1]);
			stmt.setInt(1, userCode);
			stmt.setInt(2, tableRef);
			executeLocalStatement(stmt);
		}catch(Throwable t){
			UVCLogger.log(t, null, true);
			failed = true;
			close();
			return null;
		}
		return this;
	}

	public ResultSetInterface queryRemote(){
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[queryType - 1], 3, null);
		remoteProc.setParamValue(0, (short) 0);
		remoteProc.setParamValue(1, userCode);
		remoteProc.setParamValue(2, (short) tableRef);
		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}
}
