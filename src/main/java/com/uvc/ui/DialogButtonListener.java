package com.uvc.ui;

/**
 * Receives the button pressed in an option dialog shown through Dialogs: the action id and the option.
 */
public interface DialogButtonListener {

	public void buttonClicked(int action, int result);
}
