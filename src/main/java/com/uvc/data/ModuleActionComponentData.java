package com.uvc.data;

import com.uvc.module.ModuleActionComponentsInterface.ParentType;

import javax.swing.JComponent;

/**
 * A menu or tool bar component that a module hands to its host, with the place it goes.
 */
public class ModuleActionComponentData {

	private final ParentType parentID;
	private final int position;
	private final JComponent component;

	/** position -1 appends the component. */
	public ModuleActionComponentData(ParentType parentID, int position, JComponent component){
		this.parentID = parentID;
		this.position = position;
		this.component = component;
	}

	public ParentType getParentID(){
		return parentID;
	}

	public int getPosition(){
		return position;
	}

	public JComponent getComponent(){
		return component;
	}
}
