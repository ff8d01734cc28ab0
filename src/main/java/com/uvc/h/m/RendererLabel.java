package com.uvc.h.m;

import javax.swing.JLabel;

/**
 * A transparent label used inside the rows of a list renderer.
 */
public class RendererLabel extends JLabel {

	public RendererLabel() {
		super();
		setOpaque(false);
	}
}
