package com.uvc.widgets;

import com.uvc.ui.CustomPanel;

/**
 * The transparent strip under the search field that holds the list filter buttons.
 */
public class BottomStripPanel extends CustomPanel {

	public BottomStripPanel() {
		super();
		setOpaque(false);
	}
}
