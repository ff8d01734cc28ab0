package com.uvc.gui.icons;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Properties;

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

	public static ImageIcon loadIcon(String name){
		return load(name);
	}

	/**
	 * The icon of key, found through resourceClass at the path that properties give for key (an
	 * icon theme) or else at /Icons/&lt;key&gt;.png. With loadImages set the image is loaded at
	 * once, otherwise when it is first drawn. Null when there is no such resource.
	 */
	public static ImageIcon loadIcon(String key, Class resourceClass, Properties properties, boolean loadImages){
		String path = properties != null ? properties.getProperty(key) : null;
		URL url = resourceClass.getResource(path != null ? path : "/Icons/" + key + ".png");
		if(url == null){
			return null;
		}
		return loadImages ? new ImageIcon(url) : new ImageIcon(Toolkit.getDefaultToolkit().createImage(url));
	}
}
