package com.uvc.gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The base of the program's own frames (such as the chat window).
 */
public class BaseFrame extends JFrame {

	/** The kind of frame, set by the subclass (1 for a chat window). */
	protected int frameType;

	/** Gives the frame's components the current look and feel. */
	public void updateUI(){
		SwingUtilities.updateComponentTreeUI(getRootPane());
	}

	/**
	 * Shows the frame without taking the focus from the window the user works in; iconified
	 * when iconified is set (the desktop then shows it in the task bar).
	 */
	public void showFrame(boolean iconified){
		if(iconified){
			setExtendedState(getExtendedState() | ICONIFIED);
		}
		setAutoRequestFocus(false);
		setVisible(true);
		setAutoRequestFocus(true);
	}

	/** Finishes the frame once it is first shown: lays it out again. */
	protected void completeInitialization(){
		validate();
	}
}
