/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the notice that a
 * participant is typing.
 */
package net.sf.jml.message;

public class MsnControlMessage extends MsnMessage {

	private String typingUser;

	public String getTypingUser() {
		return typingUser;
	}

	public void setTypingUser(String typingUser) {
		this.typingUser = typingUser;
	}
}
