/*
 * Builds the shell's Help menu with an About item, and a Window menu for each window handed to
 * getWindowMenuHandler. All handlers share the windowMenus list, and every access locks the list.
 * A handler stays listed until releaseWindowMenu is called. Each time a Window menu opens, it is
 * rebuilt from a copy of that list: one item per listed window that brings it to the front, then a
 * separator, then the Stay on Top check box set to its window's current state.
 */
package com.uvc.core;

import com.uvc.services.WindowMenuInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The shell's menus that every window shows: Help, and a Window menu listing the open windows
 * with "Stay on Top".
 */
public class MenuBuilder {

	private static final String LOCALE_BUNDLE = "Resources/MainPackage/LocaleInfo";

	/**
	 * Holds every WindowMenu not yet released, including the calling window's own.
	 */
	private final ArrayList windowMenus = new ArrayList();

	public JMenu getHelpMenu(){
		JMenu helpMenu = new JMenu(LocaleUtils.getString(LOCALE_BUNDLE, "Help"));
		JMenuItem aboutItem = new JMenuItem(LocaleUtils.getString(LOCALE_BUNDLE, "About"));
		aboutItem.addActionListener(e -> JOptionPane.showMessageDialog(null, LocaleUtils.getString(LOCALE_BUNDLE, "ApplicationTitle")));
		helpMenu.add(aboutItem);
		return helpMenu;
	}

	/** The Window menu of window; the two flags are the callers' and change nothing here. */
	public WindowMenuInterface getWindowMenuHandler(Window window, boolean modal, boolean standalone){
		WindowMenu windowMenu = new WindowMenu(window);
		synchronized(windowMenus){
			windowMenus.add(windowMenu);
		}
		return windowMenu;
	}

	/**
	 * Frames and dialogs give their title, and any other window gives its component name.
	 */
	static String titleOf(Window window){
		if(window instanceof Frame){
			return ((Frame) window).getTitle();
		}
		return window instanceof Dialog ? ((Dialog) window).getTitle() : window.getName();
	}

	/** One window's menu; its entries are the windows that have a Window menu, read as it opens. */
	class WindowMenu implements WindowMenuInterface, MenuListener {

		final Window window;
		final JMenu menu = new JMenu(LocaleUtils.getString(LOCALE_BUNDLE, "Window"));
		final JCheckBoxMenuItem stayOnTopItem = new JCheckBoxMenuItem(LocaleUtils.getString(LOCALE_BUNDLE, "StayOnTop"));

		WindowMenu(Window window){
			this.window = window;
			// The check box sets the window's always-on-top state directly, and menuSelected
			// re-reads that state so the tick follows changes made elsewhere.
			stayOnTopItem.addActionListener(e -> window.setAlwaysOnTop(stayOnTopItem.isSelected()));
			menu.addMenuListener(this);
			// The tooltip takes the title only here, so updateWindowMenuName must be called again
			// after the window's title changes.
			updateWindowMenuName();
		}

		public JMenu getWindowMenu(){
			return menu;
		}

		public JCheckBoxMenuItem getStayOnTopMenuItem(){
			return stayOnTopItem;
		}

		public void updateWindowMenuName(){
			menu.setToolTipText(titleOf(window));
		}

		public void releaseWindowMenu(){
			synchronized(windowMenus){
				windowMenus.remove(this);
			}
		}

		public void menuSelected(MenuEvent e){
			// The menu is emptied and refilled on each opening, so windows added or released since
			// the last opening show up.
			menu.removeAll();
			Object[] open;
			synchronized(windowMenus){
				// The items are built from this copy, outside the lock.
				open = windowMenus.toArray();
			}
			for(int i = 0; i < open.length; i++){
				final Window other = ((WindowMenu) open[i]).window;
				JMenuItem item = new JMenuItem(titleOf(other));
				item.addActionListener(event -> other.toFront());
				menu.add(item);
			}
			menu.addSeparator();
			stayOnTopItem.setSelected(window.isAlwaysOnTop());
			menu.add(stayOnTopItem);
		}

		public void menuDeselected(MenuEvent e){
		}

		public void menuCanceled(MenuEvent e){
		}
	}
}
