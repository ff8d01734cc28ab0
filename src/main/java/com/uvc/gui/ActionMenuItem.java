package com.uvc.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item that shows an action.
 */
public class ActionMenuItem extends JMenuItem {

	public ActionMenuItem(Action action){
		super(action);
	}

	/** An action item; without withIcon it shows the action's text alone. */
	public ActionMenuItem(Action action, boolean withIcon){
		super(action);
		if(!withIcon){
			setIcon(null);
		}
	}
}
