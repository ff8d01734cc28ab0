package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import javax.swing.JMenu;

/**
 * A menu whose text is read from a bundle key; a menu bar menu (topLevel) gets the text's first letter as mnemonic.
 */
public class MenuGroup extends JMenu {

	public MenuGroup(String bundle, String key, String command, boolean topLevel){
		super(bundle != null ? LocaleUtils.getString(bundle, key) : key);
		setActionCommand(command);
		if(topLevel && getText() != null && getText().length() > 0){
			setMnemonic(getText().charAt(0));
		}
	}
}
