package com.uvc.gui.html;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;

/**
 * A block that can be collapsed to its first line (its title) and expanded again by a click on
 * the title. A collapsed block, or one given a span, takes that vertical span.
 */
public class CollapsibleBlockView extends BlockView {

	private final boolean clickable;
	private boolean expanded;
	/** The vertical span the block takes, or -1 for its natural one. */
	private float currentSpan = -1;

	/** With clickable set a click on the title toggles the block; expanded is the first state. */
	public CollapsibleBlockView(Element element, boolean clickable, boolean expanded){
		super(element, View.Y_AXIS);
		this.clickable = clickable;
		this.expanded = expanded;
	}

	public boolean isExpanded(){
		return expanded;
	}

	/** Changes the state; the block takes its natural span for it until setCurrentSpan. */
	public void setExpanded(boolean expanded){
		this.expanded = expanded;
		currentSpan = -1;
	}

	public void setCurrentSpan(float span){
		currentSpan = span;
		preferenceChanged(null, false, true);
		if(getContainer() != null){
			getContainer().repaint();
		}
	}

	/** The height of the title, the first line of the block. */
	public float getTitleHeight(){
		return getViewCount() == 0 ? 0 : getView(0).getPreferredSpan(View.Y_AXIS);
	}

	/** The span of the collapsed block: its title and insets. */
	protected float getCollapsedSpan(){
		return getTitleHeight() + getTopInset() + getBottomInset();
	}

	public float getPreferredSpan(int axis){
		if(axis == View.Y_AXIS){
			if(currentSpan >= 0){
				return currentSpan;
			}
			if(!expanded){
				return getCollapsedSpan();
			}
		}
		return super.getPreferredSpan(axis);
	}

	public float getMinimumSpan(int axis){
		return axis == View.Y_AXIS ? getPreferredSpan(axis) : super.getMinimumSpan(axis);
	}

	public float getMaximumSpan(int axis){
		return axis == View.Y_AXIS ? getPreferredSpan(axis) : super.getMaximumSpan(axis);
	}

	/** True when a click at (x, y) in rect toggles the block: anywhere when collapsed, else on the title. */
	protected boolean isInCollapsedArea(int x, int y, Rectangle rect){
		return !expanded || y < rect.y + getCollapsedSpan();
	}

	/** Toggles the block when p lies in its collapsed area; true when it did. */
	protected boolean handleClick(Point p, Shape alloc){
		if(!clickable || getViewCount() == 0){
			return false;
		}
		Rectangle rect = alloc.getBounds();
		if(!isInCollapsedArea(p.x, p.y, rect)){
			return false;
		}
		setExpanded(!expanded);
		setCurrentSpan(expanded ? super.getPreferredSpan(View.Y_AXIS) : getCollapsedSpan());
		return true;
	}

	public void paint(Graphics g, Shape bounds){
		paintContent(g, bounds, bounds.getBounds());
	}

	/** Paints the block's content, cut to rect. */
	protected void paintContent(Graphics g, Shape bounds, Rectangle rect){
		Graphics clipped = g.create();
		try{
			clipped.clipRect(rect.x, rect.y, rect.width, rect.height);
			super.paint(clipped, bounds);
		}finally{
			clipped.dispose();
		}
	}
}
