package com.uvc.module;

import com.uvc.services.WindowInterface;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * The base of the panels that a window hosts as its content (a message, a rule, a history). The
 * window hands itself in with initialize and is then reachable as parentInterface.
 */
public abstract class AbstractDetailPanel extends JPanel implements PluggablePanelInterface {

	/** The window hosting this panel, or null before initialize. */
	protected WindowInterface parentInterface;
	/** The window hosting this panel. */
	protected Window parentWindow;
	/** The hosting window when it is a frame, or null. */
	protected java.awt.Frame parentFrame;

	public AbstractDetailPanel(){
		super(new BorderLayout());
	}

	/** Called by the hosting window once it holds the panel; data is the window's listener or parameters. */
	public void initialize(Window window, Object data){
		parentWindow = window;
		parentFrame = window instanceof java.awt.Frame ? (java.awt.Frame) window : null;
		if(window instanceof WindowInterface){
			parentInterface = (WindowInterface) window;
		}else if(data instanceof WindowInterface){
			parentInterface = (WindowInterface) data;
		}
	}

	public JPanel getPanel(){
		return this;
	}

	public String getTitle(){
		return "";
	}

	public ImageIcon getIcon(IconType type){
		return null;
	}

	public void componentShown(){
	}

	public boolean isModified(int type){
		return false;
	}

	/** Asked before the window closes (after asking to save when askToSave); false keeps it open. */
	public boolean componentClosing(boolean askToSave){
		return true;
	}

	/** Called when the window stops being the active one. */
	public void onDeactivated(){
	}
}
