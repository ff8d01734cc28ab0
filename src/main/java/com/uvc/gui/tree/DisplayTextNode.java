package com.uvc.gui.tree;

import javax.swing.JTree;

/**
 * A tree node that gives the text a renderer shows for it.
 */
public interface DisplayTextNode {

	public String getDisplayText(JTree tree, boolean selected);
}
