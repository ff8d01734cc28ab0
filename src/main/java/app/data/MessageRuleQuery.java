/*
 * Reads a user's message signatures or trusted sources, either from the local database through a
 * prepared SQL query or from the server through a remote procedure, with queryType picking the
 * matching entry in each parallel array. The static save and delete methods call remote procedures
 * directly and, when local caching is on, mark the touched table dirty for the current user.
 */
package app.data;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.MessageSignature;
import app.messenger.ui.TrustedSource;

import java.sql.PreparedStatement;

public class MessageRuleQuery extends common.data.BaseQuery{

	/**
	 * RemoteProcedureNames, TableNames and queries are parallel arrays indexed by TYPE_SIGNATURES
	 * (0) and TYPE_TRUSTED_SOURCES (1).
	 */
	private static final String[] RemoteProcedureNames = {"GV_SelectUserMessageSignatures_420", "GV_SelectUserMessageTrustedSource_730"};

	private static final String[] TableNames = {"User_MessageSignatures", "User_MessageTrustedSource"};
	
	/**
	 * In the signatures query, binding 0 to both Code parameters makes "? = 0" true, so every
	 * signature of the user is returned; both queries leave out rows with Status 128 or higher.
	 */
	private static final String[] queries = {
		"SELECT Code, UserCode, TableRef, TableRefCode, Description, SignatureText, BitFlags, IndexOffset, CreatedDate, LastModifiedDate "
		+ "FROM User_MessageSignatures "
		+ "WHERE UserCode = ? AND (? = 0 OR Code = ?) AND Status < 128",
		
		"SELECT Code, Type, RecipientType, SourceUserCode, EmailAddress, Status "
		+ "FROM User_MessageTrustedSource "
		+ "WHERE UserCode = ? AND Status < 128"
		};
	
	/**
	 * Must be TYPE_SIGNATURES or TYPE_TRUSTED_SOURCES, since it indexes the arrays above.
	 */
	private int queryType = 0;
	public static final int TYPE_SIGNATURES = 0;
	public static final int TYPE_TRUSTED_SOURCES = 1;
	
	/**
	 * ctor
	 */
	public MessageRuleQuery(int type, int userRef, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		queryType = type;
	}
	
