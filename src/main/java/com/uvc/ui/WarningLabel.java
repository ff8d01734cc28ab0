package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import javax.swing.JOptionPane;

/**
 * A MessageLabel that shows the warning icon unless another message type is given.
 */
public class WarningLabel extends MessageLabel {

	public WarningLabel(){
		super(JOptionPane.WARNING_MESSAGE);
	}

	public WarningLabel(int messageType){
		super(messageType);
	}

	public void setLocaleText(String bundle, String key){
		setText(LocaleUtils.getString(bundle, key));
	}
}
