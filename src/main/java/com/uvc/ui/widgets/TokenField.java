package com.uvc.ui.widgets;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * A text field that reads like a label: not editable, transparent and without a border, but its
 * text can still be selected and copied.
 */
public class TokenField extends JTextField {

	public TokenField() {
		super();
		setEditable(false);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
	}

	public void updateUI() {
		super.updateUI();
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
	}
}
