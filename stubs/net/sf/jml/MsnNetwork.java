/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the in-process MSN network
 * that every messenger of this JVM signs in to. It keeps the accounts with their lists, groups,
 * presence and Hotmail inbox. deliverMail and readMail feed the inbox, as mail arriving and being
 * read elsewhere would.
 */
package net.sf.jml;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jml.message.MsnEmailActivityMessage;
import net.sf.jml.message.MsnEmailNotifyMessage;

/**
 * All state is guarded by the MsnNetwork class monitor; listeners are called outside it, on the
 * event thread of each messenger.
 */
public final class MsnNetwork {

	/** The id and name of the group holding contacts that belong to no other group. */
	static final String DEFAULT_GROUP_ID = "0";
	static final String DEFAULT_GROUP_NAME = "Other Contacts";

	/** Accounts by lower-case address; one comes into being when first signed in or added. */
	private static final Map<String, Account> accounts = new HashMap<>();

	/** The transaction id of the last message a switchboard carried. */
	private static int lastTransactionId = 0;

	private MsnNetwork() {
	}

	/**
	 * Puts a mail from "from" about "subject" into the inbox of "to"; postUrl is the page that
	 * shows the inbox. A signed-in owner is told at once.
	 */
	public static synchronized void deliverMail(String to, String from, String subject, String postUrl) {
		Account account = account(Email.parseStr(to).toString(), null);
		account.unread++;
		account.postUrl = postUrl;
		if (account.messenger != null) {
			MsnEmailNotifyMessage message = new MsnEmailNotifyMessage(from, subject, postUrl);
			account.messenger.fire(listener -> listener.newEmailNotificationReceived(null, message, null));
		}
	}

	/**
	 * Marks count unread mails of the inbox of "to" as read; a signed-in owner is told by how many
	 * the unread count fell.
	 */
	public static synchronized void readMail(String to, int count) {
		Account account = account(Email.parseStr(to).toString(), null);
		int delta = Math.min(count, account.unread);
		account.unread -= delta;
		if (account.messenger != null) {
			MsnEmailActivityMessage message = new MsnEmailActivityMessage(delta);
			account.messenger.fire(listener -> listener.activityEmailNotificationReceived(null, message, null));
		}
	}

	/**
	 * Returns the account of address, creating it with the display name given (the address when
	 * null) if the network does not know it yet.
	 */
	static Account account(String address, String displayName) {
		Account account = accounts.get(address);
		if (account == null) {
			account = new Account(address, displayName != null ? displayName : address);
			accounts.put(address, account);
		}
		return account;
	}

	static int nextTransactionId() {
		return ++lastTransactionId;
	}

	/**
	 * Whether address is in the given list of owner: FL the contacts owner added, BL those owner
	 * blocked, RL those who added owner, PL those of RL owner has neither added nor blocked.
	 */
	static boolean isInList(Account owner, String address, MsnList list) {
		Account other = accounts.get(address);
		boolean reverse = other != null && other.forward.contains(owner.email);
		switch (list) {
		case FL:
			return owner.forward.contains(address);
		case BL:
			return owner.blocked.contains(address);
		case RL:
			return reverse;
		default:
			return reverse && !owner.forward.contains(address) && !owner.blocked.contains(address);
		}
	}

	/** The addresses in the given list of owner. */
	static Set<String> list(Account owner, MsnList list) {
		Set<String> addresses = new LinkedHashSet<>();
		if (list == MsnList.FL) {
			addresses.addAll(owner.forward);
		} else if (list == MsnList.BL) {
			addresses.addAll(owner.blocked);
		} else {
			for (Account other : accounts.values()) {
				if (isInList(owner, other.email, list)) {
					addresses.add(other.email);
				}
			}
		}
		return addresses;
	}

	/** One MSN account of the network. */
	static final class Account {
		final String email;
		/** The password of the first sign-in; later sign-ins must give the same. */
		String password;
		String displayName;
		MsnUserStatus status = MsnUserStatus.OFFLINE;
		/** The signed-in messenger, or null. */
		MsnMessenger messenger;
		final Set<String> forward = new LinkedHashSet<>();
		final Set<String> blocked = new LinkedHashSet<>();
		/** Group names by id, without the default group. */
		final Map<String, String> groups = new LinkedHashMap<>();
		/** The ids of the groups each contact of the forward list belongs to. */
		final Map<String, Set<String>> memberships = new HashMap<>();
		int nextGroupId = 1;
		int unread = 0;
		String postUrl;

		Account(String email, String displayName) {
			this.email = email;
			this.displayName = displayName;
		}

		/** The status viewer sees: offline while signed out, hidden, or blocking viewer. */
		MsnUserStatus statusSeenBy(Account viewer) {
			if (messenger == null || status == MsnUserStatus.HIDE || status == MsnUserStatus.OFFLINE
					|| blocked.contains(viewer.email)) {
				return MsnUserStatus.OFFLINE;
			}
			return status;
		}

		/** The signed-in accounts that have this one in their forward list, with the status they see. */
		Map<Account, MsnUserStatus> watchers() {
			Map<Account, MsnUserStatus> seen = new LinkedHashMap<>();
			for (Account watcher : accounts.values()) {
				if (watcher.messenger != null && watcher != this && watcher.forward.contains(email)) {
					seen.put(watcher, statusSeenBy(watcher));
				}
			}
			return seen;
		}

		/**
		 * Tells each watcher whose view of this account changed from the one in before; with
		 * nameChanged, every watcher that sees it online is told.
		 */
		void announce(Map<Account, MsnUserStatus> before, boolean nameChanged) {
			for (Map.Entry<Account, MsnUserStatus> entry : watchers().entrySet()) {
				Account watcher = entry.getKey();
				MsnUserStatus now = entry.getValue();
				if (now != before.get(watcher) || nameChanged && now != MsnUserStatus.OFFLINE) {
					MsnContact contact = new MsnContact(watcher, this);
					MsnMessenger messenger = watcher.messenger;
					messenger.fire(listener -> listener.contactStatusChanged(messenger, contact));
				}
			}
		}
	}
}
