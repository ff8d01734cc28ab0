package com.uvc.ui;

import javax.swing.JComponent;

/**
 * Makes busy indicators (the same ones as OverlayFactory).
 */
public final class Indicators {

	public static JComponent create(OverlayStyle style, boolean opaque){
		return OverlayFactory.createOverlay(style, opaque);
	}
}
