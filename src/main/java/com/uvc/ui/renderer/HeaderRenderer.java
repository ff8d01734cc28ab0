/*
 * Renders table header cells as opaque, leading-aligned labels with the value's text, taking font
 * and colours from the table's header or, with no table, from the look and feel's TableHeader
 * defaults.
 */
package com.uvc.ui.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Draws a table header cell with the look's header font, colours and border.
 */
public class HeaderRenderer extends DefaultTableCellRenderer {

	public HeaderRenderer() {
		super();
		setHorizontalAlignment(SwingConstants.LEADING);
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JTableHeader header = table != null ? table.getTableHeader() : null;
		setText(value == null ? "" : value.toString());
		// The one renderer is reused for every cell, so any icon is cleared on each call.
		setIcon(null);
		setFont(header != null ? header.getFont() : UIManager.getFont("TableHeader.font"));
		setForeground(header != null ? header.getForeground() : UIManager.getColor("TableHeader.foreground"));
		setBackground(header != null ? header.getBackground() : UIManager.getColor("TableHeader.background"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setOpaque(true);
		return this;
	}
}
