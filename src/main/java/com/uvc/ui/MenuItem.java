package com.uvc.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item driven by an action or showing a plain text.
 */
public class MenuItem extends JMenuItem {

	public MenuItem(){
	}

	public MenuItem(String text){
		super(text);
	}

	public MenuItem(Action action){
		super(action);
	}

	/** An action item; without withIcon it shows the action's text alone. */
	public MenuItem(Action action, boolean withIcon){
		super(action);
		if(!withIcon){
			setIcon(null);
		}
	}

	/** An action item whose text gets the suffix (such as "...") appended. */
	public MenuItem(Action action, String suffix){
		super(action);
		if(suffix != null && getText() != null){
			setText(getText() + suffix);
		}
	}
}
