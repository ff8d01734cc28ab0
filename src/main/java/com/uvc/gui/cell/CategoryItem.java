package com.uvc.gui.cell;

import java.awt.Color;

/**
 * A category in a list of categories: its name, colour and whether the current item has it.
 */
public class CategoryItem {

	private final String name;
	private final Color color;
	private boolean checked;

	public CategoryItem(String name, Color color, boolean checked){
		this.name = name;
		this.color = color;
		this.checked = checked;
	}

	public String getName(){
		return name;
	}

	public Color getColor(){
		return color;
	}

	public boolean isChecked(){
		return checked;
	}

	public void setChecked(boolean checked){
		this.checked = checked;
	}

	public String toString(){
		return name;
	}
}
