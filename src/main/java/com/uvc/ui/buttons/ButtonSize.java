package com.uvc.ui.buttons;

/**
 * The icon size of a toolbar-style button.
 */
public enum ButtonSize {
	SMALL(16), STANDARD(24), LARGE(32);

	public final int iconSize;

	ButtonSize(int iconSize) {
		this.iconSize = iconSize;
	}
}
