/*
 * A panel with a BorderLayout; the no-argument form makes it opaque and double-buffered.
 */
package com.uvc.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A panel with a border layout.
 */
public class BasePanel extends JPanel {

	public BasePanel(){
		this(true, true);
	}

	public BasePanel(boolean opaque, boolean doubleBuffered){
		super(new BorderLayout(), doubleBuffered);
		setOpaque(opaque);
	}
}
