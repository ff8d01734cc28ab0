package com.uvc.ui;

/**
 * A tool bar button with a rollover look.
 */
public class ToolBarButton extends ActionButton {

	public ToolBarButton(){
		setRolloverEnabled(true);
	}
}
