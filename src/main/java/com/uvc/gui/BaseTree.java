package com.uvc.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * A tree that can highlight whole rows and the row under a drop, selects the row under a right
 * click and knows when its scroll pane is scrolling.
 */
public class BaseTree extends JTree implements MouseListener {

	private boolean highlightRows;
	private boolean customBackground;
	private boolean backingStore;
	private TreePath dropPath;
	private TreeHost host;
	private boolean scrolling;
	private final Timer scrollEnd = new Timer(300, event -> scrolling = false);

	public BaseTree(){
		scrollEnd.setRepeats(false);
	}

	public void setHost(TreeHost host){
		this.host = host;
	}

	public TreeHost getHost(){
		return host;
	}

	public void setHighlightRows(boolean highlightRows){
		this.highlightRows = highlightRows;
		repaint();
	}

	/** True when the row is selected (with row highlighting on) or lies under a drop. */
	public boolean isRowHighlighted(int row){
		if(dropPath != null && getRowForPath(dropPath) == row){
			return true;
		}
		return highlightRows && isRowSelected(row);
	}

	public boolean isShowingLines(){
		return UIManager.getBoolean("Tree.paintLines");
	}

	/** With customBackground set the tree keeps the background set on it when the look changes. */
	public void setCustomBackground(boolean customBackground){
		this.customBackground = customBackground;
	}

	@Override
	public void updateUI(){
		Color background = customBackground ? getBackground() : null;
		super.updateUI();
		if(background != null){
			setBackground(background);
		}
	}

	public void setDropHighlightPath(TreePath path){
		setDropPath(path);
	}

	public void setDropPath(TreePath path){
		dropPath = path;
		repaint();
	}

	public void setBackingStoreEnabled(boolean enabled){
		backingStore = enabled;
		applyViewport();
	}

	/** True for a moment after the enclosing viewport has moved. */
	public boolean isScrolling(){
		return scrolling;
	}

	@Override
	public void addNotify(){
		super.addNotify();
		applyViewport();
	}

	private void applyViewport(){
		Container parent = getParent();
		if(!(parent instanceof JViewport)){
			return;
		}
		JViewport viewport = (JViewport) parent;
		if(backingStore){
			viewport.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		}
		if(viewport.getClientProperty(BaseTree.class) == null){
			viewport.putClientProperty(BaseTree.class, this);
			viewport.addChangeListener(event -> {
				scrolling = true;
				scrollEnd.restart();
			});
		}
	}

	public void mousePressed(MouseEvent event){
		if(SwingUtilities.isRightMouseButton(event)){
			TreePath path = getPathForLocation(event.getX(), event.getY());
			if(path != null && !isPathSelected(path)){
				setSelectionPath(path);
			}
		}
	}

	public void mouseReleased(MouseEvent event){
	}

	public void mouseClicked(MouseEvent event){
	}

	public void mouseEntered(MouseEvent event){
	}

	public void mouseExited(MouseEvent event){
	}
}
