/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: one messenger's side of a
 * conversation. Each participant has its own side, with its own attachment; the sides of one
 * conversation share their member list.
 */
package net.sf.jml;

import java.util.ArrayList;
import java.util.List;

import net.sf.jml.MsnNetwork.Account;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnMessage;
import net.sf.jml.message.MsnUnknownMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;
import net.sf.jml.protocol.incoming.IncomingACK;

public class MsnSwitchboard {

	final MsnMessenger messenger;
	/** The sides of the conversation's participants; guarded by the network. */
	final List<MsnSwitchboard> members;
	private volatile Object attachment;

	MsnSwitchboard(MsnMessenger messenger, List<MsnSwitchboard> members) {
		this.messenger = messenger;
		this.members = members;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	/** The other participants. */
	public MsnContact[] getAllContacts() {
		synchronized (MsnNetwork.class) {
			Account owner = messenger.account();
			List<MsnContact> contacts = new ArrayList<>();
			for (MsnSwitchboard member : members) {
				if (member != this) {
					contacts.add(new MsnContact(owner, member.messenger.account()));
				}
			}
			return contacts.toArray(new MsnContact[contacts.size()]);
		}
	}

	/**
	 * Brings the address into the conversation: it gets a side of its own and every participant is
	 * told of the join. An address the owner sees offline is refused through exceptionCaught.
	 */
	public void inviteContact(Email email) {
		synchronized (MsnNetwork.class) {
			Account owner = open();
			Account invitee = MsnNetwork.account(email.toString(), null);
			for (MsnSwitchboard member : members) {
				if (member.messenger.account() == invitee) {
					return;
				}
			}
			if (invitee.statusSeenBy(owner) == MsnUserStatus.OFFLINE) {
				IllegalStateException refused = new IllegalStateException(invitee.email + " is not online");
				messenger.fire(listener -> listener.exceptionCaught(messenger, refused));
				return;
			}
			MsnSwitchboard joined = new MsnSwitchboard(invitee.messenger, members);
			MsnContact[] present = new MsnContact[members.size()];
			for (int i = 0; i < present.length; i++) {
				present[i] = new MsnContact(invitee, members.get(i).messenger.account());
			}
			for (MsnSwitchboard member : members) {
				MsnContact contact = new MsnContact(member.messenger.account(), invitee);
				member.messenger.fire(listener -> listener.contactJoinSwitchboard(member, contact));
			}
			members.add(joined);
			invitee.messenger.switchboards.add(joined);
			invitee.messenger.fire(listener -> listener.switchboardStarted(joined));
			for (MsnContact contact : present) {
				invitee.messenger.fire(listener -> listener.contactJoinSwitchboard(joined, contact));
			}
		}
	}

	/** Leaves the conversation; the others stay in it. */
	public void close() {
		synchronized (MsnNetwork.class) {
			if (members.contains(this)) {
				leave();
			}
		}
	}

	/** The caller holds the network. */
	void leave() {
		members.remove(this);
		messenger.switchboards.remove(this);
		messenger.fire(listener -> listener.switchboardClosed(this));
		Account owner = messenger.account();
		for (MsnSwitchboard member : members) {
			MsnContact contact = new MsnContact(member.messenger.account(), owner);
			member.messenger.fire(listener -> listener.contactLeaveSwitchboard(member, contact));
		}
	}

	/**
	 * Carries the message to the other participants; a P2P message with a destination goes to that
	 * participant only. Once relayed, the message's transaction id becomes IncomingACK.lastAckID.
	 */
	public void sendMessage(MsnMessage message) {
		synchronized (MsnNetwork.class) {
			Account owner = open();
			String destination = message instanceof MsnP2PMessage ? ((MsnP2PMessage) message).getP2PDest() : null;
			for (MsnSwitchboard member : members) {
				if (member != this && (destination == null || destination.equalsIgnoreCase(member.messenger.email))) {
					member.receive(message, new MsnContact(member.messenger.account(), owner));
				}
			}
			IncomingACK.lastAckID = MsnNetwork.nextTransactionId();
		}
	}

	/** The owner's account, when signed in and still in the conversation; the caller holds the network. */
	private Account open() {
		Account owner = messenger.signedIn();
		if (!members.contains(this)) {
			throw new IllegalStateException("The switchboard is closed");
		}
		return owner;
	}

	private void receive(MsnMessage message, MsnContact from) {
		messenger.fire(listener -> {
			if (message instanceof MsnInstantMessage) {
				listener.instantMessageReceived(this, (MsnInstantMessage) message, from);
			} else if (message instanceof MsnControlMessage) {
				listener.controlMessageReceived(this, (MsnControlMessage) message, from);
			} else if (message instanceof MsnP2PMessage) {
				listener.p2pMessageReceived(this, (MsnP2PMessage) message, from);
			} else {
				listener.unknownMessageReceived(this, new MsnUnknownMessage(message.toString()), from);
			}
		});
	}
}
