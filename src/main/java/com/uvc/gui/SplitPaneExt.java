package com.uvc.gui;

import com.uvc.services.UserProperties;

import javax.swing.JSplitPane;

/**
 * A split pane that keeps the size of its second pane in the user's properties and whose divider
 * can be locked.
 */
public class SplitPaneExt extends JSplitPane {

	private final int defaultSecondSize;
	private UserProperties properties;
	private String key;

	/** defaultSecondSize is the size of the second pane while none is saved. */
	public SplitPaneExt(int orientation, boolean continuousLayout, int defaultSecondSize){
		super(orientation, continuousLayout);
		this.defaultSecondSize = defaultSecondSize;
	}

	/** Takes the properties and key the divider is kept under; with restore set the divider is placed now. */
	public void loadLayout(UserProperties properties, String key, boolean restore){
		this.properties = properties;
		this.key = key;
		if(restore){
			restoreDivider();
		}
	}

	private int totalSize(){
		return getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth();
	}

	/** Places the divider so the second pane gets its saved size. */
	public void restoreDivider(){
		int secondSize = properties != null ? properties.getInt(null, key, defaultSecondSize) : defaultSecondSize;
		int total = totalSize();
		if(total <= 0){
			return;
		}
		setDividerLocation(Math.max(0, total - secondSize - getDividerSize()));
	}

	/** Keeps the current size of the second pane. */
	public void saveDivider(){
		if(properties == null || totalSize() <= 0){
			return;
		}
		properties.setInt(null, key, totalSize() - getDividerLocation() - getDividerSize());
	}

	/** A locked divider cannot be dragged. */
	public void setDividerLocked(boolean locked){
		setEnabled(!locked);
	}
}
