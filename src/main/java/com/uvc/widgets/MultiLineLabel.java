package com.uvc.widgets;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label whose text wraps at word boundaries; it asks for the height of the given number of rows.
 */
public class MultiLineLabel extends JLabel {
	static final int WIDTH = 320;
	final int rows;

	public MultiLineLabel(int rows) {
		super();
		this.rows = rows;
		setVerticalAlignment(TOP);
	}

	public void setText(String text) {
		if (text != null && !text.startsWith("<html>")) {
			text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
		}
		super.setText(text);
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		int lineHeight = getFontMetrics(getFont()).getHeight();
		int lines = Math.max(rows, (size.width + WIDTH - 1) / WIDTH);
		return new Dimension(Math.min(size.width, WIDTH), Math.max(size.height, lines * lineHeight));
	}
}
