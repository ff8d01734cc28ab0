package com.uvc.swingext;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane with close buttons on the tabs, a bold selected tab, tabs that can be dragged to
 * another place and a component after the tabs.
 */
public interface AdvancedTabbedPaneInterface {

	public JTabbedPane getTabbedPane();

	public void setTabPlacement(int placement);

	public void setBoldActiveTab(boolean bold);

	public void setShowCloseButton(boolean show);

	/** With show set only the selected tab has a close button. */
	public void setShowCloseButtonOnSelectedTab(boolean show);

	/** A right click on a tab selects it. */
	public void setRightClickSelect(boolean select);

	public void setTabReordering(boolean reorder);

	/** The action of the close buttons; its event id is the index of the tab. */
	public void setCloseAction(Action action);

	/** A component shown at the end of the row of tabs. */
	public void setTabTrailingComponent(JComponent component);
}
