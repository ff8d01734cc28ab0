package com.uvc.gui.color;

import java.awt.Color;

/**
 * A colour button whose colour is stored as the text of its RGB value.
 */
public class ColorChooser extends ColorButton {

	/** The RGB value of the colour as text. */
	public String getValueText(){
		return Integer.toString(getColorValue(true));
	}

	public void setColorValue(int rgb){
		setColor(new Color(rgb, true), null);
	}
}
