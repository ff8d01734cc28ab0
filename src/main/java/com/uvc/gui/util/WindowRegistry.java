package com.uvc.gui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of open windows (such as the windows of posted files); a window leaves it when it
 * closes.
 */
public class WindowRegistry {

	private final String name;
	private final List windows = new ArrayList();

	public WindowRegistry(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	/** Adds window; kind and track are kept by the caller's window. */
	public synchronized void register(Object window, int kind, boolean track){
		if(!windows.contains(window)){
			windows.add(window);
		}
	}

	public synchronized void unregister(Object window){
		windows.remove(window);
	}

	/** Tells the registry the window's state: 0 (closed) takes it out, another state keeps it in. */
	public synchronized void updateWindow(Object window, int state){
		if(state == 0){
			windows.remove(window);
		}else if(!windows.contains(window)){
			windows.add(window);
		}
	}

	/** The registered windows, as a copy. */
	public synchronized List getWindows(){
		return new ArrayList(windows);
	}
}
