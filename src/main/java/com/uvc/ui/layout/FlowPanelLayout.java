/*
 * Computes the size a FlowLayout container needs when its components wrap: it walks the visible
 * components in order, starts a new row whenever the next one would pass the available width, and
 * sums the rows' heights with vertical gaps between them. The width to wrap at comes from the
 * container or, while it has none, from the nearest ancestor that has one; with none at all, rows
 * never wrap. Placing the components is left to FlowLayout.
 */
package com.uvc.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A flow layout that wraps its components onto more rows when the container is too narrow, and
 * asks for the height of all those rows.
 */
public class FlowPanelLayout extends FlowLayout {

	public FlowPanelLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container container = target;
			// Before the first layout the container's width is 0, so the nearest sized ancestor
			// stands in for it.
			while (container.getSize().width == 0 && container.getParent() != null) {
				container = container.getParent();
			}
			int targetWidth = container.getSize().width;
			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			// Example: width 300, insets 5 on each side and hgap 5 leave 300 - (10 + 10) = 280
			// pixels for components.
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
			Dimension size = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			int count = target.getComponentCount();
			for (int i = 0; i < count; i++) {
				Component component = target.getComponent(i);
				if (!component.isVisible()) {
					continue;
				}
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// A row is flushed before the component that would overflow it, so a component
				// wider than maxWidth still sits alone on its own row.
				if (rowWidth + d.width > maxWidth) {
					addRow(size, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth != 0) {
					rowWidth += getHgap();
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(size, rowWidth, rowHeight);
			size.width += insets.left + insets.right + getHgap() * 2;
			size.height += insets.top + insets.bottom + getVgap() * 2;
			// Inside a scroll pane, once laid out, the width loses one gap plus a pixel, the same
			// amount minimumLayoutSize takes off.
			if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid()) {
				size.width -= getHgap() + 1;
			}
			return size;
		}
	}

	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		size.width = Math.max(size.width, rowWidth);
		// The vertical gap is added only after a row that already has height, so none goes above
		// the first row.
		if (size.height > 0) {
			size.height += getVgap();
		}
		size.height += rowHeight;
	}
}
