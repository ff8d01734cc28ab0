package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import javax.swing.JTextField;

/**
 * A text field that follows the locale's component orientation.
 */
public class LocaleTextField extends JTextField {

	public LocaleTextField(){
		setComponentOrientation(LocaleUtils.getOrientation());
	}
}
