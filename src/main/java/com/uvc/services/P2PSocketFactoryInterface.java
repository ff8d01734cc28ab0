package com.uvc.services;

/**
 * Makes the sockets of peer-to-peer transfers; the P2P kind needs its engine started first.
 */
public interface P2PSocketFactoryInterface {

	public boolean isP2PEngineInitialized();

	public void initializeP2PEngine();

	/** This client's peer id in the named peer world. */
	public String getMyPeerID(String world);
}
