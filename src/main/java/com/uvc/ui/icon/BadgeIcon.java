package com.uvc.ui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon centred in a box of fixed size, with a badge: a small rounded text label (such as an
 * unread count) at the top right, or a small icon (such as a status) in a corner. The offsets
 * move the badge from that edge.
 */
public class BadgeIcon implements Icon {
	final Icon icon;
	final int width;
	final int height;
	int badgeSize;
	final int offsetX;
	final int offsetY;
	private String badgeText;
	private Icon badge;
	private Color badgeBackground = new Color(204, 51, 51);
	private Color badgeForeground = Color.white;

	public BadgeIcon(Icon icon, int width, int height, int badgeSize, BadgeIconStyle style, int offsetX, int offsetY) {
		this.icon = icon;
		this.width = width;
		this.height = height;
		this.badgeSize = badgeSize;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public BadgeIcon(Icon icon, int width, int height, int badgeSize, BadgePosition position, int offsetX, int offsetY) {
		this(icon, width, height, badgeSize, BadgeIconStyle.STANDARD, offsetX, offsetY);
	}

	/** The text of the badge; null or empty shows none. */
	public void setBadgeText(String text) {
		badgeText = text;
	}

	public String getBadgeText() {
		return badgeText;
	}

	/** An icon shown in the bottom corner. */
	public void setBadge(Icon badge) {
		this.badge = badge;
	}

	public void setBadgeColors(Color background, Color foreground) {
		badgeBackground = background;
		badgeForeground = foreground;
	}

	/** The height of the text badge in pixels. */
	public void setBadgeSize(int size) {
		badgeSize = size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon != null) {
			icon.paintIcon(c, g, x + (width - icon.getIconWidth()) / 2, y + (height - icon.getIconHeight()) / 2);
		}
		if (badge != null) {
			badge.paintIcon(c, g, x + width - badge.getIconWidth() + offsetX, y + height - badge.getIconHeight() + offsetY);
		}
		if (badgeText == null || badgeText.length() == 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int size = badgeSize > 0 ? badgeSize : 12;
		Font font = (c != null ? c.getFont() : g2.getFont()).deriveFont(Font.BOLD, size * 0.75f);
		g2.setFont(font);
		FontMetrics metrics = g2.getFontMetrics();
		int badgeWidth = Math.max(size, metrics.stringWidth(badgeText) + size / 2);
		int left = x + width - badgeWidth + offsetX;
		int top = y + offsetY;
		g2.setColor(badgeBackground);
		g2.fillRoundRect(left, top, badgeWidth, size, size, size);
		g2.setColor(badgeForeground);
		g2.drawString(badgeText, left + (badgeWidth - metrics.stringWidth(badgeText)) / 2,
				top + (size - metrics.getHeight()) / 2 + metrics.getAscent());
		g2.dispose();
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}
}
