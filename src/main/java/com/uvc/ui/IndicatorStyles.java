package com.uvc.ui;

/**
 * The busy indicator styles, for Indicators.create.
 */
public final class IndicatorStyles {

	public static final OverlayStyle SMALL = OverlayStyle.SMALL;
	public static final OverlayStyle SPINNER = OverlayStyle.SPINNER;
}
