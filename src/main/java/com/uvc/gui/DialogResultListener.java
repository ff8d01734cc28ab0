package com.uvc.gui;

/**
 * Told which option the user chose in an option dialog.
 */
public interface DialogResultListener {

	public void onResult(int option, int result);
}
