package com.uvc.ui.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Scales icons and images to fit a box, keeping their proportions.
 */
public class IconScaler {

	/** icon scaled to fit width x height; smooth picks the slower, better filter. */
	public static ImageIcon scale(ImageIcon icon, int width, int height, boolean smooth) {
		if (icon == null || icon.getImage() == null) {
			return icon;
		}
		return new ImageIcon(scale(icon.getImage(), width, height, smooth));
	}

	/** image scaled to fit width x height (it may grow), keeping its proportions. */
	public static Image scale(Image image, int width, int height, boolean smooth) {
		ImageIcon loaded = new ImageIcon(image);
		int imageWidth = loaded.getIconWidth();
		int imageHeight = loaded.getIconHeight();
		if (imageWidth <= 0 || imageHeight <= 0 || width <= 0 || height <= 0) {
			return image;
		}
		double factor = Math.min((double) width / imageWidth, (double) height / imageHeight);
		int newWidth = Math.max(1, (int) Math.round(imageWidth * factor));
		int newHeight = Math.max(1, (int) Math.round(imageHeight * factor));
		BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				smooth ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, smooth ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
		g.drawImage(loaded.getImage(), 0, 0, newWidth, newHeight, null);
		g.dispose();
		return result;
	}

	/** The icon painted into a new ARGB image of its size. */
	public static BufferedImage toBufferedImage(Icon icon) {
		if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() instanceof BufferedImage) {
			return (BufferedImage) ((ImageIcon) icon).getImage();
		}
		BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	/** An image read from its file bytes (PNG, GIF, JPEG), or null when they can't be read. */
	public static Image toImage(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			return image != null ? image : new ImageIcon(data).getImage();
		} catch (IOException e) {
			return new ImageIcon(data).getImage();
		}
	}

	/** A thumbnail of an image file fitting width x height (not enlarged), or null if not an image. */
	public static ImageIcon thumbnail(File file, int width, int height) {
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				return null;
			}
			if (image.getWidth() <= width && image.getHeight() <= height) {
				return new ImageIcon(image);
			}
			return new ImageIcon(scale(image, width, height, true));
		} catch (IOException e) {
			return null;
		}
	}

	/** The pixel size of the image at url, read from its header; null if it is not an image. */
	public static Dimension getImageSize(URL url) {
		try {
			InputStream stream = url.openStream();
			ImageInputStream input = null;
			try {
				input = ImageIO.createImageInputStream(stream);
				if (input == null) {
					return null;
				}
				Iterator readers = ImageIO.getImageReaders(input);
				if (!readers.hasNext()) {
					return null;
				}
				ImageReader reader = (ImageReader) readers.next();
				try {
					reader.setInput(input);
					return new Dimension(reader.getWidth(0), reader.getHeight(0));
				} finally {
					reader.dispose();
				}
			} finally {
				if (input != null) {
					input.close();
				}
				stream.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
