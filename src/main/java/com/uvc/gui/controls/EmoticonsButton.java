package com.uvc.gui.controls;

import com.uvc.gui.widgets.EmoticonPanel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that opens a grid of emoticons; after a choice getSelectedIndex is the emoticon's
 * index (-1 for the foot item) and the button's action listeners are told.
 */
public class EmoticonsButton extends JButton {

	private final EmoticonPanel panel;
	private boolean choosing;

	/** The icons are shown; rolloverIcons and pressedIcons are the same emoticons in other states. */
	public EmoticonsButton(String text, int selectedIndex, Icon[] icons, Icon[] rolloverIcons, Icon[] pressedIcons, String footerText){
		setToolTipText(text);
		if(icons != null && icons.length > 0){
			setIcon(icons[0]);
		}else{
			setText(text);
		}
		setFocusable(false);
		panel = new EmoticonPanel(text, selectedIndex, 20, 20, 8, footerText);
		if(icons != null){
			panel.setIcons(icons);
		}
		panel.addPropertyChangeListener("ActionEvent", event -> {
			choosing = true;
			fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
			choosing = false;
		});
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent event){
				if(isEnabled()){
					panel.show(EmoticonsButton.this, 0, getHeight());
				}
			}
		});
	}

	/** Only a choice in the grid tells the listeners, not a click on the button itself. */
	protected void fireActionPerformed(ActionEvent event){
		if(choosing){
			super.fireActionPerformed(event);
		}
	}

	public int getSelectedIndex(){
		return panel.getSelectedIndex();
	}
}
