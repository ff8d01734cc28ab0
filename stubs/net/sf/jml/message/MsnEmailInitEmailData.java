/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the inbox data sent at
 * sign-in.
 */
package net.sf.jml.message;

public class MsnEmailInitEmailData {

	private final int inboxUnread;
	private final String postURL;

	public MsnEmailInitEmailData(int inboxUnread, String postURL) {
		this.inboxUnread = inboxUnread;
		this.postURL = postURL;
	}

	public int getInboxUnread() {
		return inboxUnread;
	}

	/** The page showing the inbox; null while no mail has given one. */
	public String getPostURL() {
		return postURL;
	}
}
