/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the MSNSLP answer to a
 * request.
 */
package net.sf.jml.protocol.msnslp;

public class MsnslpResponse extends MsnslpMessage {

	private int statusCode;

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/** "MSNSLP/1.0 200 OK" accepts, "MSNSLP/1.0 603 Decline" declines. */
	@Override
	String startLine() {
		String reason = statusCode == 200 ? "OK" : statusCode == 603 ? "Decline" : "";
		return "MSNSLP/1.0 " + statusCode + " " + reason;
	}
}
