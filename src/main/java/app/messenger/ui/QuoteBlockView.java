package app.messenger.ui;

import com.uvc.gui.html.CollapsibleBlockView;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * A View implementation for handling the quote blocks in the
 * HTML documents.<p>
 * 
 * Blocks with the html element "blockquote" can optionally
 * be collapsed and expanded when clicking in the title
 * part of the block.
 */

final class QuoteBlockView extends CollapsibleBlockView {
	
	/**
	 * Headers blocks replace these with left and right 0 and bottom 4.
	 */
	private short leftInset   = 20,
				  rightInset  = 4,
				  bottomInset = 2;

	/**
	 * True only for non-header blocks until their first expansion, meaning the history has not yet
	 * been requested.
	 */
	private boolean collapsible = false; 
	final MessageEditorKit owner;
	
	QuoteBlockView(MessageEditorKit owner, Element elem, boolean collapse) {
		super(elem,true,collapse);
		this.owner=owner;
		if (elem.getAttributes()
			.containsAttribute(HTML.Attribute.CLASS,"messageheadersblock")) {
			leftInset   = rightInset = 0;
			bottomInset = 4;
		} else {
			collapsible = true;
		}
	}

	/**
	 * An empty view is left to the base class; headers blocks get no background or icon, only
	 * their content.
	 */
	public void paint(Graphics g, Shape bounds) {
		if (getViewCount()==0){
			super.paint(g,bounds);
			return;
		}
		Rectangle rect = (bounds instanceof Rectangle)? (Rectangle) bounds : bounds.getBounds();
		if (!getElement()
			.getAttributes()
			.containsAttribute(HTML.Attribute.CLASS,"messageheadersblock")) {
			
	        GradientPaint grad = new GradientPaint(0,rect.y,Color.lightGray,
	        									   0,rect.y+rect.height,Color.lightGray.brighter());
	        Graphics2D g2 = (Graphics2D)g;
	        g2.setPaint(grad);
	        // The gradient covers only the title strip, two pixels taller than the title; the
	        // light body fill below it is painted only when expanded.
	        int cheighted = (int)getTitleHeight()+2;
	        g2.fillRect(rect.x-2,rect.y+2,rect.width-1,cheighted );
	        g.setColor(Color.lightGray);
	        g.drawRect(rect.x - 2,rect.y+2,rect.width-1, rect.height-3);
	        if (isExpanded()) {
	        	g.setColor(new Color(248,248,248));
	        	g.fillRect(rect.x-1,rect.y+2+cheighted,rect.width-2, rect.height-3-cheighted);
	        }
	        MessageEditorKit.quoteIcon.paintIcon(getContainer(), g, rect.x+2, rect.y+2);
		}
        paintContent(g,bounds, rect);
    }	
	
	protected boolean handleClick(Point p,Shape alloc) {
		if (getViewCount()==0)
			return false;
		Rectangle rect = alloc.getBounds();
		if (!isInCollapsedArea(p.x, p.y, rect))
			return false;
		// The first expansion of a collapsible block reserves a fixed span of 50 and asks the
		// listener for the history; later expansions use the preferred vertical span.
		setExpanded(!isExpanded());
		if (isExpanded()) {
			if (collapsible) {
				// first expansion: reserve space and ask the listener for the history contents
				collapsible = false;
				setCurrentSpan(50f);
				if (owner.listener!=null) owner.listener.onHistoryClick(getElement());
			} else
				setCurrentSpan(super.getPreferredSpan(1));
		} else
			setCurrentSpan(getCollapsedSpan());
		if (getElement()
				.getAttributes()
				.containsAttribute(HTML.Attribute.CLASS,"messageheadersblock")) {
			// Stored on the kit so a newly created headers block keeps this state.
			owner.headersVisible = isExpanded();
		}
		return true;
	}

	protected boolean isInCollapsedArea(int x, int y, Rectangle rect) {
		// if already collapsed, complete view may be clicked to expand
		if (!isExpanded())
			return true;
		// When expanded, only clicks within the collapsed span from the top, the title area,
		// toggle the block.
		return (y < rect.y + getCollapsedSpan());
	}

	protected float getCollapsedSpan() {		
		// the first view of this element will hold the title of the block
		// and we have to use only the height of this view
		// (other views as child views for nested quotes should not
		// be added to the size of this view)
		if (getViewCount()!=0) {
			if (getElement().getAttributes()
				.containsAttribute(HTML.Attribute.CLASS,"messageheadersblock")) {
				// Headers block collapsed height: first child's height plus top 4, bottom 4 and 5;
				// a 16 pixel child gives 16+4+4+5=29.
				return getView(0).getPreferredSpan(1) + getTopInset() + getBottomInset()+5;
			}
		}
		return super.getCollapsedSpan();
	}

	protected short getLeftInset() {
		return leftInset;
	}
	protected short getRightInset() {
		return rightInset;
	}
	protected short getTopInset() {
		// The top inset is 4 for every block type.
		return 4;
	}
	protected short getBottomInset() {
		return bottomInset;
	}
}
