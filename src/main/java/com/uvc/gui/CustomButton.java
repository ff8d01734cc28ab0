package com.uvc.gui;

import javax.swing.JButton;

/**
 * A plain button whose action is set later.
 */
public class CustomButton extends JButton {

	public CustomButton(){
	}
}
