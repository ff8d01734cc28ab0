package com.uvc.ui;

/**
 * The "Attach to" submenu of a chat window: a MenuGroup filled with one item per other window.
 */
public class AttachMenu extends MenuGroup {

	public AttachMenu(String bundle, String key, String command, boolean topLevel){
		super(bundle, key, command, topLevel);
	}
}
