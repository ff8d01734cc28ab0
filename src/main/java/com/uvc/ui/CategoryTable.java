package com.uvc.ui;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * A combo box for option rows; when a width is given it keeps that preferred width.
 */
public class CategoryTable extends JComboBox {

	private int fixedWidth = -1;

	public CategoryTable(){
	}

	public CategoryTable(int width){
		fixedWidth = width;
	}

	public void setPreferredWidth(int width){
		fixedWidth = width;
		revalidate();
	}

	public Dimension getPreferredSize(){
		Dimension size = super.getPreferredSize();
		if(fixedWidth > 0){
			size.width = fixedWidth;
		}
		return size;
	}
}
