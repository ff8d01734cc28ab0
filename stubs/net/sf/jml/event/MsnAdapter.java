/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the listener of a
 * messenger, with an empty method per event. Every method is called on the messenger's event
 * thread. E-mail events come from the network, not from a switchboard, so their switchboard and
 * contact are null.
 */
package net.sf.jml.event;

import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnEmailActivityMessage;
import net.sf.jml.message.MsnEmailInitEmailData;
import net.sf.jml.message.MsnEmailInitMessage;
import net.sf.jml.message.MsnEmailNotifyMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;

public class MsnAdapter {

	/** A failed sign-in, a refused invitation and the like. */
	public void exceptionCaught(MsnMessenger messenger, Throwable throwable) {
	}

	/** Signed out, whether asked for or because the account signed in elsewhere. */
	public void logout(MsnMessenger messenger) {
	}

	public void loginCompleted(MsnMessenger messenger) {
	}

	/** The contact list can be read. */
	public void contactListInitCompleted(MsnMessenger messenger) {
	}

	/** A contact of the forward list changed presence or name. */
	public void contactStatusChanged(MsnMessenger messenger, MsnContact contact) {
	}

	/** The contact went onto a list or into a group of the owner. */
	public void contactAddCompleted(MsnMessenger messenger, MsnContact contact) {
	}

	/** The contact left a list or a group of the owner. */
	public void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact) {
	}

	/** The contact added the owner, who has neither added nor blocked the contact. */
	public void contactAddedMe(MsnMessenger messenger, MsnContact contact) {
	}

	public void switchboardClosed(MsnSwitchboard switchboard) {
	}

	/** The owner opened a switchboard or was invited into one. */
	public void switchboardStarted(MsnSwitchboard switchboard) {
	}

	public void contactJoinSwitchboard(MsnSwitchboard switchboard, MsnContact contact) {
	}

	public void contactLeaveSwitchboard(MsnSwitchboard switchboard, MsnContact contact) {
	}

	public void p2pMessageReceived(MsnSwitchboard switchboard, MsnP2PMessage message, MsnContact contact) {
	}

	public void instantMessageReceived(MsnSwitchboard switchboard, MsnInstantMessage message, MsnContact contact) {
	}

	public void systemMessageReceived(MsnMessenger messenger, MsnSystemMessage message) {
	}

	public void controlMessageReceived(MsnSwitchboard switchboard, MsnControlMessage message, MsnContact contact) {
	}

	public void unknownMessageReceived(MsnSwitchboard switchboard, MsnUnknownMessage message, MsnContact contact) {
	}

	public void initialEmailNotificationReceived(MsnSwitchboard switchboard, MsnEmailInitMessage message, MsnContact contact) {
	}

	public void initialEmailDataReceived(MsnSwitchboard switchboard, MsnEmailInitEmailData message, MsnContact contact) {
	}

	public void newEmailNotificationReceived(MsnSwitchboard switchboard, MsnEmailNotifyMessage message, MsnContact contact) {
	}

	public void activityEmailNotificationReceived(MsnSwitchboard switchboard, MsnEmailActivityMessage message, MsnContact contact) {
	}
}
