package com.uvc.ui;

/**
 * Receives the answer of an option dialog shown through Dialogs: the action id and the chosen option.
 */
public interface OptionListener {

	public void onOptionSelected(int action, int result);
}
