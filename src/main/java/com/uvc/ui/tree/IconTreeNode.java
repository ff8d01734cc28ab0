package com.uvc.ui.tree;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with an icon (and one for when it is expanded) and a tooltip.
 */
public class IconTreeNode extends com.uvc.gui.tree.StyledTreeNode {
	private Icon icon;
	private Icon expandedIcon;
	private String toolTipText;

	public IconTreeNode() {
		super();
	}

	public IconTreeNode(Object userObject) {
		super(userObject);
	}

	public IconTreeNode(Object userObject, Icon icon) {
		super(userObject);
		this.icon = icon;
	}

	public IconTreeNode(Object userObject, Icon icon, Icon expandedIcon, String toolTipText) {
		super(userObject);
		this.icon = icon;
		this.expandedIcon = expandedIcon;
		this.toolTipText = toolTipText;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getExpandedIcon() {
		return expandedIcon != null ? expandedIcon : getIcon();
	}

	public String getToolTipText() {
		return toolTipText;
	}

	/** The text the tree shows for this node. */
	public String getTreeLabel(JTree tree, boolean selected) {
		return toString();
	}
}
