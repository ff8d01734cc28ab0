package com.uvc.services;

/**
 * The user's settings: local ones kept on this computer, remote ones kept on the server.
 */
public interface UserPreferenceDataInterface {

	public enum StoreType {LOCALSTORE, REMOTESTORE}

	public UserProperties getUserProperties(StoreType type);
}
