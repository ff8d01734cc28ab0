package com.uvc.ui;

import com.uvc.gui.icons.IconLoader;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button driven by an action; it does not take the focus when clicked, and its icon can be loaded by key.
 */
public class ActionButton extends JButton {

	public ActionButton(){
		setFocusable(false);
	}

	public ActionButton(Action action){
		super(action);
		setFocusable(false);
	}

	public void setIconKey(String key){
		setIcon(IconLoader.getIcon(key));
	}
}
