package com.uvc.gui.tree;

import javax.swing.JLabel;

/**
 * A label of a tree cell renderer: transparent, so the row's painting shows behind it.
 */
public class CellLabel extends JLabel {

	public CellLabel(){
		setOpaque(false);
	}
}
