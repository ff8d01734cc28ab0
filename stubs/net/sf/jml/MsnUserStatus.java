/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: an account's presence.
 */
package net.sf.jml;

public enum MsnUserStatus {
	ONLINE, BUSY, IDLE, AWAY,
	/** Signed in but seen by others as OFFLINE. */
	HIDE,
	OFFLINE
}
