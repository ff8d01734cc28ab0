package com.uvc.core;

import java.awt.Component;
import java.awt.Window;

import com.uvc.module.ModuleItemInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;

/**
 * The part of the application shell that the modules hold on to.
 */
public abstract class AbstractApplication {

	public abstract GlobalPoolInterface getGlobalPool();

	public abstract ThreadPool getThreadPool();

	public abstract UserPreferenceDataInterface getUserPreferenceData();

	public abstract MessengerModuleInterface getMessengerModule();

	/** What is being dragged inside the application now, or null. */
	public abstract Object getDragObject();

	public abstract SwingPluggableExtensions getDesktopExtensions();

	public abstract com.uvc.BrowserInterface getBrowserInterface();

	public abstract ModuleItemInterface[] getModuleItemHandlers(int itemType);

	public abstract void modulePanelShown(Component panel);

	/** Shows the preference dialog with the pages, selectedTitle's page first (null: the first). */
	public abstract void showPreferenceDialog(Window owner, PluggablePanelInterface[] panels, String selectedTitle);
}
