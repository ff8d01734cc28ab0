package com.uvc.gui.table;

/**
 * A group row of a grouped table; rows and groups below it point to it.
 */
public interface CellListener {

	/** The group this group lies in, or null at the top. */
	public CellListener getParent();
}
