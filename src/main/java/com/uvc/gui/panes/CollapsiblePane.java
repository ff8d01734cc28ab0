package com.uvc.gui.panes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A side pane that collapses to a narrow header strip; while collapsed its content may float
 * over the neighbouring panes.
 */
public class CollapsiblePane extends JPanel {

	private Component content;
	private boolean collapsed;
	private boolean floating;

	public CollapsiblePane(){
		super(new BorderLayout());
	}

	public void setContent(Component content){
		if(this.content != null){
			remove(this.content);
		}
		this.content = content;
		add(content, BorderLayout.CENTER);
		revalidate();
	}

	public Component getContent(){
		return content;
	}

	public boolean isCollapsed(){
		return collapsed;
	}

	public void setCollapsed(boolean collapsed){
		this.collapsed = collapsed;
		if(!collapsed){
			setFloating(false);
		}
		revalidate();
		repaint();
	}

	public boolean isFloating(){
		return floating;
	}

	/** Shows (or hides) the content of the collapsed pane over its neighbours. */
	protected void setFloating(boolean floating){
		this.floating = floating;
		revalidate();
		repaint();
	}

	/** The width of the collapsed pane: its header strip. */
	protected int getHeaderWidth(){
		return 24;
	}

	public Dimension getPreferredSize(){
		Dimension size = super.getPreferredSize();
		if(collapsed && !floating){
			size.width = getHeaderWidth();
		}
		return size;
	}
}
