package com.uvc.gui;

import com.uvc.ui.MenuGroup;

/**
 * A menu inside another menu, its text read from a bundle key.
 */
public class SubMenu extends MenuGroup {

	public SubMenu(String bundle, String key, String command, boolean topLevel){
		super(bundle, key, command, topLevel);
	}
}
