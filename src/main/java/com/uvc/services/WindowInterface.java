package com.uvc.services;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractDetailPanel;

import java.awt.Component;

/**
 * A window of a module that hosts one detail panel: the panel reaches its window through this
 * (AbstractDetailPanel.parentInterface).
 */
public interface WindowInterface {

	public AbstractDetailPanel getDetailPanel();

	/** Brings the window to the front. */
	public void activate();

	public void setTitle(String title);

	/** Places and sizes the window for its content. */
	public void setupWindowLocation(boolean alwaysOnTop, int screenWidth);

	public void setToolbarItems(ModuleActionComponentData[] items);

	public void setMenuItems(ModuleActionComponentData[] items);

	public void setGlassPane(Component glassPane);

	/** Closes the window when its panel agrees, asking to save first when askToSave. */
	public void doClose(boolean askToSave);
}
