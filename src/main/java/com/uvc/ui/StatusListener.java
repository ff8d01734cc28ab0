package com.uvc.ui;

/**
 * Receives the answer of a dialog shown through Dialogs: the action id and the chosen option.
 */
public interface StatusListener {

	public void onStatusChanged(int action, int result);
}
