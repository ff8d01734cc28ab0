/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the account a messenger
 * signs in with, its display name and presence.
 */
package net.sf.jml;

import java.util.Map;

import net.sf.jml.MsnNetwork.Account;

public class MsnOwner {

	private final MsnMessenger messenger;
	/** The presence taken at sign-in. */
	private volatile MsnUserStatus initStatus = MsnUserStatus.ONLINE;

	MsnOwner(MsnMessenger messenger) {
		this.messenger = messenger;
	}

	public MsnUserStatus getInitStatus() {
		return initStatus;
	}

	public void setInitStatus(MsnUserStatus initStatus) {
		this.initStatus = initStatus;
	}

	public String getDisplayName() {
		synchronized (MsnNetwork.class) {
			return messenger.account().displayName;
		}
	}

	/** The new name is kept by the network; contacts that see the owner online are told. */
	public void setDisplayName(String displayName) {
		synchronized (MsnNetwork.class) {
			Account account = messenger.account();
			Map<Account, MsnUserStatus> before = account.watchers();
			account.displayName = displayName;
			account.announce(before, true);
		}
	}

	/** Changes the presence while signed in; contacts whose view of the owner changes are told. */
	public void setStatus(MsnUserStatus status) {
		synchronized (MsnNetwork.class) {
			Account account = messenger.account();
			if (account.messenger != messenger) {
				return;
			}
			Map<Account, MsnUserStatus> before = account.watchers();
			account.status = status;
			account.announce(before, false);
		}
	}
}
