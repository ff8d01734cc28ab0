/*
 * Draws a text centred in a filled rounded badge that is size pixels high and as wide as the text
 * needs, measured in a font derived from size. With text null the icon is 0 by 0 and paints
 * nothing.
 */
package com.uvc.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * A rounded badge showing a count, such as the unread messages of a folder.
 */
public class CountBadgeIcon implements Icon {

	private String text;
	private int size = 14;
	private Color background = Color.gray;
	private Color foreground = Color.white;

	public void setText(String text){
		this.text = text;
	}

	/** The height of the badge. */
	public void setIconSize(int size){
		this.size = size;
	}

	public void setColors(Color background, Color foreground){
		this.background = background;
		this.foreground = foreground;
	}

	private Font font(){
		// The font is 4 points below the badge height but at least 8: size 14 gives 10.
		return new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size - 4));
	}

	public int getIconWidth(){
		if(text == null){
			return 0;
		}
		// The text is measured on the graphics of a throwaway 1 by 1 image, since this method is
		// given no graphics.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		int width = g.getFontMetrics(font()).stringWidth(text);
		g.dispose();
		// Text width plus half the height plus 4, never narrower than size, so a short count gives
		// a circle: size 14 with text width 7 gives max(14, 18) = 18.
		return Math.max(size, width + size / 2 + 4);
	}

	public int getIconHeight(){
		return text == null ? 0 : size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y){
		if(text == null){
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int width = getIconWidth();
		g2.setColor(background);
		// An arc as large as the height rounds the ends completely.
		g2.fillRoundRect(x, y, width, size, size, size);
		g2.setColor(foreground);
		g2.setFont(font());
		FontMetrics metrics = g2.getFontMetrics();
		// The baseline sits at y + (size + ascent - descent) / 2, which centres the glyph box
		// vertically in the badge.
		g2.drawString(text, x + (width - metrics.stringWidth(text)) / 2, y + (size + metrics.getAscent() - metrics.getDescent()) / 2);
		g2.dispose();
	}
}
