/*
 * Paints a Swing component into a translucent ARGB image, laid over an optional background fill,
 * for use as a drag picture; snapshot only forwards to createImage.
 */
package com.uvc.gui.dnd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Translucent pictures of components, used as drag images.
 */
public class ComponentImages {

	/** Paints component (at its current size) over background into an image, alpha opaque. */
	public static BufferedImage createImage(JComponent component, Color background, float alpha){
		// A component that has not been laid out yet has width or height 0, and a BufferedImage
		// cannot be made with a zero size, so the image is at least 1 by 1.
		int width = Math.max(1, component.getWidth());
		int height = Math.max(1, component.getHeight());
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		if(background != null){
			g.setColor(background);
			g.fillRect(0, 0, width, height);
		}
		// Opacity is cleared while painting so the component does not fill its own background over
		// the given fill; the old value is restored afterwards.
		boolean opaque = component.isOpaque();
		component.setOpaque(false);
		component.paint(g);
		component.setOpaque(opaque);
		g.dispose();
		return image;
	}

	public static BufferedImage snapshot(JComponent component, Color background, float alpha){
		return createImage(component, background, alpha);
	}
}
