package com.uvc.widgets;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A text field whose background turns to the panel colour while it is disabled.
 */
public class StyledTextField extends JTextField {

	public StyledTextField() {
		super();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Color color = UIManager.getColor(enabled ? "TextField.background" : "TextField.inactiveBackground");
		if (color != null) {
			setBackground(color);
		}
	}
}
