package common.data;

import com.uvc.core.AbstractApplication;
import com.uvc.database.ResultSetInterface;
import com.uvc.database.SqlResultSet;
import com.uvc.services.GlobalPoolInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * A query that reads either the local cache or the server: a subclass gives queryLocal() and
 * queryRemote(), and queryType() chooses. A local query reads its rows itself.
 */
public abstract class BaseQuery extends SqlResultSet {

	protected int userCode;
	protected GlobalPoolInterface globalPool;
	protected boolean failed;

	private final boolean cacheable;
	private final String[] tableNames;
	private Connection localConnection;

	/**
	 * userRef is the user whose rows are read; tables are the cached tables that the local
	 * queries read, procedures the server procedures of the remote ones.
	 */
	public BaseQuery(int userRef, AbstractApplication app, boolean cacheable, String[] tables, String[] procedures){
		userCode = userRef;
		globalPool = app.getGlobalPool();
		this.cacheable = cacheable;
		tableNames = tables;
	}

	public abstract ResultSetInterface queryLocal();

	public abstract ResultSetInterface queryRemote();

	/**
	 * Reads the local cache when it is on, the server otherwise. Returns null on failure.
	 */
	public ResultSetInterface queryType(){
		if(cacheable && globalPool.isLocalCachingEnabled()){
			return queryLocal();
		}
		return queryRemote();
	}

	public ResultSetInterface execute(){
		return queryType();
	}

	public ResultSetInterface openResultSet(){
		return queryType();
	}

	/**
	 * Prepares sql on the local cache, after filling again each out-of-date table that it reads.
	 */
	protected PreparedStatement prepareLocalStatement(String sql) throws SQLException{
		for(int i = 0; i < tableNames.length; i++){
			if(Pattern.compile("\\b" + tableNames[i] + "\\b").matcher(sql).find()){
				globalPool.getLocalDatabaseManager().getTableManager().isTableDirty(userCode, tableNames[i], true);
			}
		}
		localConnection = globalPool.getLocalDatabaseManager().getPooledConnection(null, toString());
		return localConnection.prepareStatement(sql);
	}

	protected void executeLocalStatement(PreparedStatement stmt) throws SQLException{
		resultSet = stmt.executeQuery();
	}

	public void close(){
		super.close();
		if(localConnection != null){
			globalPool.getLocalDatabaseManager().releaseConnection(localConnection, !failed);
			localConnection = null;
		}
	}
}
