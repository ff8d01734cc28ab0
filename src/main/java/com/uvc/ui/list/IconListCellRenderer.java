package com.uvc.ui.list;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import com.uvc.gui.model.ListItem;
import com.uvc.ui.tree.IconTreeNode;

/**
 * Renders list and combo entries with their icon: a ListItem's or an IconTreeNode's; other
 * values show as text.
 */
public class IconListCellRenderer extends DefaultListCellRenderer {

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ListItem) {
			setIcon(((ListItem) value).getIcon());
		} else if (value instanceof IconTreeNode) {
			setIcon(((IconTreeNode) value).getIcon());
		}
		return this;
	}
}
