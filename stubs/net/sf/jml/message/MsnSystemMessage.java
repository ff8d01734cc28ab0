/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a message from the network
 * itself, such as the profile sent at sign-in.
 */
package net.sf.jml.message;

import net.sf.jml.util.StringHolder;

public class MsnSystemMessage {

	private final String contentType;
	private final StringHolder headers;

	public MsnSystemMessage(String contentType, StringHolder headers) {
		this.contentType = contentType;
		this.headers = headers;
	}

	public String getContentType() {
		return contentType;
	}

	public StringHolder getHeaders() {
		return headers;
	}

	/** The header lines. */
	public String getContent() {
		return headers.toString();
	}
}
