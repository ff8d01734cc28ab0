package com.uvc.database;

import java.util.Date;

/**
 * Rows read from the groupware database or the local cache. Columns count from 0.
 */
public interface ResultSetInterface {

	public boolean moveNext();

	/** Reads an integer column; codes fit in an int. */
	public int getLong(int column);

	public short getShort(int column);

	public String getString(int column);

	/** Reads a text column; null reads as "". */
	public String getStringNoNull(int column);

	public byte[] getBlob(int column);

	public Date getDate(int column);

	public void close();
}
