package com.uvc.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.ScrollPaneLayout;

/**
 * A scroll pane layout with one more component, added under the name "overlay" (such as a busy
 * spinner): it keeps its own size and is centred over the viewport, in front of it.
 */
public class OverlayLayout extends ScrollPaneLayout {
	public static final String OVERLAY = "overlay";
	protected Component overlay;

	public void addLayoutComponent(String name, Component component) {
		if (OVERLAY.equals(name)) {
			overlay = component;
		} else {
			super.addLayoutComponent(name, component);
		}
	}

	public void removeLayoutComponent(Component component) {
		if (component == overlay) {
			overlay = null;
		} else {
			super.removeLayoutComponent(component);
		}
	}

	public void layoutContainer(Container parent) {
		super.layoutContainer(parent);
		if (overlay != null && viewport != null) {
			Rectangle area = viewport.getBounds();
			int width = overlay.getWidth() > 0 ? overlay.getWidth() : overlay.getPreferredSize().width;
			int height = overlay.getHeight() > 0 ? overlay.getHeight() : overlay.getPreferredSize().height;
			overlay.setBounds(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
		}
	}
}
