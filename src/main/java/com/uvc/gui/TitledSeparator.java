/*
 * Lays a title label at the west of a BorderLayout with a separator filling the centre.
 */
package com.uvc.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A title followed by a line, heading a part of a page.
 */
public class TitledSeparator extends JPanel {

	private final JLabel label = new JLabel();

	public TitledSeparator(){
		super(new BorderLayout(6, 0));
		setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		add(label, BorderLayout.WEST);
		// The separator's own BorderLayout panel stretches the line from the title to the right
		// edge.
		JPanel line = new JPanel(new BorderLayout());
		line.setOpaque(false);
		line.add(new JSeparator(), BorderLayout.CENTER);
		add(line, BorderLayout.CENTER);
	}

	public void setTitle(String title){
		label.setText(title);
	}
}
