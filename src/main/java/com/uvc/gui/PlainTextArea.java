package com.uvc.gui;

import javax.swing.JTextArea;

/**
 * A text area that shows plain text wrapped at words.
 */
public class PlainTextArea extends JTextArea {

	public PlainTextArea(){
		setLineWrap(true);
		setWrapStyleWord(true);
	}
}
