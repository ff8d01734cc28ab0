/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the inbox count sent at
 * sign-in.
 */
package net.sf.jml.message;

public class MsnEmailInitMessage {

	private final int inboxUnread;

	public MsnEmailInitMessage(int inboxUnread) {
		this.inboxUnread = inboxUnread;
	}

	public int getInboxUnread() {
		return inboxUnread;
	}
}
