package com.uvc.ui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * A tool bar button that opens its popup menu below itself when pressed.
 */
public class MenuButton extends ActionButton {

	private JPopupMenu popupMenu;

	public MenuButton(Action action){
		this(action, null, true);
	}

	/** The icon, when given, replaces the action's; showText false hides the action's text. */
	public MenuButton(Action action, Icon icon, boolean showText){
		super(action);
		if(icon != null){
			setIcon(icon);
		}
		if(!showText){
			putClientProperty("hideActionText", Boolean.TRUE);
			setText(null);
		}
	}

	public void setPopupMenu(JPopupMenu menu){
		popupMenu = menu;
	}

	public JPopupMenu getPopupMenu(){
		return popupMenu;
	}

	protected void fireActionPerformed(ActionEvent event){
		if(popupMenu != null){
			popupMenu.show(this, 0, getHeight());
		}else{
			super.fireActionPerformed(event);
		}
	}
}
