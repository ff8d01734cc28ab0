package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * A ResultSetInterface over a JDBC result set.
 */
public class SqlResultSet implements ResultSetInterface {

	protected ResultSet resultSet;

	public boolean moveNext(){
		try{
			return resultSet != null && resultSet.next();
		}catch(SQLException e){
			UVCLogger.log(e, null, false);
			return false;
		}
	}

	public int getLong(int column){
		try{
			return resultSet.getInt(column + 1);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}

	public short getShort(int column){
		try{
			return resultSet.getShort(column + 1);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}

	public String getString(int column){
		try{
			return resultSet.getString(column + 1);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}

	public Date getDate(int column){
		try{
			return resultSet.getTimestamp(column + 1);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}

	public void close(){
		try{
			if(resultSet != null){
				resultSet.getStatement().close();
			}
		}catch(SQLException e){
			UVCLogger.log(e, null, false);
		}
		resultSet = null;
	}
}
