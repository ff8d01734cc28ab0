package com.uvc.ui.buttons;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import com.uvc.ui.image.IconScaler;

/**
 * A toggle button for an action, styled like a toolbar button: it may hide the action's text,
 * draws its background only on rollover or while selected (with rollover highlight), and scales
 * the action's icon to its button size.
 */
public class ActionToggleButton extends JToggleButton {
	private boolean rolloverHighlight;
	private ButtonSize buttonSize = ButtonSize.STANDARD;

	public ActionToggleButton() {
		super();
		setFocusPainted(false);
		setMargin(new Insets(2, 4, 2, 4));
	}

	public void setShowText(boolean showText) {
		putClientProperty("hideActionText", Boolean.valueOf(!showText));
		if (!showText) {
			setText(null);
		} else if (getAction() != null) {
			setText((String) getAction().getValue(Action.NAME));
		}
	}

	public void setRolloverHighlight(boolean highlight) {
		rolloverHighlight = highlight;
		setRolloverEnabled(true);
		updateContentArea();
	}

	public void setButtonSize(ButtonSize size) {
		buttonSize = size;
		Icon icon = getIcon();
		if (icon instanceof ImageIcon && icon.getIconHeight() != size.iconSize) {
			setIcon(IconScaler.scale((ImageIcon) icon, size.iconSize, size.iconSize, true));
		}
		revalidate();
	}

	public ButtonSize getButtonSize() {
		return buttonSize;
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
		updateContentArea();
	}

	protected void fireStateChanged() {
		super.fireStateChanged();
		updateContentArea();
	}

	void updateContentArea() {
		if (rolloverHighlight) {
			boolean filled = getModel().isRollover() || getModel().isSelected() || getModel().isPressed();
			if (filled != isContentAreaFilled()) {
				setContentAreaFilled(filled);
				setBorderPainted(filled);
			}
		}
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
}
