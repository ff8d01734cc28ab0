package com.uvc.gui;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * A scroll pane without a frame, transparent when see-through is set, so the panel behind
 * shows through.
 */
public class StyledScrollPane extends JScrollPane {

	public StyledScrollPane(boolean seeThrough){
		setBorder(BorderFactory.createEmptyBorder());
		setViewportBorder(null);
		setOpaque(!seeThrough);
		getViewport().setOpaque(!seeThrough);
	}
}
