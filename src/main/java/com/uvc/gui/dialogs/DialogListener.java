package com.uvc.gui.dialogs;

import java.awt.Window;

/**
 * Told the result of a dialog, and where a window hosting a detail panel was placed.
 */
public interface DialogListener {

	/** The dialog of kind type closed with the JOptionPane option action. */
	public void onDialogResult(int type, int action);

	/** The window has been placed on screen; index and restored tell which of several windows and how. */
	public default void onPosition(Window window, int index, boolean restored){
	}
}
