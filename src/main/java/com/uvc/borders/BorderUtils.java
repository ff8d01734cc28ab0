package com.uvc.borders;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * Borders for scroll panes.
 */
public class BorderUtils {

	/**
	 * Gives the scroll pane a line on the chosen sides and no viewport border; a height above 0
	 * becomes its preferred height.
	 */
	public static void applyBorder(JScrollPane scrollPane, boolean top, boolean left, boolean bottom, boolean right, Color color,
			int height) {
		scrollPane.setBorder(new SideBorder(top, left, bottom, right, color));
		scrollPane.setViewportBorder(null);
		if (height > 0) {
			Dimension size = scrollPane.getPreferredSize();
			scrollPane.setPreferredSize(new Dimension(size.width, height));
		}
	}

	public static void setScrollBorder(JScrollPane scrollPane, boolean top, boolean left, boolean bottom, boolean right, Color color,
			int height) {
		applyBorder(scrollPane, top, left, bottom, right, color, height);
	}
}
