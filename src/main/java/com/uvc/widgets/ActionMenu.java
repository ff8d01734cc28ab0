/*
 * Builds a menu titled from a locale bundle, or by the raw key when no bundle is given, that
 * listens to its own selection. Each time the menu is selected, the handler set through
 * setUpdateHandler is asked to refresh this menu before its items show.
 */
package com.uvc.widgets;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import com.uvc.module.ModuleActionComponentsInterface;
import com.uvc.module.ModuleActionComponentsInterface.ParentType;
import com.uvc.utils.LocaleUtils;

/**
 * A menu titled from a locale bundle; its update handler refreshes it each time it opens.
 */
public class ActionMenu extends JMenu implements MenuListener {
	private ModuleActionComponentsInterface updateHandler;

	public ActionMenu(String bundle, String key, String actionCommand, boolean topLevel) {
		super(bundle == null ? key : LocaleUtils.getString(bundle, key));
		setActionCommand(actionCommand);
		// Listening to itself lets menuSelected run on every opening without outside wiring.
		addMenuListener(this);
	}

	public void setUpdateHandler(ModuleActionComponentsInterface handler) {
		updateHandler = handler;
	}

	public void menuSelected(MenuEvent e) {
		// With no handler set, the menu opens with whatever items it already holds.
		if (updateHandler != null) {
			updateHandler.updateUIMainMenu(this, ParentType.DEFAULT);
		}
	}

	public void menuDeselected(MenuEvent e) {
	}

	public void menuCanceled(MenuEvent e) {
	}
}
