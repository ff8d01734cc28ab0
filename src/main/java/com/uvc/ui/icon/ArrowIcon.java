/*
 * Paints a filled, outlined triangle in a square of size pixels, pointing the way the direction
 * value says; any value other than UP, LEFT or RIGHT draws it pointing down. Its base spans the
 * whole size and its depth is half of it, centred on the other axis. On a disabled component both
 * fill and outline use the disabled colour.
 */
package com.uvc.ui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

/**
 * A small filled triangle pointing up, down, left or right.
 */
public class ArrowIcon implements javax.swing.Icon {
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	final Color fill;
	final Color outline;
	final Color disabled;
	final int size;
	final int direction;

	public ArrowIcon(Color fill, Color outline, Color disabled, int size, int direction) {
		this.fill = fill;
		this.outline = outline;
		this.disabled = disabled;
		this.size = size;
		this.direction = direction;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Example: size 16 gives half 8 and an offset of (16 - 8) / 2 = 4, so an UP arrow at y 0
		// has its tip at y 4 and its base at y 12.
		int half = size / 2;
		Polygon p = new Polygon();
		int top = y + (size - half) / 2;
		int left = x + (size - half) / 2;
		switch (direction) {
		case UP:
			p.addPoint(x, top + half);
			p.addPoint(x + size - 1, top + half);
			p.addPoint(x + half, top);
			break;
		case LEFT:
			p.addPoint(left + half, y);
			p.addPoint(left + half, y + size - 1);
			p.addPoint(left, y + half);
			break;
		case RIGHT:
			p.addPoint(left, y);
			p.addPoint(left, y + size - 1);
			p.addPoint(left + half, y + half);
			break;
		default:
			p.addPoint(x, top);
			p.addPoint(x + size - 1, top);
			p.addPoint(x + half, top + half);
		}
		// Drawing goes to a copy of the graphics so the antialiasing hint and colours don't leak
		// to the caller; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// With no component, as when painted into an offscreen image, the arrow counts as enabled.
		boolean enabled = c == null || c.isEnabled();
		g2.setColor(enabled ? fill : disabled);
		g2.fillPolygon(p);
		g2.setColor(enabled ? outline : disabled);
		g2.drawPolygon(p);
		g2.dispose();
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}
}
