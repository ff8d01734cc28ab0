/*
 * A caption that becomes the column header view of a scroll pane, so it stays at the top while the
 * view scrolls.
 */
package com.uvc.ui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A caption shown at the top of a scroll pane, above its view.
 */
public class ScrollPaneHeader extends JLabel {

	public ScrollPaneHeader(boolean bold, Icon icon, String text){
		super(text, icon, LEADING);
		if(bold){
			setFont(getFont().deriveFont(Font.BOLD));
		}
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	public void installOn(JScrollPane scrollPane){
		// attach and install both go through this method.
		scrollPane.setColumnHeaderView(this);
	}

	public void attach(JScrollPane scrollPane){
		installOn(scrollPane);
	}

	public void install(JScrollPane scrollPane){
		installOn(scrollPane);
	}
}
