package com.uvc.gui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size wraps the components into rows of the container's width,
 * so a container in a scroll pane or grid grows downwards.
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout(int align, int hgap, int vgap){
		super(align, hgap, vgap);
	}

	public Dimension preferredLayoutSize(Container target){
		return layoutSize(target, true);
	}

	public Dimension minimumLayoutSize(Container target){
		Dimension size = layoutSize(target, false);
		size.width -= getHgap() + 1;
		return size;
	}

	private Dimension layoutSize(Container target, boolean preferred){
		synchronized(target.getTreeLock()){
			int targetWidth = target.getSize().width;
			if(targetWidth == 0){
				targetWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
			Dimension size = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for(int i = 0; i < target.getComponentCount(); i++){
				Component c = target.getComponent(i);
				if(!c.isVisible()){
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if(rowWidth + d.width > maxWidth && rowWidth > 0){
					size.width = Math.max(size.width, rowWidth);
					size.height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				if(rowWidth > 0){
					rowWidth += getHgap();
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			size.width = Math.max(size.width, rowWidth);
			size.height += rowHeight;
			size.width += insets.left + insets.right + getHgap() * 2;
			size.height += insets.top + insets.bottom + getVgap() * 2;
			return size;
		}
	}
}
