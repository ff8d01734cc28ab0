package com.uvc.module;

import com.uvc.CompletionCallback;
import com.uvc.ui.CustomPanel;

import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Base of the pages of the preference dialog. The dialog sets parentDialog, builds a page the
 * first time it is shown, calls doOk on OK and then waits for saveWaitObj when a page set one.
 */
public abstract class AbstractPreferencePanel extends CustomPanel implements PluggablePanelInterface {

	/** The preference dialog showing this page; set before the page is built. */
	public Window parentDialog;

	/** True once initializeComponents has run. */
	protected boolean bInitialized = false;

	/** Set by a page whose doOk saves in the background; the dialog waits for it. */
	public CompletionCallback saveWaitObj;

	public AbstractPreferencePanel(){
		super();
	}

	public JPanel getPanel(){
		return this;
	}

	/**
	 * Called each time the page is shown; the first call builds the page.
	 */
	public void componentShown(){
		if(!bInitialized){
			initializeComponents();
			bInitialized = true;
		}
	}

	/**
	 * Takes the page's values; false keeps the dialog open.
	 */
	public abstract boolean doOk(boolean bApply);

	public abstract String getTitle();

	/**
	 * After doOk: type 1 asks whether the user preferences changed and must be saved, type 2
	 * whether other settings changed.
	 */
	public abstract boolean isModified(int type);

	public boolean isModified(){
		return false;
	}

	public ImageIcon getIcon(IconType type){
		return null;
	}
}
