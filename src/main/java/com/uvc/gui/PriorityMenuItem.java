package com.uvc.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item of the message priority menu.
 */
public class PriorityMenuItem extends JMenuItem {

	public PriorityMenuItem(Action action){
		super(action);
	}
}
