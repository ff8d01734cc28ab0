package com.uvc.ui.table;

import java.util.Date;

/**
 * A table cell: the shown text, its style, and the value it sorts by.
 */
public class CellValue implements Comparable {
	public String text;
	public CellIcon style;
	public Object sortValue;

	public CellValue(String text, CellIcon style, Object sortValue) {
		this.text = text;
		this.style = style;
		this.sortValue = sortValue;
	}

	/** Compares by sort value; text when neither has one. */
	public int compareTo(Object o) {
		Object other = o instanceof CellValue ? ((CellValue) o).sortValue : o;
		if (sortValue == null || other == null) {
			if (sortValue == null && other == null) {
				return String.valueOf(text).compareToIgnoreCase(o instanceof CellValue ? String.valueOf(((CellValue) o).text) : "");
			}
			return sortValue == null ? -1 : 1;
		}
		if (sortValue instanceof Comparable && sortValue.getClass().isInstance(other)) {
			return ((Comparable) sortValue).compareTo(other);
		}
		return sortValue.toString().compareToIgnoreCase(other.toString());
	}

	public String toString() {
		return text == null ? "" : text;
	}
}
