/*
 * Runs a named server procedure over one JDBC connection. The setters fill the parameter array by
 * 0-based index, call() turns it into a statement, and the execute methods run it. executeQuery
 * leaves the rows in the inherited resultSet, so callers read them with moveNext and the getters
 * and end with close. resetRemoteProcedure and the next executeQuery also call close first.
 * Failures are logged and, with showWarning set, also shown in a dialog. The int methods then
 * return -1, or 0 for executeSqlWithPKey.
 */
package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import javax.swing.JOptionPane;

/**
 * Calls a GV_ procedure of the groupware server by name over JDBC.
 */
public class RemoteProcedure extends SqlResultSet implements RemoteProcedureInterface {

	private final Connection connection;
	private String name;
	private Object[] params;
	/**
	 * SQL type used by setNull for each parameter; 0, the default, means a null parameter is bound
	 * with setObject instead.
	 */
	private int[] nullTypes;
	/**
	 * Passed to setMaxRows; 0, the default, sets no row limit.
	 */
	private int recordCount;
	private boolean showWarning;

	public RemoteProcedure(Connection connection, String name, int paramCount){
		this.connection = connection;
		this.name = name;
		params = new Object[paramCount];
		nullTypes = new int[paramCount];
	}

	public void resetRemoteProcedure(String name, int paramCount, Object owner){
		// Shuts the statement of any rows still open from the previous procedure before the arrays
		// are replaced.
		close();
		this.name = name;
		params = new Object[paramCount];
		nullTypes = new int[paramCount];
	}

	public void setParamValue(int index, short value){
		params[index] = Short.valueOf(value);
	}

	public void setParamValue(int index, int value){
		params[index] = Integer.valueOf(value);
	}

	public void setParamValue(int index, String value){
		params[index] = value;
	}

	public void setParamValue(int index, long value){
		params[index] = Long.valueOf(value);
	}

	public void setParamValue(int index, boolean value){
		params[index] = Boolean.valueOf(value);
	}

	public void setParamValue(int index, Date value, boolean withTime){
		if(value == null){
			setParamNullValue(index, Types.TIMESTAMP);
		}else if(withTime){
			params[index] = new Timestamp(value.getTime());
		}else{
			params[index] = new java.sql.Date(value.getTime());
		}
	}

	public void setParamNullValue(int index, int sqlType){
		params[index] = null;
		nullTypes[index] = sqlType;
	}

	public void setRecordReqCount(int count){
		recordCount = count;
	}

	public void setShowWarningMessage(boolean show){
		showWarning = show;
	}

	private void failed(SQLException e){
		UVCLogger.log(e, name + ": " + e, false);
		if(showWarning){
			JOptionPane.showMessageDialog(null, name + ": " + e.getMessage());
		}
	}

	/**
	 * Builds one placeholder per parameter, so three parameters give "CALL name(?, ?, ?)", and
	 * binds parameter i at JDBC index i + 1.
	 */
	private CallableStatement call() throws SQLException{
		StringBuilder sql = new StringBuilder("CALL ").append(name).append('(');
		for(int i = 0; i < params.length; i++){
			sql.append(i == 0 ? "?" : ", ?");
		}
		CallableStatement stmt = connection.prepareCall(sql.append(')').toString());
		for(int i = 0; i < params.length; i++){
			// A null with a recorded type goes through setNull; a null without one goes to
			// setObject.
			if(params[i] == null && nullTypes[i] != 0){
				stmt.setNull(i + 1, nullTypes[i]);
			}else{
				stmt.setObject(i + 1, params[i]);
			}
		}
		stmt.setMaxRows(recordCount);
		return stmt;
	}

	public int executeQuery(boolean purgeResultSet){
		close();
		CallableStatement stmt = null;
		try{
			stmt = call();
			resultSet = stmt.executeQuery();
			return 0;
		}catch(SQLException e){
			// The statement is closed here only on failure; on success it stays open with its rows
			// until close() shuts it.
			if(stmt != null){
				try{
					stmt.close();
				}catch(SQLException ignored){
				}
			}
			failed(e);
			return -1;
		}
	}

	public int executeFindEncrypted(boolean purgeResultSet){
		return executeQuery(purgeResultSet);
	}

	/** The parameters are bound now; the call runs on its own thread. */
	public void executeSqlNoWait(int mode){
		try{
			// Binding happens on the caller's thread, so parameters set after this call do not
			// reach the running statement.
			final CallableStatement stmt = call();
			new Thread(() -> {
				// The statement is closed when the background call ends, whether or not it fails.
				try(CallableStatement running = stmt){
					running.execute();
				}catch(SQLException e){
					failed(e);
				}
			}, name).start();
		}catch(SQLException e){
			failed(e);
		}
	}

	public int executeSql(int mode){
		try(CallableStatement stmt = call()){
			stmt.execute();
			return 0;
		}catch(SQLException e){
			failed(e);
			return -1;
		}
	}

	public int executeSqlWithPKey(){
		try(CallableStatement stmt = call(); ResultSet keys = stmt.executeQuery()){
			// The new code is the first column of the first row; with no row the result is 0, as
			// on failure.
			return keys.next() ? keys.getInt(1) : 0;
		}catch(SQLException e){
			failed(e);
			return 0;
		}
	}

	public String toString(){
		return name;
	}
}
