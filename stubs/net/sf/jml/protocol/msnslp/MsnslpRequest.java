/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: an MSNSLP request such as
 * INVITE or BYE.
 */
package net.sf.jml.protocol.msnslp;

public class MsnslpRequest extends MsnslpMessage {

	private String requestMethod;
	private String requestURI;

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	/** For example "INVITE MSNMSGR:someone@example.com MSNSLP/1.0". */
	@Override
	String startLine() {
		return requestMethod + " " + requestURI + " MSNSLP/1.0";
	}
}
