/*
 * Draws an image centred in a square of size pixels; with a style it first fills a rounded
 * rectangle with the style's background, clips the image to that shape and then strokes the border
 * over it, while with no style only the image is drawn. The image is never scaled, so a picture
 * larger than size spills past the square unless the frame clips it. The style can be swapped
 * after construction; the image and placeholder flag stay fixed.
 */
package com.uvc.ui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A contact picture centred in a square; with a style it gets a rounded frame and a light
 * backdrop, with no style it is drawn plain.
 */
public class AvatarIcon implements Icon {

	/** The frame of an avatar. */
	public static class Style {
		public final Color border;
		public final Color background;
		public final int arc;

		public Style(Color border, Color background, int arc) {
			this.border = border;
			this.background = background;
			this.arc = arc;
		}
	}

	public static final Style DEFAULT_STYLE = new Style(new Color(180, 180, 180), Color.white, 8);
	final Image image;
	final int size;
	private Style style;
	final boolean placeholder;

	public AvatarIcon(Image image, int size, Style style, boolean placeholder) {
		// Going through ImageIcon waits for the image to load, so paintIcon can read its width and
		// height.
		this.image = image != null ? new ImageIcon(image).getImage() : null;
		this.size = size;
		this.style = style;
		this.placeholder = placeholder;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public Style getStyle() {
		return style;
	}

	public Image getImage() {
		return image;
	}

	/** True for the default picture shown while a contact has none. */
	public boolean isPlaceholder() {
		return placeholder;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RoundRectangle2D frame = null;
		if (style != null) {
			// The frame is one pixel short of size on each axis so the border stroked along its
			// right and bottom edges lands inside the icon's bounds.
			frame = new RoundRectangle2D.Float(x, y, size - 1, size - 1, style.arc, style.arc);
			g2.setColor(style.background);
			g2.fill(frame);
		}
		if (image != null) {
			int width = image.getWidth(c);
			int height = image.getHeight(c);
			// Width or height is -1 while the image's size is unknown; then nothing is drawn over
			// the background.
			if (width > 0 && height > 0) {
				// The old clip is restored after drawing so the border and any later painting are
				// not cut to the rounded shape.
				java.awt.Shape clip = g2.getClip();
				if (frame != null) {
					g2.clip(frame);
				}
				g2.drawImage(image, x + (size - width) / 2, y + (size - height) / 2, c);
				g2.setClip(clip);
			}
		}
		// The border is drawn last so it sits over the image's edges.
		if (frame != null) {
			g2.setColor(style.border);
			g2.draw(frame);
		}
		g2.dispose();
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}
}
