package com.uvc.services;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * The Window menu of a window: the open windows and "Stay on Top".
 */
public interface WindowMenuInterface {

	public JMenu getWindowMenu();

	public JCheckBoxMenuItem getStayOnTopMenuItem();

	/** Renames the window's entry in every Window menu after its title changed. */
	public void updateWindowMenuName();

	/** Takes the window out of the Window menus and drops its menu. */
	public void releaseWindowMenu();
}
