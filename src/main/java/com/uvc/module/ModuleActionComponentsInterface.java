package com.uvc.module;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * A module's menu bar and tool bar items for the main window. The items are built in two
 * phases: PHASE1 at start, PHASE2 once the module has loaded.
 */
public interface ModuleActionComponentsInterface {

	public enum LoadingPhase {PHASE1, PHASE2}

	/** Where an item goes. */
	public enum ParentType {DEFAULT, MAIN_TOOLBAR, MENUBAR, VIEW, GO, TOOLS}

	/** The menu bar items (ModuleActionComponentData) of the phase. */
	public List setupMainMenuItems(LoadingPhase phase);

	/** The tool bar items (ModuleActionComponentData) of the phase. */
	public List setupToolbarItems(LoadingPhase phase);

	/** Adds the module's items to a shared menu of the main window. */
	public void updateUIMainMenu(JMenu menu, ParentType parent);

	/** Fills the quick link panel of the main window for the phase (1 or 2). */
	public void setupQuickLinks(JPanel panel, int phase);
}
