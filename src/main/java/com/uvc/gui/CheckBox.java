package com.uvc.gui;

import javax.swing.JCheckBox;

/**
 * A check box of the option pages.
 */
public class CheckBox extends JCheckBox {

	public CheckBox(){
		setOpaque(false);
	}
}
