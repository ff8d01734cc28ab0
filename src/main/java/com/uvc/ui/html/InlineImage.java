package com.uvc.ui.html;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

/**
 * An image file shown inside a message: it is drawn at its own size, or shrunk (keeping its
 * proportions) to the width of the scroll pane's viewport when it is wider.
 */
public class InlineImage extends ImageIcon {
	final File file;
	final JScrollPane scrollPane;

	public InlineImage(File file, JScrollPane scrollPane) {
		super(file.getPath());
		this.file = file;
		this.scrollPane = scrollPane;
	}

	public File getFile() {
		return file;
	}

	int availableWidth() {
		int width = scrollPane != null ? scrollPane.getViewport().getExtentSize().width - 20 : 0;
		return width > 0 ? width : Integer.MAX_VALUE;
	}

	public int getIconWidth() {
		return Math.min(super.getIconWidth(), availableWidth());
	}

	public int getIconHeight() {
		int width = super.getIconWidth();
		if (width <= 0) {
			return super.getIconHeight();
		}
		return (int) ((long) super.getIconHeight() * getIconWidth() / width);
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		if (getImage() != null) {
			g.drawImage(getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() != null ? getImageObserver() : c);
		}
	}
}
