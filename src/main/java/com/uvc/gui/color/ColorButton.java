package com.uvc.gui.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button showing a colour; a click lets the user pick another one, and the listener given to
 * initialize is told with the button's action command.
 */
public class ColorButton extends JButton {

	private Color color = Color.black;
	private Color defaultColor;
	private ActionListener listener;

	public ColorButton(){
		setIcon(new Swatch());
		addActionListener(event -> chooseColor());
	}

	public void initialize(Color defaultColor, ActionListener listener){
		this.defaultColor = defaultColor;
		this.color = defaultColor;
		this.listener = listener;
		repaint();
	}

	private void chooseColor(){
		Color chosen = JColorChooser.showDialog(this, getText(), color);
		if(chosen != null){
			setColor(chosen, defaultColor);
			if(listener != null){
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
			}
		}
	}

	/** The colour; with orDefault set a missing colour gives the default one. */
	public Color getColor(boolean orDefault){
		return color == null && orDefault ? defaultColor : color;
	}

	public int getColorValue(boolean orDefault){
		Color value = getColor(orDefault);
		return value != null ? value.getRGB() : 0;
	}

	public void setColor(Color color, Color defaultColor){
		this.color = color;
		if(defaultColor != null){
			this.defaultColor = defaultColor;
		}
		repaint();
	}

	public void setColor(int rgb){
		setColor(new Color(rgb, true), null);
	}

	public void setRgb(int rgb){
		setColor(rgb);
	}

	/** The square of the colour shown on the button. */
	class Swatch implements Icon {

		public int getIconWidth(){
			return 16;
		}

		public int getIconHeight(){
			return 12;
		}

		public void paintIcon(Component c, Graphics g, int x, int y){
			Color shown = getColor(true);
			if(shown != null){
				g.setColor(shown);
				g.fillRect(x, y, 16, 12);
			}
			g.setColor(Color.darkGray);
			g.drawRect(x, y, 15, 11);
		}
	}
}
