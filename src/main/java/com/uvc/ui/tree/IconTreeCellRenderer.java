/*
 * Lets the default renderer set up each row first, then has an IconTreeNode replace the text, icon
 * and tooltip with its own; the expanded icon falls back to the plain one.
 */
package com.uvc.ui.tree;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders IconTreeNodes with their own icon, label and tooltip; other nodes as usual.
 */
public class IconTreeCellRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// This must run first, because it resets the text and icon that the lines below replace.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof IconTreeNode) {
			IconTreeNode node = (IconTreeNode) value;
			setText(node.getTreeLabel(tree, selected));
			Icon icon = expanded ? node.getExpandedIcon() : node.getIcon();
			// With no icon, the default leaf or folder icon that super chose stays.
			if (icon != null) {
				setIcon(icon);
			}
			setToolTipText(node.getToolTipText());
		}
		return this;
	}
}
