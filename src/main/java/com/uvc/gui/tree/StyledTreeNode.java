package com.uvc.gui.tree;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with its own icon, text colour, font and unread count, which the tree renderers
 * show. Subclasses may compute them instead.
 */
public class StyledTreeNode extends DefaultMutableTreeNode implements DisplayTextNode {

	private Icon icon;
	private Color textColor;
	private Font font;
	private int unreadCount;

	public StyledTreeNode(){
	}

	public StyledTreeNode(Object userObject){
		super(userObject);
	}

	public Icon getIcon(){
		return icon;
	}

	public void setIcon(Icon icon){
		this.icon = icon;
	}

	public Color getTextColor(){
		return textColor;
	}

	public void setTextColor(Color textColor){
		this.textColor = textColor;
	}

	public void setFont(Font font){
		this.font = font;
	}

	public int getUnreadCount(){
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount){
		this.unreadCount = unreadCount;
	}

	/** The icon the renderer shows. */
	public Icon getNodeIcon(){
		return getIcon();
	}

	/** The font the renderer shows, null for the tree's font. */
	public Font getNodeFont(){
		return font;
	}

	/** The text colour the renderer shows, null for the tree's colour. */
	public Color getNodeColor(){
		return getTextColor();
	}

	/** The text the tree shows for the node. */
	public String getTreeLabel(JTree tree, boolean selected){
		return toString();
	}

	public String getDisplayText(JTree tree, boolean selected){
		return getTreeLabel(tree, selected);
	}
}