	/**
	 * marks the signature and trusted source tables of the user as dirty
	 */
	public static void markTablesDirty(GlobalPoolInterface globalData, int userRef){
		if(globalData.isLocalCachingEnabled()){
			globalData.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}
		
	/**
	 * queries the local database
	 */
	public ResultSetInterface queryLocal(){
		try{
			PreparedStatement stmt = prepareLocalStatement(queries[queryType]);
			if(queryType == TYPE_SIGNATURES){
				stmt.setInt(1, userCode);
				stmt.setInt(2, 0);
				stmt.setInt(3, 0);
			}else if(queryType == TYPE_TRUSTED_SOURCES){
				stmt.setInt(1, userCode);
			}

			executeLocalStatement(stmt);
				
		}catch(Throwable t){
			UVCLogger.log(t, null, true);
			// On failure the query is marked failed and closed, and null is returned; on success
			// the query object itself serves as the result set.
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
		RemoteProcedureInterface remoteProc = null;
		boolean purgeRS = false;
		
		if(queryType == TYPE_SIGNATURES){
			// The parameters are 0, 0 and the user code for signatures, and 0 and the user code
			// for trusted sources; any other queryType leaves remoteProc null and returns null.
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[queryType], 3, null);
			remoteProc.setParamValue(0, (short) 0);
			remoteProc.setParamValue(1, 0);
			remoteProc.setParamValue(2, userCode);

		}else if(queryType == TYPE_TRUSTED_SOURCES){
			remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[queryType], 2, null);
			remoteProc.setParamValue(0, (short) 0);
			remoteProc.setParamValue(1, userCode);
		}
		
		if(remoteProc == null){
			return null;
		}
		
		// Any nonzero result from executeQuery counts as a failure: it is logged, the procedure is
		// closed and null is returned; otherwise the procedure itself is the result set.
		if(remoteProc.executeQuery(purgeRS) != 0)	{
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		
		return remoteProc;
	}


	public static boolean saveSignature(MessageSignature sig, AbstractApplication app){
		RemoteProcedureInterface remoteProc = app.getGlobalPool().getRemoteProcedure("GV_UserMessageSignatures_420", 9, null);
		// The first parameter is 1 for a signature that already has an id and 0 for a new one;
		// deleteSignature passes 2 to the same procedure.
		if(sig.signatureId != 0){
			remoteProc.setParamValue(0, (short) 1);
		}else{
			remoteProc.setParamValue(0, (short) 0);
		}
	
		remoteProc.setParamValue(1, sig.signatureId);
		remoteProc.setParamValue(2, (short) 1);
		remoteProc.setParamValue(3, app.getGlobalPool().getUserIDCode());
		remoteProc.setParamValue(4, sig.displayName);
		remoteProc.setParamValue(5, sig.signatureText);
		remoteProc.setParamValue(6, (short) sig.status);
		remoteProc.setParamValue(7, (short) sig.flags);
		remoteProc.setParamValue(8, (short) 0);
		if(sig.signatureId != 0){
			remoteProc.executeSql(2);
		}else{
			// A new signature takes the key returned by the procedure as its signatureId, so
			// saving it again afterwards sends 1 as the first parameter.
			sig.signatureId = remoteProc.executeSqlWithPKey();
		}
		remoteProc.close();
		
		// Only User_MessageSignatures is marked here, not the trusted source table that
		// markTablesDirty also covers.
		if(app.getGlobalPool().isLocalCachingEnabled()){
			app.getGlobalPool().getLocalDatabaseManager().getTableManager().setTablesDirty(app.getGlobalPool().getUserIDCode(), new String[]{"User_MessageSignatures"});
		}
		
		// true is returned whenever no exception is thrown; the execute result is not checked.
		return true;
		
	}

	
	
	public static boolean deleteSignature(MessageSignature sig, AbstractApplication app){
		RemoteProcedureInterface remoteProc = app.getGlobalPool().getRemoteProcedure("GV_UserMessageSignatures_420", 9, null);
		// The full signature is still sent in the other eight parameters, in the same order as in
		// saveSignature.
		remoteProc.setParamValue(0, (short) 2);
	
		remoteProc.setParamValue(1, sig.signatureId);
		remoteProc.setParamValue(2, (short) 1);
		remoteProc.setParamValue(3, app.getGlobalPool().getUserIDCode());
		remoteProc.setParamValue(4, sig.displayName);
		remoteProc.setParamValue(5, sig.signatureText);
		remoteProc.setParamValue(6, (short) sig.status);
		remoteProc.setParamValue(7, (short) sig.flags);
		remoteProc.setParamValue(8, (short) 0);
		remoteProc.executeSql(2);
		remoteProc.close();
		
		if(app.getGlobalPool().isLocalCachingEnabled()){
			app.getGlobalPool().getLocalDatabaseManager().getTableManager().setTablesDirty(app.getGlobalPool().getUserIDCode(), new String[]{"User_MessageSignatures"});
		}
		
		return true;
		
	}

	
	
	public static boolean saveTrustedSource(TrustedSource source, AbstractApplication app){
		RemoteProcedureInterface remoteProc = app.getGlobalPool().getRemoteProcedure("GV_UserMessageTrustedSource_730", 8, null);
		// Chooses 1 or 0 for the first parameter as saveSignature does, but executeSql(2) runs in
		// both cases, so a new source's id is not read back.
		if(source.id != 0){
			remoteProc.setParamValue(0, (short) 1);
		}else{
			remoteProc.setParamValue(0, (short) 0);
		}
	
		remoteProc.setParamValue(1, source.id);
		remoteProc.setParamValue(2, app.getGlobalPool().getUserIDCode());
		remoteProc.setParamValue(3, source.kind);
		remoteProc.setParamValue(4, source.status);
		remoteProc.setParamValue(5, source.parentId);
		remoteProc.setParamValue(6, source.name);
		remoteProc.setParamValue(7, source.sortOrder);
		remoteProc.executeSql(2);
		remoteProc.close();
		
		if(app.getGlobalPool().isLocalCachingEnabled()){
			app.getGlobalPool().getLocalDatabaseManager().getTableManager().setTablesDirty(app.getGlobalPool().getUserIDCode(), new String[]{"User_MessageTrustedSource"});
		}
		
		return true;
		
	}


	
	@Override
	public String toString(){
		// Gives the remote procedure name of the current query type.
		return RemoteProcedureNames[queryType];
	}
	


}
