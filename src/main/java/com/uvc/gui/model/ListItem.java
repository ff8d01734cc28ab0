package com.uvc.gui.model;

import javax.swing.Icon;

/**
 * An entry of a list: the text shown (the value's text when there is none), the object it
 * stands for and an icon.
 */
public class ListItem {

	private final String text;
	private final Object value;
	private Icon icon;

	public ListItem(String text, Object value, Icon icon){
		this.text = text;
		this.value = value;
		this.icon = icon;
	}

	public Object getValue(){
		return value;
	}

	public Icon getIcon(){
		return icon;
	}

	public void setIcon(Icon icon){
		this.icon = icon;
	}

	public String toString(){
		if(text != null){
			return text;
		}
		return value != null ? value.toString() : "";
	}
}
