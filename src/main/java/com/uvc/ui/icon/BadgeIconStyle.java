package com.uvc.ui.icon;

/**
 * How a BadgeIcon's text badge looks: STANDARD is a rounded label at the top right.
 */
public enum BadgeIconStyle {
	STANDARD
}
