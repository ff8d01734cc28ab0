package com.uvc.ui;

/**
 * Receives the answer of a confirm dialog shown through Dialogs: the action id and the chosen option.
 */
public interface ConfirmationListener {

	public void handleConfirmation(int action, int result);
}
