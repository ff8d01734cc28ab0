package com.uvc.ui.table;

import javax.swing.Icon;
import javax.swing.table.TableCellEditor;

import com.uvc.utils.LocaleUtils;

/**
 * One table column: its title (a bundle key, or the text itself when the bundle is null), width,
 * alignment, visibility, header icon and editor.
 */
public class ColumnSpec {
	String bundle;
	String key;
	public int width;
	public int alignment;
	public boolean resizable = true;
	public boolean visible;
	/** Whether the column may be shown and chosen in the column menus. */
	public boolean enabled = true;
	String actionCommand;
	public Icon icon;
	public Icon headerIcon;
	public String menuKey;
	public String toolTipKey;
	public String settingsName;
	public int sortColumn = -1;
	public int style;
	public TableCellEditor cellEditor;

	public ColumnSpec(String bundle, String key, int width, int alignment, boolean visible) {
		this.bundle = bundle;
		this.key = key;
		this.width = width;
		this.alignment = alignment;
		this.visible = visible;
		this.settingsName = key;
	}

	public ColumnSpec(String bundle, String key, int width, boolean resizable, int alignment, boolean visible, Icon icon,
			String menuKey, String toolTipKey, String settingsName, int sortColumn) {
		this(bundle, key, width, alignment, visible);
		this.resizable = resizable;
		this.icon = icon;
		this.headerIcon = icon;
		this.menuKey = menuKey;
		this.toolTipKey = toolTipKey;
		this.settingsName = settingsName;
		this.sortColumn = sortColumn;
	}

	public String getBundle() {
		return bundle;
	}

	public String getKey() {
		return key;
	}

	/** Sets the title to the text of key in bundle (or key itself when bundle is null). */
	public void setTitle(String bundle, String key) {
		this.bundle = bundle;
		this.key = key;
	}

	/** The command of the column's menu item; null for the default. */
	public String getActionCommand() {
		return actionCommand;
	}

	public void setActionCommand(String command) {
		actionCommand = command;
	}

	/** The tooltip of the header, or null. */
	public String getToolTipText() {
		return bundle == null || toolTipKey == null ? toolTipKey : LocaleUtils.getString(bundle, toolTipKey);
	}

	/** The text for the column menu: the menu key's text, or the title. */
	public String getMenuText() {
		return bundle == null || menuKey == null ? toString() : LocaleUtils.getString(bundle, menuKey);
	}

	public String toString() {
		if (bundle == null || key == null || key.length() == 0) {
			return key == null ? "" : key;
		}
		return LocaleUtils.getString(bundle, key);
	}
}
