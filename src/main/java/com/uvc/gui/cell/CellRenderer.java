package com.uvc.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Renders the categories of a list: a check mark for the checked ones (with checks set) and a
 * square of the category's colour (with colors set).
 */
public class CellRenderer extends DefaultListCellRenderer {

	private final boolean checks;
	private final boolean colors;

	public CellRenderer(boolean checks, boolean colors){
		this.checks = checks;
		this.colors = colors;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused){
		super.getListCellRendererComponent(list, value, index, selected, focused);
		if(value instanceof CategoryItem){
			CategoryItem item = (CategoryItem) value;
			setIcon(new Mark(checks && item.isChecked(), colors ? item.getColor() : null));
		}
		return this;
	}

	/** The check mark and colour square in front of a category. */
	static class Mark implements Icon {

		private final boolean checked;
		private final Color color;

		Mark(boolean checked, Color color){
			this.checked = checked;
			this.color = color;
		}

		public int getIconWidth(){
			return color != null ? 28 : 14;
		}

		public int getIconHeight(){
			return 12;
		}

		public void paintIcon(Component c, Graphics g, int x, int y){
			if(checked){
				g.setColor(c.getForeground());
				g.drawPolyline(new int[]{x + 2, x + 5, x + 11}, new int[]{y + 6, y + 10, y + 2}, 3);
				g.drawPolyline(new int[]{x + 2, x + 5, x + 11}, new int[]{y + 7, y + 11, y + 3}, 3);
			}
			if(color != null){
				g.setColor(color);
				g.fillRect(x + 15, y + 1, 10, 10);
				g.setColor(Color.darkGray);
				g.drawRect(x + 15, y + 1, 10, 10);
			}
		}
	}
}
