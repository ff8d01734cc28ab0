package com.uvc.gui.tree;

import com.uvc.gui.BasePanel;

/**
 * The panel of a tree cell renderer that shows several labels in one row.
 */
public class CellPanel extends BasePanel {

	public CellPanel(boolean opaque, boolean doubleBuffered){
		super(opaque, doubleBuffered);
	}
}
