/*
 * Adapts a JDBC ResultSet to ResultSetInterface. The getters add 1 to the 0-based column, so
 * column 0 reads JDBC column 1, and they turn a SQLException into an IllegalStateException.
 * moveNext and close log the exception instead. Subclasses such as RemoteProcedure set resultSet,
 * and close shuts its statement and clears it.
 */
package com.uvc.database;

import com.uvc.utils.UVCLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * A ResultSetInterface over a JDBC result set.
 */
public class SqlResultSet implements ResultSetInterface {

	/**
	 * Null until a subclass sets it; moveNext then returns false.
	 */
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

	/**
	 * Sets a TIMESTAMP parameter (1-based index); null sets SQL NULL, dayOnly drops the time of
	 * day.
	 */
	public static void setTimestamp(PreparedStatement stmt, int index, Date date, boolean dayOnly) throws SQLException{
		if(date == null){
			stmt.setNull(index, Types.TIMESTAMP);
		}else if(dayOnly){
			// Goes through java.sql.Date and LocalDate to midnight of that day in the default time
			// zone, so 14:30 becomes 00:00 of the same day.
			stmt.setTimestamp(index, new Timestamp(java.sql.Date.valueOf(new java.sql.Date(date.getTime()).toLocalDate()).getTime()));
		}else{
			stmt.setTimestamp(index, new Timestamp(date.getTime()));
		}
	}

	public String getStringNoNull(int column){
		String value = getString(column);
		return value != null ? value : "";
	}

	public byte[] getBlob(int column){
		try{
			return resultSet.getBytes(column + 1);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}

	public Date getDate(int column){
		try{
			// Read as a Timestamp, which keeps the time of day and is itself a Date.
			return resultSet.getTimestamp(column + 1);
		}catch(SQLException e){
			throw new IllegalStateException(e);
		}
	}

	public void close(){
		try{
			if(resultSet != null){
				// Closing the statement also closes its result set, so the rows and the statement
				// end together.
				resultSet.getStatement().close();
			}
		}catch(SQLException e){
			UVCLogger.log(e, null, false);
		}
		resultSet = null;
	}
}
