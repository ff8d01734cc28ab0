package com.uvc.ui;

import java.awt.Dimension;

import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * A separator line for menus and popup menus; in a tool bar it stands upright.
 */
public class MenuSeparator extends JSeparator {

	public void addNotify(){
		super.addNotify();
		if(getParent() instanceof JToolBar){
			setOrientation(VERTICAL);
			setMaximumSize(new Dimension(getPreferredSize().width, Short.MAX_VALUE));
		}
	}
}
