package com.uvc.ui;

/**
 * The busy indicator styles, for Spinners.create.
 */
public final class SpinnerStyles {

	public static final OverlayStyle SMALL = OverlayStyle.SMALL;
	public static final OverlayStyle SPINNER = OverlayStyle.SPINNER;
}
