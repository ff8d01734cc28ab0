/*
 * Sets up a non-focusable toggle button with its text centred below its icon, loading the icon by
 * name through IconLoader and the tool tip through LocaleUtils.
 */
package com.uvc.widgets;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import com.uvc.gui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

/**
 * A toolbar toggle button whose icon is named.
 */
public class AdvancedSearchItem extends JToggleButton {
	private String iconName;

	public AdvancedSearchItem() {
		setFocusable(false);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
	}

	public void setIconName(String name) {
		iconName = name;
		ImageIcon icon = IconLoader.load(name);
		// When the icon can't be loaded the previous icon stays, though the name is still
		// recorded.
		if (icon != null) {
			setIcon(icon);
		}
	}

	public String getIconName() {
		return iconName;
	}

	public void setLocaleToolTip(String bundle, String key) {
		setToolTipText(LocaleUtils.getString(bundle, key));
	}
}
