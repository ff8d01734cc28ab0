package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The local cache: an embedded H2 database in the user's folder holding copies of the user's
 * server tables.
 */
public class LocalDatabaseManager {

	private final JdbcConnectionPool connections;
	private final TableManager tableManager;

	/**
	 * Opens the cache in file (a path without extension); remoteConnection is where dirty tables
	 * are filled again from.
	 */
	public LocalDatabaseManager(String file, Connection remoteConnection){
		connections = JdbcConnectionPool.create("jdbc:h2:" + file, "sa", "");
		tableManager = new TableManager(this, remoteConnection);
	}

	public Connection getPooledConnection(Object owner, String tag){
		try{
			return connections.getConnection();
		}catch(SQLException e){
			UVCLogger.log(e, tag + ": " + e, false);
			return null;
		}
	}

	/**
	 * Gives the connection back; the open work of a connection whose work failed is rolled back.
	 */
	public void releaseConnection(Connection connection, boolean succeeded){
		try{
			if(!connection.getAutoCommit()){
				if(!succeeded){
					connection.rollback();
				}
				connection.setAutoCommit(true);
			}
			connection.close();
		}catch(SQLException e){
			UVCLogger.log(e, null, false);
		}
	}

	/** The local database searches message bodies too (the cached User_Messages holds them). */
	public boolean isFullTextEngineSupported(){
		return true;
	}

	public TableManager getTableManager(){
		return tableManager;
	}

	public void close(){
		connections.dispose();
	}
}
