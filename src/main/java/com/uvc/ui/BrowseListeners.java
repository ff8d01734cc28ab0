package com.uvc.ui;

import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;

/**
 * Listeners for browse dialogs.
 */
public final class BrowseListeners {

	/** Puts the chosen path (the event's command) into the text field. */
	public static ActionListener getTextFieldBrowseListener(JTextComponent field){
		return event -> field.setText(event.getActionCommand());
	}
}
