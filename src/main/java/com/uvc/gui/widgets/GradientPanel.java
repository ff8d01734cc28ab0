package com.uvc.gui.widgets;

import com.uvc.gui.DialogUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel painted with a gradient from start to end along (dx, dy) pixels, measured from the
 * bottom right when fromEnd is set, repeated when cyclic is set. Without gradients it is plain.
 */
public class GradientPanel extends JPanel {

	private final Color start;
	private final Color end;
	private final int dx;
	private final int dy;
	private final boolean cyclic;
	private final boolean fromEnd;

	public GradientPanel(Color start, Color end, int dx, int dy, boolean cyclic, boolean fromEnd){
		this.start = start;
		this.end = end;
		this.dx = dx;
		this.dy = dy;
		this.cyclic = cyclic;
		this.fromEnd = fromEnd;
		setOpaque(false);
	}

	protected void paintComponent(Graphics g){
		Graphics2D g2 = (Graphics2D) g.create();
		if(DialogUtils.isGradientEnabled()){
			int x = fromEnd ? getWidth() - dx : 0;
			int y = fromEnd ? getHeight() - dy : 0;
			g2.setPaint(new GradientPaint(x, y, start, x + dx, y + dy, end, cyclic));
		}else{
			g2.setColor(fromEnd ? start : end);
		}
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
		super.paintComponent(g);
	}
}
