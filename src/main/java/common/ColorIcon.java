/*
 * Paints a square of the given size, filled with one colour inset by a pixel and outlined in a
 * darker shade of it.
 */
package common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/**
 * A square of one colour with a darker edge.
 */
public class ColorIcon implements Icon {

	private final Color color;
	private final int size;

	public ColorIcon(Color color, int size){
		this.color = color;
		this.size = size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y){
		g.setColor(color);
		// For size 16 the fill covers 14 pixels from x+1 and the outline spans x+1 to x+14,
		// leaving the edge pixels at x and x+15 unpainted.
		g.fillRect(x + 1, y + 1, size - 2, size - 2);
		g.setColor(color.darker());
		g.drawRect(x + 1, y + 1, size - 3, size - 3);
	}

	public int getIconWidth(){
		return size;
	}

	public int getIconHeight(){
		return size;
	}
}
