package com.uvc.h;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * A text area for plain text in a fixed-width font, wrapping at word boundaries.
 */
public class CustomTextArea extends JTextArea {

	public CustomTextArea() {
		super();
		setLineWrap(true);
		setWrapStyleWord(true);
		Font font = getFont();
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, font != null ? font.getSize() : 12));
	}
}
