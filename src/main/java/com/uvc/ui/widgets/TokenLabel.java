package com.uvc.ui.widgets;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

import com.uvc.gui.widgets.TokenStyle;

/**
 * A button drawn as plain text (a link, a close mark or a recipient chip). A click goes through
 * activate(), which a subclass may refuse; textColor, when set, is the colour of the text.
 */
public class TokenLabel extends JButton implements MouseListener {
	protected Color textColor;
	protected final TokenStyle style;
	protected final int minimumHeight;
	protected boolean rollover;

	public TokenLabel() {
		this(null, 0);
	}

	public TokenLabel(TokenStyle style, int minimumHeight) {
		super();
		this.style = style;
		this.minimumHeight = minimumHeight;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}

	public TokenStyle getStyle() {
		return style;
	}

	public Color getForeground() {
		return textColor != null ? textColor : super.getForeground();
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (minimumHeight > 0 && size.height < minimumHeight) {
			size.height = minimumHeight;
		}
		return size;
	}

	/** Every click comes here; activate() sends the action on. */
	protected void fireActionPerformed(ActionEvent event) {
		activate();
	}

	/** Sends the action event to the listeners and the action. */
	protected void activate() {
		super.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		rollover = true;
	}

	public void mouseExited(MouseEvent e) {
		rollover = false;
	}
}
