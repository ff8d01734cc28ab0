package com.uvc.database;

/**
 * A GV_ procedure of the groupware server: parameters count from 0; after executeQuery the
 * procedure itself reads the rows.
 */
public interface RemoteProcedureInterface extends ResultSetInterface {

	public void setParamValue(int index, short value);

	public void setParamValue(int index, int value);

	public void setParamValue(int index, String value);

	/** Runs the procedure for its rows; returns 0 on success. */
	public int executeQuery(boolean purgeResultSet);

	/** Runs the procedure for its change; returns 0 on success. */
	public int executeSql(int mode);

	/** Runs an insert and returns the new row's code, or 0 on failure. */
	public int executeSqlWithPKey();
}
