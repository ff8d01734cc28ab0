package client.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A scroll pane that paints a colour and an image behind its (then transparent) view. Position 0
 * tiles the image, 1 centres it, 2 stretches it over the view, 3 puts it at the top left.
 */
public class BackgroundScrollPane extends JScrollPane {
	public static final int TILE = 0;
	public static final int CENTER = 1;
	public static final int STRETCH = 2;
	public static final int TOP_LEFT = 3;
	Image backgroundImage;
	int position;
	Color backgroundColor;

	public BackgroundScrollPane() {
		super();
		setViewport(new BackgroundViewport());
	}

	/** Sets the image and its position, and makes view transparent so the image shows. */
	public void setBackgroundImage(Image image, int position, JComponent view) {
		this.backgroundImage = image;
		this.position = position;
		if (view != null) {
			view.setOpaque(image == null && backgroundColor == null);
		}
		getViewport().setScrollMode(image != null ? JViewport.SIMPLE_SCROLL_MODE : JViewport.BLIT_SCROLL_MODE);
		repaint();
	}

	/** Sets the colour under the image; null keeps the view's own background. */
	public void setBackgroundColor(Color color) {
		backgroundColor = color;
		Color viewColor = color != null ? color : javax.swing.UIManager.getColor("TextPane.background");
		getViewport().setBackground(viewColor);
		if (getViewport().getView() instanceof JComponent && color != null) {
			((JComponent) getViewport().getView()).setOpaque(false);
		}
		repaint();
	}

	class BackgroundViewport extends JViewport {

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int width = getWidth();
			int height = getHeight();
			if (backgroundColor != null) {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, width, height);
			}
			Image image = backgroundImage;
			if (image == null) {
				return;
			}
			int imageWidth = image.getWidth(this);
			int imageHeight = image.getHeight(this);
			if (imageWidth <= 0 || imageHeight <= 0) {
				return;
			}
			if (position == STRETCH) {
				g.drawImage(image, 0, 0, width, height, this);
			} else if (position == CENTER) {
				g.drawImage(image, (width - imageWidth) / 2, (height - imageHeight) / 2, this);
			} else if (position == TOP_LEFT) {
				g.drawImage(image, 0, 0, this);
			} else {
				for (int y = 0; y < height; y += imageHeight) {
					for (int x = 0; x < width; x += imageWidth) {
						g.drawImage(image, x, y, this);
					}
				}
			}
		}
	}
}
