package com.uvc.ui;

import javax.swing.JPanel;

/**
 * A panel for pages and rows: transparent unless made opaque, so it shows the page behind it.
 */
public class CustomPanel extends JPanel {

	public CustomPanel(){
		this(false);
	}

	public CustomPanel(boolean opaque){
		setOpaque(opaque);
	}

	/** Builds the panel's controls; subclasses fill it in and their owners call it. */
	protected void initializeComponents(){
	}
}
