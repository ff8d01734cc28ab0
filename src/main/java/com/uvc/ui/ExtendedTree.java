package com.uvc.ui;

import java.awt.event.MouseEvent;

import javax.swing.JTree;

/**
 * A tree that, with full row selection, selects a row when clicked anywhere across its width.
 */
public class ExtendedTree extends JTree {

	private boolean fullRowSelection;

	public void setFullRowSelection(boolean fullRowSelection){
		this.fullRowSelection = fullRowSelection;
	}

	protected void processMouseEvent(MouseEvent event){
		if(fullRowSelection && event.getID() == MouseEvent.MOUSE_PRESSED && getRowForLocation(event.getX(), event.getY()) == -1){
			int row = getClosestRowForLocation(event.getX(), event.getY());
			if(row != -1 && getRowBounds(row).contains(getRowBounds(row).x, event.getY())){
				setSelectionRow(row);
			}
		}
		super.processMouseEvent(event);
	}
}
