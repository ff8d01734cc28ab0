package com.uvc.gui;

import javax.swing.JCheckBox;

/**
 * A check box shown below the text of a message dialog ("Don't show this message again").
 */
public class MessageCheckBox extends JCheckBox {

	public MessageCheckBox(String text){
		super(text);
		setOpaque(false);
	}
}
