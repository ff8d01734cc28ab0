package com.uvc.gui.util;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * A timer that keeps a component scrolled to its end: each tick shows the end of a text
 * component's text, or the bottom of another component.
 */
public class ScrollTimer extends Timer {

	public ScrollTimer(int delay, JComponent pane){
		super(delay, null);
		addActionListener(event -> {
			if(pane instanceof JTextComponent){
				JTextComponent text = (JTextComponent) pane;
				try{
					Rectangle end = text.modelToView(text.getDocument().getLength());
					if(end != null){
						text.scrollRectToVisible(end);
					}
				}catch(BadLocationException e){
					// the text changed between the length and the view; the next tick scrolls
				}
			}else{
				pane.scrollRectToVisible(new Rectangle(0, Math.max(0, pane.getHeight() - 1), 1, 1));
			}
		});
	}
}
