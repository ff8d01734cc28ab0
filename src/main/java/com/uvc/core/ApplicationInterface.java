package com.uvc.core;

/**
 * What every module may ask of the application shell, and the kinds it names.
 */
public interface ApplicationInterface {

	public enum ModuleType {CONTACT, INBOX, MESSENGER}

	/** The ordinal goes on the wire. */
	public enum SocketType {P2P, REGULAR, TUNNELPROXY}

	public enum PluggablePanelType {MESSAGEDETAIL}
}
