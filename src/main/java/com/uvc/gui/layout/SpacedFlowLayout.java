package com.uvc.gui.layout;

import java.awt.FlowLayout;

/**
 * A flow layout whose gaps are only between the components, not before the first one.
 */
public class SpacedFlowLayout extends FlowLayout {

	public SpacedFlowLayout(int align, int hgap, int vgap){
		super(align, hgap, vgap);
		setAlignOnBaseline(true);
	}

	public void layoutContainer(java.awt.Container target){
		super.layoutContainer(target);
		// FlowLayout puts hgap before the first component too: move every row back by it.
		boolean leftToRight = target.getComponentOrientation().isLeftToRight();
		for(int i = 0; i < target.getComponentCount(); i++){
			java.awt.Component c = target.getComponent(i);
			c.setLocation(c.getX() + (leftToRight ? -getHgap() : getHgap()), c.getY());
		}
	}
}
