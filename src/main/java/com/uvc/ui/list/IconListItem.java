package com.uvc.ui.list;

import javax.swing.Icon;

import com.uvc.gui.model.ListItem;

/**
 * A ListItem of the icon lists; without a text it shows its value's text.
 */
public class IconListItem extends ListItem {

	public IconListItem(Icon icon, Object value) {
		super(null, value, icon);
	}

	public IconListItem(String text, Object value, Icon icon) {
		super(text, value, icon);
	}
}
