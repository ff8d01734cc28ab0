package com.uvc.gui.tree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Paints the selection of a tree row over a rendered cell: a translucent band behind the label
 * (over the whole cell for a highlighted row) and, when focused, a frame.
 */
public class RowPainter {

	/**
	 * Paints over cell from x on; label is the part that holds the text. With showLines the band
	 * starts at the label, so the tree's lines stay visible.
	 */
	public static void paintRow(Graphics g, JComponent cell, JComponent label, JTree tree, int x, boolean selected, boolean focused, boolean highlightRow, boolean showLines){
		Color color = UIManager.getColor("Tree.selectionBackground");
		if(color == null){
			color = new Color(184, 207, 229);
		}
		Rectangle area = highlightRow && !showLines ? new Rectangle(x, 0, cell.getWidth() - x, cell.getHeight()) : label.getBounds();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), selected ? 110 : 60));
		g2.fillRect(area.x, area.y, area.width, area.height);
		if(selected && focused && tree.hasFocus()){
			Color border = UIManager.getColor("Tree.selectionBorderColor");
			g2.setColor(border != null ? border : color.darker());
			g2.drawRect(area.x, area.y, area.width - 1, area.height - 1);
		}
		g2.dispose();
	}
}
