package com.uvc.gui;

import com.uvc.ui.MenuGroup;

/**
 * A menu of a window's menu bar, its text read from a bundle key.
 */
public class Menu extends MenuGroup {

	public Menu(String bundle, String key, String command, boolean topLevel){
		super(bundle, key, command, topLevel);
	}
}
