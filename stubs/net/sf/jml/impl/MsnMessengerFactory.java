/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: makes messengers of the
 * in-process MSN network.
 */
package net.sf.jml.impl;

import net.sf.jml.MsnMessenger;

public final class MsnMessengerFactory {

	private MsnMessengerFactory() {
	}

	/** A messenger for the account email, not yet signed in. */
	public static MsnMessenger createMsnMessenger(String email, String password) {
		return new MsnMessenger(email, password);
	}
}
