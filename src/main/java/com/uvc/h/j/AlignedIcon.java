/*
 * Wraps an icon in a box of fixed size so that icons of different sizes line up. setIcon changes
 * only the inner icon and its alignment, never the box. Painting resolves LEADING and TRAILING by
 * the component's orientation, and treats a null component as left to right.
 */
package com.uvc.h.j;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * An icon of fixed size that paints another icon inside it, aligned left, centre or right and
 * centred vertically.
 */
public class AlignedIcon implements Icon {
	private Icon icon;
	private int alignment = SwingConstants.CENTER;
	private final int width;
	private final int height;

	public AlignedIcon(Icon icon, int width, int height) {
		this.icon = icon;
		this.width = width;
		this.height = height;
	}

	public void setIcon(Icon icon, int alignment) {
		this.icon = icon;
		this.alignment = alignment;
	}

	public Icon getIcon() {
		return icon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon == null) {
			return;
		}
		int left = x;
		boolean leftToRight = c == null || c.getComponentOrientation().isLeftToRight();
		int side = alignment;
		if (side == SwingConstants.LEADING) {
			side = leftToRight ? SwingConstants.LEFT : SwingConstants.RIGHT;
		} else if (side == SwingConstants.TRAILING) {
			side = leftToRight ? SwingConstants.RIGHT : SwingConstants.LEFT;
		}
		// Any alignment other than LEFT or RIGHT centres. With a box 20 wide, a 16-pixel icon and
		// x 0, it paints at 2 when centred and at 4 when RIGHT.
		if (side == SwingConstants.RIGHT) {
			left = x + width - icon.getIconWidth();
		} else if (side != SwingConstants.LEFT) {
			left = x + (width - icon.getIconWidth()) / 2;
		}
		// An icon taller than the box gets a negative offset and spills out evenly above and
		// below.
		icon.paintIcon(c, g, left, y + (height - icon.getIconHeight()) / 2);
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}
}
