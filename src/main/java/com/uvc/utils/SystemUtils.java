package com.uvc.utils;

import java.awt.Image;
import java.awt.Window;
import java.util.List;

/**
 * The platform the program runs on.
 */
public class SystemUtils {

	/** Native desktop services a platform may offer. */
	public interface DesktopIntegration {
		public void setFrameIcons(Window window, Image icon, List icons);
	}

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	/** True when the program runs with the restricted rights of a sandbox (web start). */
	public static boolean isSandboxed = System.getSecurityManager() != null;

	public static boolean isMacOS(){
		return OS_NAME.startsWith("mac");
	}

	public static boolean isWindows(){
		return OS_NAME.startsWith("windows");
	}

	/**
	 * True on the platforms that have a native look of their own (Windows, macOS).
	 */
	public static boolean isNativePlatform(){
		return isWindows() || isMacOS();
	}

	/**
	 * The native desktop services, or null when the platform offers none (the plain Java case).
	 */
	public static DesktopIntegration getDesktopIntegration(){
		return null;
	}

	/**
	 * Sleeps for the given milliseconds; false when an interrupt ended the sleep early.
	 */
	public static boolean sleep(long millis){
		try{
			Thread.sleep(millis);
			return true;
		}catch(InterruptedException e){
			return false;
		}
	}
}
