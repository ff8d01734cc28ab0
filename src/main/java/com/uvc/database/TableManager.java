package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of which cached tables are out of date, for each user, and fills a table again from
 * the server when it is read while out of date. A table not yet filled in this session counts as
 * out of date.
 */
public class TableManager {

	private final LocalDatabaseManager database;
	private Connection remoteConnection;
	private final Set filledTables = new HashSet();
	private final Map localChanges = new HashMap();

	TableManager(LocalDatabaseManager database, Connection remoteConnection){
		this.database = database;
		this.remoteConnection = remoteConnection;
	}

	/** Dirty tables are filled from connection from now on (the server's database after a reconnect). */
	public synchronized void setRemoteConnection(Connection connection){
		remoteConnection = connection;
	}

	private static String key(int userCode, String table){
		return userCode + ":" + table.toUpperCase();
	}

	public synchronized void setTablesDirty(int userCode, String[] tables){
		for(int i = 0; i < tables.length; i++){
			filledTables.remove(key(userCode, tables[i]));
		}
	}

	/** Records when a cached table was last changed locally (while working offline). */
	public synchronized void updateLocalLastModifiedDate(String table, Date date){
		localChanges.put(table.toUpperCase(), date);
	}

	/** When the cached table was last changed locally, or null. */
	public synchronized Date getLocalLastModifiedDate(String table){
		return (Date) localChanges.get(table.toUpperCase());
	}

	/**
	 * Tells whether the user's rows of table are out of date. With refresh set, an out-of-date
	 * table is first filled again from the server, and is then no longer out of date.
	 */
	public synchronized boolean isTableDirty(int userCode, String table, boolean refresh){
		if(filledTables.contains(key(userCode, table))){
			return false;
		}
		if(refresh && fill(userCode, table)){
			filledTables.add(key(userCode, table));
			return false;
		}
		return true;
	}

	/**
	 * Replaces the user's cached rows of table by the server's, creating the cached table on
	 * first use with the server table's columns.
	 */
	private boolean fill(int userCode, String table){
		Connection local = database.getPooledConnection(null, "TableManager.fill");
		if(local == null){
			return false;
		}
		boolean succeeded = false;
		try(PreparedStatement select = remoteConnection.prepareStatement("SELECT * FROM " + table + " WHERE UserCode = ?")){
			select.setInt(1, userCode);
			ResultSet rows = select.executeQuery();
			ResultSetMetaData columns = rows.getMetaData();
			StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
			StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
			for(int i = 1; i <= columns.getColumnCount(); i++){
				String type = columns.getColumnTypeName(i);
				if(type.startsWith("CHARACTER")){
					type += "(" + columns.getPrecision(i) + ")";
				}
				create.append(i > 1 ? ", " : "").append(columns.getColumnName(i)).append(' ').append(type);
				insert.append(i > 1 ? ", ?" : "?");
			}
			local.setAutoCommit(false);
			try(Statement stmt = local.createStatement()){
				stmt.execute(create.append(')').toString());
			}
			try(PreparedStatement delete = local.prepareStatement("DELETE FROM " + table + " WHERE UserCode = ?")){
				delete.setInt(1, userCode);
				delete.executeUpdate();
			}
			try(PreparedStatement copy = local.prepareStatement(insert.append(')').toString())){
				while(rows.next()){
					for(int i = 1; i <= columns.getColumnCount(); i++){
						copy.setObject(i, rows.getObject(i));
					}
					copy.executeUpdate();
				}
			}
			succeeded = true;
		}catch(SQLException e){
			UVCLogger.log(e, "filling " + table + ": " + e, false);
		}finally{
			database.releaseConnection(local, succeeded);
		}
		return succeeded;
	}
}
