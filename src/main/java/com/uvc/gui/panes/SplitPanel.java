package com.uvc.gui.panes;

import javax.swing.JSplitPane;

/**
 * A split pane that tells subclasses when the split changed (splitChanged) and lays out its
 * panes again on request (layoutPanes).
 */
public class SplitPanel extends JSplitPane {

	public SplitPanel(){
		addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, event -> splitChanged());
	}

	/** Lays the two panes out again. */
	public void layoutPanes(){
		revalidate();
		repaint();
	}

	/** True when the second (detail) pane is shown. */
	public boolean isDetailShown(){
		return getRightComponent() != null && getRightComponent().isVisible();
	}

	/** Called after the divider moved. */
	public void splitChanged(){
	}
}
