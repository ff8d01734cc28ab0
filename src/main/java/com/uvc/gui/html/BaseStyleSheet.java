package com.uvc.gui.html;

import javax.swing.text.html.StyleSheet;

/**
 * A style sheet whose rules come before those of the sheet it is linked to.
 */
public class BaseStyleSheet extends StyleSheet {

	public BaseStyleSheet(StyleSheet next){
		if(next != null){
			addStyleSheet(next);
		}
	}
}
