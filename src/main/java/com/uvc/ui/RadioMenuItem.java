package com.uvc.ui;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * A radio button menu item driven by an action.
 */
public class RadioMenuItem extends JRadioButtonMenuItem {

	public RadioMenuItem(){
	}

	public RadioMenuItem(Action action){
		super(action);
	}
}
