package com.uvc.ui;

import javax.swing.Icon;

/**
 * A caption shown at the top of a scroll pane (a ScrollPaneHeader).
 */
public class TitledHeader extends ScrollPaneHeader {

	public TitledHeader(boolean bold, Icon icon, String text){
		super(bold, icon, text);
	}
}
