package com.uvc.gui.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A popup with a grid of icons under a title and a text item at its foot. Choosing an icon sets
 * the selected index to its position, the foot item sets it to -1; either fires the property
 * change "ActionEvent" and closes the popup.
 */
public class EmoticonPanel extends JPopupMenu {

	private final JPanel grid = new JPanel();
	private final int cellWidth;
	private final int cellHeight;
	private final int columns;
	private int selectedIndex;

	public EmoticonPanel(String title, int selectedIndex, int cellWidth, int cellHeight, int columns, String footerText){
		this.selectedIndex = selectedIndex;
		this.cellWidth = Math.max(16, cellWidth);
		this.cellHeight = Math.max(16, cellHeight);
		this.columns = Math.max(1, Math.min(columns, 10));
		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		content.add(new JLabel(title), BorderLayout.NORTH);
		content.add(grid, BorderLayout.CENTER);
		if(footerText != null){
			JButton footer = new JButton(footerText);
			footer.setBorderPainted(false);
			footer.setContentAreaFilled(false);
			footer.addActionListener(event -> choose(-1));
			content.add(footer, BorderLayout.SOUTH);
		}
		add(content);
	}

	/** Fills the grid with the icons. */
	public void setIcons(Icon[] icons){
		grid.removeAll();
		grid.setLayout(new GridLayout(0, columns, 2, 2));
		for(int i = 0; i < icons.length; i++){
			int index = i;
			JButton cell = new JButton(icons[i]);
			cell.setPreferredSize(new Dimension(cellWidth + 4, cellHeight + 4));
			cell.setFocusable(false);
			cell.setContentAreaFilled(false);
			cell.addActionListener(event -> choose(index));
			grid.add(cell);
		}
		pack();
	}

	private void choose(int index){
		selectedIndex = index;
		setVisible(false);
		firePropertyChange("ActionEvent", null, Integer.valueOf(index));
	}

	public int getSelectedIndex(){
		return selectedIndex;
	}
}
