package com.uvc.ui.image;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Tints an image with a colour: each pixel is mixed with the colour by the given strength,
 * scaled by the pixel's brightness; alpha is kept.
 */
public class ColorTintFilter {
	final Color color;
	final float strength;

	public ColorTintFilter(Color color, float strength) {
		this.color = color;
		this.strength = strength;
	}

	/** The tinted image, written into destination (a new ARGB image when null). */
	public BufferedImage filter(BufferedImage source, BufferedImage destination) {
		int width = source.getWidth();
		int height = source.getHeight();
		if (destination == null) {
			destination = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
		float keep = 1f - strength;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = source.getRGB(x, y);
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = argb & 0xff;
				float brightness = (r * 0.299f + g * 0.587f + b * 0.114f) / 255f;
				r = clamp(r * keep + color.getRed() * strength * brightness);
				g = clamp(g * keep + color.getGreen() * strength * brightness);
				b = clamp(b * keep + color.getBlue() * strength * brightness);
				destination.setRGB(x, y, (argb & 0xff000000) | (r << 16) | (g << 8) | b);
			}
		}
		return destination;
	}

	static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
