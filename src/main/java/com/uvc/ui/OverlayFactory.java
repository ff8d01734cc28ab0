/*
 * Makes busy indicators: a ring of twelve spokes whose brightest spoke moves one place every 100
 * ms, drawn at the component's centre. A swing timer drives the turning by bumping a shared step
 * counter and asking for a repaint. The timer runs only between setVisible(true) and
 * setVisible(false) or removal from its parent. An opaque indicator first washes what lies under
 * it with half-transparent white.
 */
package com.uvc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Makes busy indicators: a turning spinner drawn in the middle of the component, which takes the
 * mouse while shown; an opaque one also dims what lies under it. Used as an overlay or glass pane.
 */
public final class OverlayFactory {

	public static JComponent createOverlay(OverlayStyle style, boolean opaque){
		// SMALL gives a radius of 8; SPINNER, or any other value, gives 14.
		return new BusyOverlay(style == OverlayStyle.SMALL ? 8 : 14, opaque);
	}

	private static class BusyOverlay extends JComponent {

		private final int radius;
		private final boolean dimmed;
		private int step;
		private final Timer timer = new Timer(100, event -> {
			step = (step + 1) % 12;
			repaint();
		});

		BusyOverlay(int radius, boolean dimmed){
			this.radius = radius;
			this.dimmed = dimmed;
			// An empty mouse listener still makes the component take mouse events, so clicks stop
			// here instead of reaching what lies under it.
			addMouseListener(new MouseAdapter(){});
		}

		public void setVisible(boolean visible){
			super.setVisible(visible);
			if(visible){
				timer.start();
			}else{
				timer.stop();
			}
		}

		public void removeNotify(){
			timer.stop();
			super.removeNotify();
		}

		protected void paintComponent(Graphics g){
			// A copy of the graphics is used, so translate and rotate do not leak into the
			// caller's graphics.
			Graphics2D graphics = (Graphics2D) g.create();
			if(dimmed){
				graphics.setColor(new Color(255, 255, 255, 128));
				graphics.fillRect(0, 0, getWidth(), getHeight());
			}
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.translate(getWidth() / 2, getHeight() / 2);
			graphics.setStroke(new BasicStroke(Math.max(2, radius / 4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for(int i = 0; i < 12; i++){
				// Spoke 'step' gets alpha 255, and each spoke behind it loses 18; with step 3,
				// spoke 2 gets 255 - 11 * 18 = 57.
				int alpha = 255 - ((i + 12 - step) % 12) * 18;
				graphics.setColor(new Color(80, 80, 80, alpha));
				graphics.drawLine(0, radius / 2, 0, radius);
				// Twelve turns of π/6 make one full circle.
				graphics.rotate(Math.PI / 6);
			}
			graphics.dispose();
		}
	}
}
