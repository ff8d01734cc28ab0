/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a switchboard message of a
 * kind the library has no type for.
 */
package net.sf.jml.message;

public class MsnUnknownMessage {

	private final String content;

	public MsnUnknownMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
