/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: another account as one
 * signed-in owner sees it. The getters read the network's current state.
 */
package net.sf.jml;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sf.jml.MsnNetwork.Account;

public class MsnContact {

	private final Account viewer;
	private final Account contact;

	MsnContact(Account viewer, Account contact) {
		this.viewer = viewer;
		this.contact = contact;
	}

	public Email getEmail() {
		return Email.parseStr(contact.email);
	}

	public String getFriendlyName() {
		synchronized (MsnNetwork.class) {
			return contact.displayName;
		}
	}

	public MsnUserStatus getStatus() {
		synchronized (MsnNetwork.class) {
			return contact.statusSeenBy(viewer);
		}
	}

	public boolean isInList(MsnList list) {
		synchronized (MsnNetwork.class) {
			return MsnNetwork.isInList(viewer, contact.email, list);
		}
	}

	/** The owner's groups this contact belongs to; none means the default group. */
	public MsnGroup[] getBelongGroups() {
		synchronized (MsnNetwork.class) {
			List<MsnGroup> groups = new ArrayList<>();
			Set<String> ids = viewer.memberships.get(contact.email);
			if (ids != null) {
				for (String id : ids) {
					groups.add(new MsnGroup(viewer, id));
				}
			}
			return groups.toArray(new MsnGroup[groups.size()]);
		}
	}

	@Override
	public String toString() {
		return contact.email;
	}
}
