/*
 * Fills the background of a non-opaque panel itself, then lets normal panel painting and the
 * children draw on top. The gradient runs from the top, or from the left when horizontal is set,
 * over gradientHeight pixels, or over the full height or width when that is 0 or less. Beyond its
 * length GradientPaint keeps the end colour. Each setter stores its value and repaints.
 */
package com.uvc.h.f;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel filled with a vertical gradient from the start colour (at the top) to the end colour
 * over the gradient height, with rounded corners when the radius is above 0.
 */
public class BulgingPanel extends JPanel {
	private Color startColor;
	private Color endColor;
	private int cornerRadius;
	private int gradientHeight;
	private boolean horizontal;
	private boolean gradientEnabled;

	public BulgingPanel(Color startColor, Color endColor, int cornerRadius, int gradientHeight, boolean horizontal,
			boolean gradientEnabled) {
		this.startColor = startColor;
		this.endColor = endColor;
		this.cornerRadius = cornerRadius;
		this.gradientHeight = gradientHeight;
		this.horizontal = horizontal;
		this.gradientEnabled = gradientEnabled;
		setOpaque(false);
	}

	public void setGradientEnabled(boolean enabled) {
		gradientEnabled = enabled;
		repaint();
	}

	public void setCornerRadius(int radius) {
		cornerRadius = radius;
		repaint();
	}

	public void setStartColor(Color color) {
		startColor = color;
		repaint();
	}

	public void setEndColor(Color color) {
		endColor = color;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		// A null end colour falls back to the background, and a null start colour falls back to
		// the end colour, so a panel with no start colour is filled evenly.
		Color end = endColor != null ? endColor : getBackground();
		Color start = startColor != null ? startColor : end;
		int length = gradientHeight > 0 ? gradientHeight : (horizontal ? getWidth() : getHeight());
		if (gradientEnabled && end != null) {
			g2.setPaint(horizontal ? new GradientPaint(0, 0, start, length, 0, end) : new GradientPaint(0, 0, start, 0, length, end));
		} else {
			g2.setColor(end);
		}
		if (cornerRadius > 0) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// fillRoundRect takes arc diameters, so they are twice the radius; a radius of 6 gives
			// 12-pixel arcs.
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), cornerRadius * 2, cornerRadius * 2);
		} else {
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		g2.dispose();
		// This paints no fill over the gradient, since the panel is not opaque.
		super.paintComponent(g);
	}
}
