package com.uvc.ui;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item driven by an action.
 */
public class CheckMenuItem extends JCheckBoxMenuItem {

	public CheckMenuItem(){
	}

	public CheckMenuItem(Action action){
		super(action);
	}
}
