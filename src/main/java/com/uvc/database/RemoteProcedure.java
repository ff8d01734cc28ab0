package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Calls a GV_ procedure of the groupware server by name over JDBC.
 */
public class RemoteProcedure extends SqlResultSet implements RemoteProcedureInterface {

	private final Connection connection;
	private final String name;
	private final Object[] params;

	public RemoteProcedure(Connection connection, String name, int paramCount){
		this.connection = connection;
		this.name = name;
		params = new Object[paramCount];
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

	private CallableStatement call() throws SQLException{
		StringBuilder sql = new StringBuilder("CALL ").append(name).append('(');
		for(int i = 0; i < params.length; i++){
			sql.append(i == 0 ? "?" : ", ?");
		}
		CallableStatement stmt = connection.prepareCall(sql.append(')').toString());
		for(int i = 0; i < params.length; i++){
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}

	public int executeQuery(boolean purgeResultSet){
		close();
		try{
			resultSet = call().executeQuery();
			return 0;
		}catch(SQLException e){
			UVCLogger.log(e, name + ": " + e, false);
			return -1;
		}
	}

	public int executeSql(int mode){
		try(CallableStatement stmt = call()){
			stmt.execute();
			return 0;
		}catch(SQLException e){
			UVCLogger.log(e, name + ": " + e, false);
			return -1;
		}
	}

	public int executeSqlWithPKey(){
		try(CallableStatement stmt = call(); ResultSet keys = stmt.executeQuery()){
			return keys.next() ? keys.getInt(1) : 0;
		}catch(SQLException e){
			UVCLogger.log(e, name + ": " + e, false);
			return 0;
		}
	}

	public String toString(){
		return name;
	}
}
