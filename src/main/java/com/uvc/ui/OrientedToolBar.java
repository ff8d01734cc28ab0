package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import java.awt.Insets;

import javax.swing.JToolBar;

/**
 * A horizontal, fixed tool bar laid out in the locale's orientation; the gap, when given, is its margin at both ends.
 */
public class OrientedToolBar extends JToolBar {

	public OrientedToolBar(){
		this(0);
	}

	public OrientedToolBar(int gap){
		super(JToolBar.HORIZONTAL);
		setFloatable(false);
		setMargin(new Insets(0, gap, 0, gap));
		setComponentOrientation(LocaleUtils.getOrientation());
	}
}
