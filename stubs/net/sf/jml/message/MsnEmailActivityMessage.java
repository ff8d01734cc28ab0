/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the notice that mails of
 * the inbox were read.
 */
package net.sf.jml.message;

public class MsnEmailActivityMessage {

	private final int messageDelta;

	public MsnEmailActivityMessage(int messageDelta) {
		this.messageDelta = messageDelta;
	}

	/** By how many the unread count fell. */
	public int getMessageDelta() {
		return messageDelta;
	}
}
