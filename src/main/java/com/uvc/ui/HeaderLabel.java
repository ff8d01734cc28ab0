package com.uvc.ui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A bold heading label with the given gap below it.
 */
public class HeaderLabel extends JLabel {

	public HeaderLabel(int gap){
		setFont(getFont().deriveFont(Font.BOLD));
		setBorder(BorderFactory.createEmptyBorder(0, 0, gap, 0));
	}
}
