package com.uvc.services;

import javax.swing.Action;

/**
 * The status bar of the main window.
 */
public interface StatusBarInterface {

	public enum ActionType {BUSYSTATUS, NOTIFYMESSAGE}

	public enum Status {BUSY, CONNECTED, NOCHANGE}

	public enum ProgressBarState {INDETERMINATE, NORMAL, NONE}

	/**
	 * Shows text in the given slot; status BUSY shows the busy mark, and action, when given, runs
	 * on a click on the text.
	 */
	public void updateStatusBar(ActionType type, int slot, String text, Status status, Action action);

	public void updateTaskbarProgressBarStatus(long value, long maximum, ProgressBarState state);
}
