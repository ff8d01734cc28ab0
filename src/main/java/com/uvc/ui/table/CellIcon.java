package com.uvc.ui.table;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

/**
 * How a cell is drawn: its icon, colours and font weight.
 */
public class CellIcon {
	public Font font;
	public Color foreground;
	public Color background;
	public Icon icon;
	public boolean bold;
	public boolean opaque;

	public CellIcon(Color foreground, Icon icon) {
		this.foreground = foreground;
		this.icon = icon;
	}

	public CellIcon(Font font, Color foreground, Color background, Icon icon, boolean bold, boolean opaque) {
		this.font = font;
		this.foreground = foreground;
		this.background = background;
		this.icon = icon;
		this.bold = bold;
		this.opaque = opaque;
	}

	/** A copy of style, to be changed without touching the shared one. */
	public CellIcon(CellIcon style) {
		this(style.font, style.foreground, style.background, style.icon, style.bold, style.opaque);
	}
}
