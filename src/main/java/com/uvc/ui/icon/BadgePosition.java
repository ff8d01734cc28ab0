package com.uvc.ui.icon;

/**
 * Where a BadgeIcon draws its icon badge: CORNER is the bottom right corner.
 */
public enum BadgePosition {
	CORNER
}
