/*
 * Extends ToolbarItem with an optional drop-down menu. A press within the rightmost 12 pixels
 * opens the menu below the button and sets a flag that suppresses the following action event.
 * Setting a menu widens the right margin by the arrow width, and painting draws a small triangle
 * in that space.
 */
package com.uvc.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * A toolbar button for an action with a drop-down menu: a click on the arrow at its right edge
 * opens the menu, a click elsewhere runs the action.
 */
public class SyncToolbarAction extends ToolbarItem {
	static final int ARROW_WIDTH = 12;
	private JPopupMenu dropDownMenu;
	private boolean onArrow;

	public SyncToolbarAction(Action action) {
		super();
		setAction(action);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onArrow = dropDownMenu != null && isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH;
				if (onArrow) {
					// Disarming the model keeps the button from looking pressed while the menu is
					// up.
					getModel().setArmed(false);
					getModel().setPressed(false);
					dropDownMenu.show(SyncToolbarAction.this, 0, getHeight());
				}
			}
		});
	}

	public void setDropDownMenu(JPopupMenu menu) {
		dropDownMenu = menu;
		setMargin(new java.awt.Insets(2, 2, 2, 2 + ARROW_WIDTH));
	}

	public JPopupMenu getDropDownMenu() {
		return dropDownMenu;
	}

	protected void fireActionPerformed(java.awt.event.ActionEvent event) {
		if (!onArrow) {
			super.fireActionPerformed(event);
		}
		// The flag is reset after every fire, so one arrow press blocks only one action.
		onArrow = false;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (dropDownMenu != null) {
			int x = getWidth() - ARROW_WIDTH + 2;
			int y = getHeight() / 2 - 1;
			g.setColor(isEnabled() ? Color.darkGray : Color.gray);
			// Four rows shrinking from 7 pixels wide to 1 form a downward triangle; at i = 3 the
			// line runs from x+3 to x+3.
			for (int i = 0; i < 4; i++) {
				g.drawLine(x + i, y + i, x + 6 - i, y + i);
			}
		}
	}
}
