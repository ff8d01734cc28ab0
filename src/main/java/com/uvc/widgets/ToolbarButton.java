package com.uvc.widgets;

/**
 * The plain toolbar button of a module's main toolbar.
 */
public class ToolbarButton extends ToolbarItem {

	public ToolbarButton() {
		super();
	}
}
