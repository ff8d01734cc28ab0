package com.uvc.ui;

import javax.swing.JCheckBoxMenuItem;

/**
 * A menu item that shows a check mark when selected, such as the current sort column.
 */
public class SelectableMenuItem extends JCheckBoxMenuItem {

	public SelectableMenuItem(String text){
		super(text);
	}
}
