package util;

import java.awt.Color;

/**
 * Colours stored as text.
 */
public class ColorUtils {

	/**
	 * Reads "r,g,b" (also with tabs or spaces), "#rrggbb" or a decimal RGB value; null when the
	 * text is empty or unreadable.
	 */
	public static Color toColor(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		text = text.trim();
		try {
			String[] parts = text.split("[,;\\s]+");
			if (parts.length >= 3) {
				return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
			return new Color(Integer.decode(text).intValue());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
