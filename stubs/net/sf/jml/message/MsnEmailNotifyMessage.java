/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the notice of a new mail.
 */
package net.sf.jml.message;

public class MsnEmailNotifyMessage {

	private final String from;
	private final String subject;
	private final String postURL;

	public MsnEmailNotifyMessage(String from, String subject, String postURL) {
		this.from = from;
		this.subject = subject;
		this.postURL = postURL;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	/** The page showing the inbox. */
	public String getPostURL() {
		return postURL;
	}
}
