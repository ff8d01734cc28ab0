package com.uvc.gui.table;

/**
 * A row of a grouped table.
 */
public interface CellData {

	/** The object the row shows. */
	public Object getData();

	/** The group the row lies in, or null. */
	public CellListener getListener();
}
