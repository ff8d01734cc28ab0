package com.uvc.ui;

/**
 * The size of a busy indicator: SMALL for a compact one, SPINNER for the standard one.
 */
public enum OverlayStyle {
	SMALL, SPINNER
}
