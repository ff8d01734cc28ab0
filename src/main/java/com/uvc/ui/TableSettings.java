package com.uvc.ui;

/**
 * The saved state of a table's columns: which are shown and which one sorts the rows.
 */
public class TableSettings {

	/** The shown flag of each column, by model index; null keeps the columns as they are. */
	public boolean[] visibleColumns;
	/** The model index of the sort column, or -1. */
	public int sortColumn = -1;
	public boolean ascending = true;
}
