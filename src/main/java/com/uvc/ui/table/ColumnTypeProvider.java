package com.uvc.ui.table;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of row objects. A subclass gives each cell through getCellValue (or
 * getDisplayValue / cellValue); the rows sort by a column's getSortValue.
 */
public abstract class ColumnTypeProvider extends AbstractTableModel {
	protected JTable table;
	private List rows;
	private int sortColumn = -1;
	private int defaultSortColumn = -1;
	private boolean ascending = true;
	private boolean sorting;
	/** The column the rows are grouped by; -1 for none. */
	protected int groupColumn = -1;
	/** The column a selected row sorts every column by; -1 for none. */
	protected int attentionColumn = -1;

	public ColumnTypeProvider(JTable table) {
		this.table = table;
	}

	public JTable getTable() {
		return table;
	}

	public List getRows() {
		return rows;
	}

	protected List getRowData() {
		return rows;
	}

	/** Sets the rows and sorts them by the current sort column. */
	public void setRows(List rows) {
		this.rows = rows;
		if (rows != null && sortColumn >= 0) {
			sortRows();
		}
		fireTableDataChanged();
	}

	public int getRowCount() {
		return getRows() == null ? 0 : getRows().size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= getRowCount()) {
			return "";
		}
		return getCellValue(getRows().get(rowIndex), columnIndex);
	}

	public Object getCellValue(Object row, int columnIndex) {
		return getDisplayValue(row, columnIndex);
	}

	public Object getDisplayValue(Object row, int columnIndex) {
		return cellValue(row, columnIndex);
	}

	public Object cellValue(Object row, int columnIndex) {
		return "";
	}

	public void setCellValue(Object value, Object row, int columnIndex) {
	}

	public boolean canEditCell(Object row, int columnIndex) {
		return false;
	}

	/** True for a cell that toggles on one click (a check box cell). */
	public boolean isToggleCell(int rowIndex, int columnIndex) {
		return false;
	}

	public Object getSortValue(Object row, int columnIndex, boolean isSelected) {
		return getCellValue(row, columnIndex);
	}

	public void notifyRowsInserted(int firstRow, int lastRow) {
		fireTableRowsInserted(firstRow, lastRow);
	}

	public void setAttentionColumn(int column) {
		attentionColumn = column;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(int column) {
		sortColumn = column;
	}

	public int getDefaultSortColumn() {
		return defaultSortColumn;
	}

	public void setDefaultSortColumn(int column) {
		defaultSortColumn = column;
		if (sortColumn == -1) {
			sortColumn = column;
		}
	}

	public boolean isAscending() {
		return ascending;
	}

	/** True while the rows are being sorted. */
	public boolean isSorting() {
		return sorting;
	}

	/** Sorts the rows by column, keeping the table's selected rows selected. */
	public void sortColumn(int column, boolean ascending) {
		sortColumn = column;
		this.ascending = ascending;
		if (rows == null || column < 0) {
			fireTableDataChanged();
			return;
		}
		List selected = new java.util.ArrayList();
		if (table != null) {
			int[] indexes = table.getSelectedRows();
			for (int i = 0; i < indexes.length; i++) {
				if (indexes[i] < rows.size()) {
					selected.add(rows.get(indexes[i]));
				}
			}
		}
		sortRows();
		fireTableDataChanged();
		if (table != null && !selected.isEmpty()) {
			table.clearSelection();
			for (int i = 0; i < selected.size(); i++) {
				int index = rows.indexOf(selected.get(i));
				if (index >= 0) {
					table.addRowSelectionInterval(index, index);
				}
			}
		}
	}

	private void sortRows() {
		final int column = sortColumn;
		sorting = true;
		try {
			Collections.sort(rows, new Comparator() {
				public int compare(Object a, Object b) {
					int result = compareValues(getSortValue(a, column, false), getSortValue(b, column, false));
					return ascending ? result : -result;
				}
			});
		} finally {
			sorting = false;
		}
	}

	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a instanceof Comparable && (a instanceof CellValue || a.getClass().isInstance(b))) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}
}
