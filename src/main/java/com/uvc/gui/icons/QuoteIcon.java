/*
 * Paints two gray quote marks on a fixed 14 by 12 icon, 6 pixels apart, each a 5 pixel dot with a
 * triangular tail hanging below it.
 */
package com.uvc.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * The mark of a quoted block: two small opening quotes.
 */
public class QuoteIcon implements Icon {

	public int getIconWidth(){
		return 14;
	}

	public int getIconHeight(){
		return 12;
	}

	public void paintIcon(Component c, Graphics g, int x, int y){
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.gray);
		for(int i = 0; i < 2; i++){
			int left = x + 2 + i * 6;
			g2.fillOval(left, y + 2, 5, 5);
			// The tail runs from the dot's middle line (y + 5) down to a point at y + 10, two
			// pixels right of the dot's left edge.
			g2.fillPolygon(new int[]{left, left + 2, left + 5}, new int[]{y + 5, y + 10, y + 5}, 3);
		}
		g2.dispose();
	}
}
