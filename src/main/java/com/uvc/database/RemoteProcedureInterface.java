package com.uvc.database;

import java.util.Date;

/**
 * A GV_ procedure of the groupware server: parameters count from 0; after executeQuery the
 * procedure itself reads the rows.
 */
public interface RemoteProcedureInterface extends ResultSetInterface {

	public void setParamValue(int index, short value);

	public void setParamValue(int index, int value);

	public void setParamValue(int index, String value);

	public void setParamValue(int index, long value);

	public void setParamValue(int index, boolean value);

	/** A date parameter; withTime false keeps only the day. */
	public void setParamValue(int index, Date value, boolean withTime);

	/** A null parameter of the given java.sql.Types type. */
	public void setParamNullValue(int index, int sqlType);

	/** Makes this the procedure name with paramCount new (empty) parameters. */
	public void resetRemoteProcedure(String name, int paramCount, Object owner);

	/** Reads at most count rows; 0 reads all. */
	public void setRecordReqCount(int count);

	/** Shows failures to the user as well as logging them. */
	public void setShowWarningMessage(boolean show);

	/** Runs the procedure for its change in the background, without waiting for it. */
	public void executeSqlNoWait(int mode);

	/**
	 * Runs a search whose text the server matches in stored (possibly encrypted) texts; returns
	 * 0 on success.
	 */
	public int executeFindEncrypted(boolean purgeResultSet);

	/** Runs the procedure for its rows; returns 0 on success. */
	public int executeQuery(boolean purgeResultSet);

	/** Runs the procedure for its change; returns 0 on success. */
	public int executeSql(int mode);

	/** Runs an insert and returns the new row's code, or 0 on failure. */
	public int executeSqlWithPKey();
}
