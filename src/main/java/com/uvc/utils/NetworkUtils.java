package com.uvc.utils;

import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.ImageIcon;

/**
 * Finds resources named by a path: a local file, a resource beside a class, or a URL.
 */
public class NetworkUtils {

	/**
	 * The URL of path: a file when local is set, otherwise a resource found through base, or
	 * else the path read as a URL. Null when nothing fits.
	 */
	public static URL getResourceUrl(boolean local, String path, Class base){
		if(path == null || path.length() == 0){
			return null;
		}
		try{
			if(local){
				return new File(path).toURI().toURL();
			}
			URL url = base.getResource(path);
			return url != null ? url : new URL(path);
		}catch(MalformedURLException e){
			return null;
		}
	}

	public static URL resolveResource(boolean local, String path, Class base){
		return getResourceUrl(local, path, base);
	}

	/**
	 * The image at path (see getResourceUrl), fully loaded; null when there is none.
	 */
	public static Image loadImage(boolean local, String path, Class base){
		URL url = getResourceUrl(local, path, base);
		return url == null ? null : new ImageIcon(url).getImage();
	}
}
