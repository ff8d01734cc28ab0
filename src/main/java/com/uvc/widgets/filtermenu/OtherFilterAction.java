package com.uvc.widgets.filtermenu;

import java.awt.Color;

import com.uvc.ui.icon.ArrowIcon;

/**
 * The down arrow on the filter strip's "Other" button, which opens the menu of other views.
 */
public class OtherFilterAction extends ArrowIcon {

	public OtherFilterAction() {
		super(Color.darkGray, Color.darkGray, Color.darkGray, 7, ArrowIcon.DOWN);
	}
}
