package com.uvc.theme;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The borders of the program's look.
 */
public class Borders {

	/** The outline of a settings panel: a line in the look's shadow colour. */
	public static Border panelBorder() {
		java.awt.Color color = UIManager.getColor("controlShadow");
		return BorderFactory.createLineBorder(color != null ? color : java.awt.Color.gray);
	}
}
