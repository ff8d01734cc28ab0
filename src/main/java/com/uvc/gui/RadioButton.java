package com.uvc.gui;

import javax.swing.JRadioButton;

/**
 * A radio button of the option pages.
 */
public class RadioButton extends JRadioButton {

	public RadioButton(){
		setOpaque(false);
	}
}
