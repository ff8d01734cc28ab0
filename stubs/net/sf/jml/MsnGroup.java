/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a group of an account's
 * contact list.
 */
package net.sf.jml;

import net.sf.jml.MsnNetwork.Account;

public class MsnGroup {

	private final Account owner;
	private final String groupId;

	MsnGroup(Account owner, String groupId) {
		this.owner = owner;
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		if (MsnNetwork.DEFAULT_GROUP_ID.equals(groupId)) {
			return MsnNetwork.DEFAULT_GROUP_NAME;
		}
		synchronized (MsnNetwork.class) {
			return owner.groups.get(groupId);
		}
	}
}
