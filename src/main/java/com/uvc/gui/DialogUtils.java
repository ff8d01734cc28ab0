package com.uvc.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

/**
 * Helpers for windows, popups, drops and painting that the whole client shares.
 */
public class DialogUtils {

	/** Shows a message box of the JOptionPane type over owner (when it is a component). */
	public static void showMessage(Object owner, String text, String title, int type){
		JOptionPane.showMessageDialog(owner instanceof Component ? (Component) owner : null, text, title, type);
	}

	public static void showPopup(JPopupMenu popup, Component invoker, Point location){
		popup.show(invoker, location.x, location.y);
	}

	/** True while a popup menu is open. */
	public static boolean isPopupShowing(){
		return MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
	}

	public static void rejectDrop(DropTargetDropEvent event){
		event.rejectDrop();
	}

	/** Sizes the window to its contents when pack is set and centres it over its owner when center is set. */
	public static void placeOnScreen(Window window, boolean pack, boolean center){
		if(pack){
			window.pack();
		}
		if(center){
			window.setLocationRelativeTo(window.getOwner() != null && window.getOwner().isShowing() ? window.getOwner() : null);
		}
	}

	public static void prepare(Window window){
		window.pack();
	}

	public static void center(Window window){
		placeOnScreen(window, false, true);
	}

	public static void center(Window window, boolean pack, boolean center){
		placeOnScreen(window, pack, center);
	}

	public static void configure(Window window, boolean pack, boolean center){
		placeOnScreen(window, pack, center);
	}

	public static void initDialog(Window window, boolean pack, boolean center){
		placeOnScreen(window, pack, center);
	}

	public static void position(Window window, boolean pack, boolean center){
		placeOnScreen(window, pack, center);
	}

	public static void positionDialog(Window window, boolean pack, boolean center){
		placeOnScreen(window, pack, center);
	}

	public static void showDialog(Window window, boolean pack, boolean center){
		placeOnScreen(window, pack, center);
	}

	public static void setAlwaysOnTop(Window window, boolean onTop){
		window.setAlwaysOnTop(onTop);
	}

	public static void setStayOnTop(Window window, boolean onTop){
		window.setAlwaysOnTop(onTop);
	}

	public static boolean isStayOnTop(Window window){
		return window.isAlwaysOnTop();
	}

	/** True on a small screen, where panels drop their inner borders. */
	public static boolean isCompact(){
		return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenSize().width < 1024;
	}

	/** Gradients are painted only on screens with more than 256 colours. */
	public static boolean isGradientEnabled(){
		return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getColorModel().getPixelSize() > 8;
	}

	/** True when the selection colour is light, so selected rows keep their normal colours. */
	public static boolean isPlainSelection(){
		Color color = UIManager.getColor("Tree.selectionBackground");
		return color != null && (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 > 160;
	}

	/** The text and background colours of trees. */
	public static Color[] getTreeColors(){
		Color foreground = UIManager.getColor("Tree.textForeground");
		Color background = UIManager.getColor("Tree.textBackground");
		return new Color[]{foreground != null ? foreground : Color.black, background != null ? background : Color.white};
	}

	public static Color getSelectionBackground(){
		Color color = UIManager.getColor("Table.selectionBackground");
		return color != null ? color : new Color(184, 207, 229);
	}

	/** A paint from a lighter shade of color at (x1, y1) to color at (x2, y2), repeated. */
	public static GradientPaint createGradientPaint(Color color, int x1, int y1, int x2, int y2){
		Color light = new Color(Math.min(255, color.getRed() + (255 - color.getRed()) / 2), Math.min(255, color.getGreen() + (255 - color.getGreen()) / 2), Math.min(255, color.getBlue() + (255 - color.getBlue()) / 2), color.getAlpha());
		return new GradientPaint(x1, y1, light, x2, y2, color, true);
	}

	public static void setAntialiasing(Graphics g, boolean on){
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	/** Sets the desktop's text rendering hints and shape antialiasing. */
	public static void configureGraphics(Graphics g, boolean antialiasing){
		Map hints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if(hints != null){
			((Graphics2D) g).addRenderingHints(hints);
		}
		setAntialiasing(g, antialiasing);
	}

	/** Gives component a one pixel line on the chosen sides; leftToRight false swaps left and right. */
	public static void setBorders(JComponent component, boolean top, boolean left, boolean bottom, boolean right, boolean leftToRight){
		Color color = UIManager.getColor("controlShadow");
		component.setBorder(BorderFactory.createMatteBorder(top ? 1 : 0, (leftToRight ? left : right) ? 1 : 0, bottom ? 1 : 0, (leftToRight ? right : left) ? 1 : 0, color != null ? color : Color.gray));
	}

	/** The attention mark of the message list: a "!" in an orange circle, 16 pixels or, when not small, 32. */
	public static Image getAttentionImage(boolean small){
		int size = small ? 16 : 32;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(255, 140, 0));
		g.fillOval(1, 1, size - 2, size - 2);
		g.setColor(Color.white);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 3 / 4));
		int width = g.getFontMetrics().stringWidth("!");
		g.drawString("!", (size - width) / 2, size * 3 / 4 + 1);
		g.dispose();
		return image;
	}
}
