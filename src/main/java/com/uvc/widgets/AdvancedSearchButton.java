package com.uvc.widgets;

/**
 * The toolbar toggle that shows or hides the advanced search bar.
 */
public class AdvancedSearchButton extends AdvancedSearchItem {

	public AdvancedSearchButton() {
		super();
	}
}
