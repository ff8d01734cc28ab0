/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: one client of the
 * in-process MSN network. Sign-in, sign-out and every listener call run on the messenger's own
 * event thread, in the order they were raised.
 */
package net.sf.jml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.sf.jml.MsnNetwork.Account;
import net.sf.jml.event.MsnAdapter;
import net.sf.jml.exception.IncorrectPasswordException;
import net.sf.jml.message.MsnEmailInitEmailData;
import net.sf.jml.message.MsnEmailInitMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.util.StringHolder;

public class MsnMessenger {

	/** The account's address, in lower case. */
	final String email;
	private final String password;
	private final MsnOwner owner;
	private final MsnContactList contactList;
	private final List<MsnAdapter> listeners = new CopyOnWriteArrayList<>();
	/** This side of the open switchboards; guarded by the network. */
	final List<MsnSwitchboard> switchboards = new ArrayList<>();
	private final ThreadPoolExecutor events;

	public MsnMessenger(String email, String password) {
		this.email = Email.parseStr(email).toString();
		this.password = password;
		owner = new MsnOwner(this);
		contactList = new MsnContactList(this);
		String threadName = "MSN events " + this.email;
		events = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), task -> {
			Thread thread = new Thread(task, threadName);
			thread.setDaemon(true);
			return thread;
		});
		events.allowCoreThreadTimeOut(true);
	}

	/** Calls event on every listener, later, on the event thread. */
	void fire(Consumer<MsnAdapter> event) {
		events.execute(() -> {
			for (MsnAdapter listener : listeners) {
				event.accept(listener);
			}
		});
	}

	/** The account; the caller holds the network. */
	Account account() {
		return MsnNetwork.account(email, null);
	}

	/** The account, when this messenger is signed in to it; the caller holds the network. */
	Account signedIn() {
		Account account = account();
		if (account.messenger != this) {
			throw new IllegalStateException(email + " is not signed in");
		}
		return account;
	}

	public MsnOwner getOwner() {
		return owner;
	}

	public MsnContactList getContactList() {
		return contactList;
	}

	public void addListener(MsnAdapter listener) {
		listeners.add(listener);
	}

	/**
	 * Signs in on the event thread. The first sign-in of an account in this JVM sets its password;
	 * another messenger signed in to the account is signed out.
	 */
	public void login() {
		events.execute(this::signIn);
	}

	private void signIn() {
		synchronized (MsnNetwork.class) {
			Account account = account();
			if (account.password == null) {
				account.password = password;
			} else if (!account.password.equals(password)) {
				fire(listener -> listener.exceptionCaught(this, new IncorrectPasswordException(email)));
				return;
			}
			if (account.messenger == this) {
				return;
			}
			if (account.messenger != null) {
				account.messenger.signOut();
			}
			Map<Account, MsnUserStatus> before = account.watchers();
			account.messenger = this;
			account.status = owner.getInitStatus();

			StringHolder headers = new StringHolder();
			headers.setProperty("LoginTime", System.currentTimeMillis() / 1000);
			MsnSystemMessage profile = new MsnSystemMessage("text/x-msmsgsprofile; charset=UTF-8", headers);
			MsnEmailInitMessage inbox = new MsnEmailInitMessage(account.unread);
			MsnEmailInitEmailData inboxData = new MsnEmailInitEmailData(account.unread, account.postUrl);
			fire(listener -> listener.loginCompleted(this));
			fire(listener -> listener.systemMessageReceived(this, profile));
			fire(listener -> listener.contactListInitCompleted(this));
			fire(listener -> listener.initialEmailNotificationReceived(null, inbox, null));
			fire(listener -> listener.initialEmailDataReceived(null, inboxData, null));
			account.announce(before, false);
		}
	}

	/** Signs out on the event thread, if signed in. */
	public void logout() {
		events.execute(() -> {
			synchronized (MsnNetwork.class) {
				if (account().messenger == this) {
					signOut();
				}
			}
		});
	}

	/** Leaves every switchboard and goes offline; the caller holds the network. */
	void signOut() {
		for (MsnSwitchboard switchboard : new ArrayList<>(switchboards)) {
			switchboard.leave();
		}
		Account account = account();
		Map<Account, MsnUserStatus> before = account.watchers();
		account.messenger = null;
		account.announce(before, false);
		fire(listener -> listener.logout(this));
	}

	/** Adds the address to the forward list; its owner, if signed in and pending, is told. */
	public void addFriend(Email email, String friendlyName) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			Account friend = MsnNetwork.account(email.toString(), friendlyName);
			if (!account.forward.add(friend.email)) {
				return;
			}
			MsnContact contact = new MsnContact(account, friend);
			fire(listener -> listener.contactAddCompleted(this, contact));
			MsnMessenger other = friend.messenger;
			if (other != null && MsnNetwork.isInList(friend, account.email, MsnList.PL)) {
				MsnContact adder = new MsnContact(friend, account);
				other.fire(listener -> listener.contactAddedMe(other, adder));
			}
		}
	}

	/** Takes the address off the forward list and out of every group; block also blocks it. */
	public void removeFriend(Email email, boolean block) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			Account friend = MsnNetwork.account(email.toString(), null);
			Map<Account, MsnUserStatus> before = account.watchers();
			boolean changed = account.forward.remove(friend.email);
			account.memberships.remove(friend.email);
			if (block) {
				changed |= account.blocked.add(friend.email);
			}
			account.announce(before, false);
			if (changed) {
				MsnContact contact = new MsnContact(account, friend);
				fire(listener -> listener.contactRemoveCompleted(this, contact));
			}
		}
	}

	/** Takes the contact out of one group; it stays on the forward list. */
	public void removeFriend(Email email, String groupId) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			Account friend = MsnNetwork.account(email.toString(), null);
			Set<String> groups = account.memberships.get(friend.email);
			if (groups != null && groups.remove(groupId)) {
				MsnContact contact = new MsnContact(account, friend);
				fire(listener -> listener.contactRemoveCompleted(this, contact));
			}
		}
	}

	/** A blocked address sees the owner offline and cannot invite the owner. */
	public void blockFriend(Email email) {
		setBlocked(email, true);
	}

	public void unblockFriend(Email email) {
		setBlocked(email, false);
	}

	private void setBlocked(Email email, boolean block) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			Account friend = MsnNetwork.account(email.toString(), null);
			Map<Account, MsnUserStatus> before = account.watchers();
			if (block ? account.blocked.add(friend.email) : account.blocked.remove(friend.email)) {
				account.announce(before, false);
				MsnContact contact = new MsnContact(account, friend);
				if (block) {
					fire(listener -> listener.contactAddCompleted(this, contact));
				} else {
					fire(listener -> listener.contactRemoveCompleted(this, contact));
				}
			}
		}
	}

	/** Moves a contact of the forward list from one group to another (the default group is no group). */
	public void moveFriend(Email email, String fromGroupId, String toGroupId) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			Account friend = MsnNetwork.account(email.toString(), null);
			if (!account.forward.contains(friend.email)) {
				return;
			}
			Set<String> groups = account.memberships.computeIfAbsent(friend.email, address -> new LinkedHashSet<>());
			groups.remove(fromGroupId);
			if (account.groups.containsKey(toGroupId)) {
				groups.add(toGroupId);
			}
			MsnContact contact = new MsnContact(account, friend);
			fire(listener -> listener.contactAddCompleted(this, contact));
		}
	}

	/** Adds a contact of the forward list to one more group. */
	public void copyFriend(Email email, String groupId) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			Account friend = MsnNetwork.account(email.toString(), null);
			if (account.forward.contains(friend.email) && account.groups.containsKey(groupId)
					&& account.memberships.computeIfAbsent(friend.email, address -> new LinkedHashSet<>()).add(groupId)) {
				MsnContact contact = new MsnContact(account, friend);
				fire(listener -> listener.contactAddCompleted(this, contact));
			}
		}
	}

	public void addGroup(String groupName) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			account.groups.put(Integer.toString(account.nextGroupId++), groupName);
		}
	}

	public void renameGroup(String groupId, String newGroupName) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			if (account.groups.containsKey(groupId)) {
				account.groups.put(groupId, newGroupName);
			}
		}
	}

	/** Its contacts stay on the forward list, in their other groups or in the default group. */
	public void removeGroup(String groupId) {
		synchronized (MsnNetwork.class) {
			Account account = signedIn();
			if (account.groups.remove(groupId) != null) {
				for (Set<String> groups : account.memberships.values()) {
					groups.remove(groupId);
				}
			}
		}
	}

	/** Opens a switchboard holding only the owner, with the attachment given. */
	public void newSwitchboard(Object attachment) {
		synchronized (MsnNetwork.class) {
			signedIn();
			MsnSwitchboard switchboard = new MsnSwitchboard(this, new ArrayList<MsnSwitchboard>());
			switchboard.setAttachment(attachment);
			switchboard.members.add(switchboard);
			switchboards.add(switchboard);
			fire(listener -> listener.switchboardStarted(switchboard));
		}
	}

	public MsnSwitchboard[] getActiveSwitchboards() {
		synchronized (MsnNetwork.class) {
			return switchboards.toArray(new MsnSwitchboard[switchboards.size()]);
		}
	}
}
