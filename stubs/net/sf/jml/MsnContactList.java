/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the contact list of a
 * messenger's account, read from the network's current state.
 */
package net.sf.jml;

import java.util.ArrayList;
import java.util.List;

import net.sf.jml.MsnNetwork.Account;

public class MsnContactList {

	private final MsnMessenger messenger;

	MsnContactList(MsnMessenger messenger) {
		this.messenger = messenger;
	}

	/** The default group first, then the owner's groups in the order they were added. */
	public MsnGroup[] getGroups() {
		synchronized (MsnNetwork.class) {
			Account owner = messenger.account();
			List<MsnGroup> groups = new ArrayList<>();
			groups.add(new MsnGroup(owner, MsnNetwork.DEFAULT_GROUP_ID));
			for (String id : owner.groups.keySet()) {
				groups.add(new MsnGroup(owner, id));
			}
			return groups.toArray(new MsnGroup[groups.size()]);
		}
	}

	public MsnContact[] getContactsInList(MsnList list) {
		synchronized (MsnNetwork.class) {
			Account owner = messenger.account();
			List<MsnContact> contacts = new ArrayList<>();
			for (String address : MsnNetwork.list(owner, list)) {
				contacts.add(new MsnContact(owner, MsnNetwork.account(address, null)));
			}
			return contacts.toArray(new MsnContact[contacts.size()]);
		}
	}

	public MsnGroup getDefaultGroup() {
		synchronized (MsnNetwork.class) {
			return new MsnGroup(messenger.account(), MsnNetwork.DEFAULT_GROUP_ID);
		}
	}
}
