package com.uvc.ui;

/**
 * Receives the answer of a confirm dialog shown through Dialogs: the action id and the chosen option.
 */
public interface DialogCallback {

	public void handleAction(int action, int result);
}
