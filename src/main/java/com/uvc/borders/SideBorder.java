/*
 * Paints a one-pixel line along each chosen edge of a component, and reports an inset of 1 on each
 * drawn side and 0 elsewhere, so the content is laid out inside the lines. The colour is the one
 * given, else the look's "controlShadow" colour, else gray.
 */
package com.uvc.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A one pixel line on the chosen sides; a null colour follows the look's shadow colour.
 */
public class SideBorder extends AbstractBorder {
	final boolean top;
	final boolean left;
	final boolean bottom;
	final boolean right;
	final Color color;

	public SideBorder(boolean top, boolean left, boolean bottom, boolean right, Color color) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.color = color;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color lineColor = color != null ? color : UIManager.getColor("controlShadow");
		// Gray is used when no colour was given and the look defines no controlShadow colour.
		g.setColor(lineColor != null ? lineColor : Color.gray);
		if (top) {
			// The last pixel inside the area is at x + width - 1; for example, x 0 and width 10
			// draw columns 0 to 9.
			g.drawLine(x, y, x + width - 1, y);
		}
		if (bottom) {
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		}
		if (left) {
			g.drawLine(x, y, x, y + height - 1);
		}
		if (right) {
			g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		}
	}

	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		// The insets match the lines drawn, so a border with only top and bottom gives Insets(1,
		// 0, 1, 0).
		insets.top = top ? 1 : 0;
		insets.left = left ? 1 : 0;
		insets.bottom = bottom ? 1 : 0;
		insets.right = right ? 1 : 0;
		return insets;
	}
}
