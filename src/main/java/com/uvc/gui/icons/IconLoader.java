package com.uvc.gui.icons;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the named icons of the program from /Icons/&lt;name&gt;.png.
 */
public class IconLoader {

	public static ImageIcon load(String name){
		URL url = IconLoader.class.getResource("/Icons/" + name + ".png");
		return url != null ? new ImageIcon(url) : null;
	}

	public static ImageIcon getIcon(String name){
		return load(name);
	}
}
