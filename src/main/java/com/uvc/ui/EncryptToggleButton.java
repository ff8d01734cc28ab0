package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import javax.swing.JToggleButton;

/**
 * The tool bar toggle for encrypting a message; its tool tip text is read from a bundle key.
 */
public class EncryptToggleButton extends JToggleButton {

	public EncryptToggleButton(){
		setFocusable(false);
	}

	public void setToolTipKey(String bundle, String key){
		setToolTipText(LocaleUtils.getString(bundle, key));
	}
}
