package com.uvc.module;

import com.uvc.data.ModuleActionComponentData;

import java.awt.event.ActionEvent;

/**
 * A module that adds its own items to the menus of another module and acts on the selection
 * there.
 */
public interface ModuleUILinkInterface {

	public enum ItemType {MENU, POPUPMENU}

	/** The items to add to the given menu (a menu, a popup menu or a list of menu items). */
	public ModuleActionComponentData[] getModuleUILinkItems(ItemType type, Object menu);

	/** Enables the module's items of the menu for the selected items. */
	public void updateModuleUILinkItems(ItemType type, Object menu, int count, Object[] selection);

	/** Drops the module's items of the menu. */
	public void releaseModuleUILinkItems(ItemType type, Object menu);

	/** One of the module's items was chosen with count items of selection selected. */
	public void moduleUILinkActionPerformed(ActionEvent event, int count, Object[] selection, Object owner);
}
