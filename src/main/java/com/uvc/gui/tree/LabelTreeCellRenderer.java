/*
 * Renders every tree row with one shared opaque label, resetting text, font, icon and colours on
 * each call so nothing carries over from the previous row. A StyledTreeNode may set the icon and
 * font, and the text colour when the row is not selected.
 */
package com.uvc.gui.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders a tree row with one label: the text of the value and, for a StyledTreeNode, its icon,
 * font and colour.
 */
public class LabelTreeCellRenderer implements TreeCellRenderer {

	private final JLabel label = new JLabel();

	public LabelTreeCellRenderer(){
		label.setOpaque(true);
	}

	public JLabel getLabel(){
		return label;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus){
		label.setText(value == null ? "" : value.toString());
		label.setFont(tree.getFont());
		// Only styled nodes set an icon, so it is cleared first.
		label.setIcon(null);
		// Selected rows take the look-and-feel selection colour; a node colour replaces only the
		// unselected one.
		Color foreground = selected ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground();
		if(value instanceof StyledTreeNode){
			StyledTreeNode node = (StyledTreeNode) value;
			label.setIcon(node.getNodeIcon());
			Font font = node.getNodeFont();
			if(font != null){
				label.setFont(font);
			}
			if(!selected && node.getNodeColor() != null){
				foreground = node.getNodeColor();
			}
		}
		label.setForeground(foreground);
		label.setBackground(selected ? UIManager.getColor("Tree.selectionBackground") : tree.getBackground());
		label.setComponentOrientation(tree.getComponentOrientation());
		return label;
	}
}
