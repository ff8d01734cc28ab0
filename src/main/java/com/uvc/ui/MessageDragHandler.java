package com.uvc.ui;

import javax.swing.JList;

/**
 * A list whose rows can be dragged out (the list's own transfer handler exports the selected values).
 */
public class MessageDragHandler extends JList {

	public MessageDragHandler(){
		setDragEnabled(true);
	}
}
