package com.uvc.gui;

import javax.swing.JButton;

/**
 * A button whose preferred size subclasses adjust (equal-width buttons of a row).
 */
public class ResizablePanel extends JButton {

	public ResizablePanel(){
	}
}
