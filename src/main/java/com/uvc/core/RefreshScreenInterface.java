package com.uvc.core;

/**
 * A screen that reloads what it shows on request.
 */
public interface RefreshScreenInterface {

	/** NORMAL: the data changed; UPDATEPREF2: the account settings changed; UPDATEPREFFOLDERS: the folder settings changed. */
	public enum RefreshType {NORMAL, UPDATEPREF2, UPDATEPREFFOLDERS}

	public void refreshScreen(RefreshType type, Object data);
}
