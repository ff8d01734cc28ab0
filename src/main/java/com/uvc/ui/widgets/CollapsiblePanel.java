package com.uvc.ui.widgets;

import javax.swing.JPanel;

/**
 * A panel that a toggle folds away and opens again; folded, it is hidden and takes no room.
 */
public class CollapsiblePanel extends JPanel {

	public CollapsiblePanel(boolean expanded, boolean opaque) {
		super();
		setOpaque(opaque);
		setVisible(expanded);
	}

	public void setExpanded(boolean expanded) {
		setVisible(expanded);
		revalidate();
	}

	public boolean isExpanded() {
		return isVisible();
	}
}
