package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;

/**
 * The line under a heading, with the given gap below it.
 */
public class HeaderSeparator extends JSeparator {

	public HeaderSeparator(int gap){
		setBorder(BorderFactory.createEmptyBorder(0, 0, gap, 0));
	}
}
