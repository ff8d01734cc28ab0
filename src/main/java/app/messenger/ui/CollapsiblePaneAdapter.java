package app.messenger.ui;

import com.uvc.gui.panes.CollapsiblePane;

class CollapsiblePaneAdapter extends CollapsiblePane {
	final MessageController owner;


	/**
	 *  Constructor for the CollapsiblePaneAdapter object
	 */
	CollapsiblePaneAdapter(MessageController owner) {
		this.owner = owner;
	}


	/**
	 *  Return the required size
	 *
	 *@return    size for the header
	 */
    @Override
	protected int getHeaderWidth() {
		// Without a sidebar header the base width is used. Otherwise the width is the header's
		// minimum width plus the sidebar's left and right insets; for example 120 + 4 + 4 = 128.
		if (owner.sidebarHeader == null) {
            return super.getHeaderWidth();
        }
		return owner.sidebarHeader.getMinimumSize().width
                + owner.sidebar.getInsets().left + owner.sidebar.getInsets().right;
	}


	/**
	 *  Select the first tab again when the pane is docked.
	 *
	 *@param  isFloating  true if we moved into a floater, false if we went
	 *      back to docked mode.
	 */
    @Override
	protected void setFloating(boolean isFloating) {
		super.setFloating(isFloating);
		// The first tab is reselected only when returning to docked mode.
		if (!isFloating && owner.sidebarTabs.getSelectedIndex() != 0) {
			owner.sidebarTabs.setSelectedIndex(0);
		}
	}
}
