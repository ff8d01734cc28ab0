/*
 * Renders header cells with the base header renderer and adds a dark gray arrow icon to the cell
 * for model column 2, the sort-menu column. The view column is converted to a model index, so
 * moving columns keeps the arrow on that column.
 */
package app.messenger.ui;

import com.uvc.ui.icon.ArrowIcon;
import com.uvc.ui.renderer.HeaderRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

class SortHeaderRenderer extends HeaderRenderer {
	Icon sortIcon;
	final SortHeader header;

	SortHeaderRenderer(SortHeader sortHeader) {
		super();
		sortIcon = new ArrowIcon(Color.darkGray, Color.darkGray, Color.darkGray, 9, 1);
		header = sortHeader;
	}
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// the sort column shows the menu arrow
		if (table != null && table.convertColumnIndexToModel(column) == 2) {
			setIcon(sortIcon);
		}
		return this;
	}
}
