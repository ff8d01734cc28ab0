package com.uvc.ui;

import javax.swing.JComponent;

/**
 * Makes busy indicators (the same ones as OverlayFactory).
 */
public final class Spinners {

	public static JComponent create(OverlayStyle style, boolean opaque){
		return OverlayFactory.createOverlay(style, opaque);
	}
}
