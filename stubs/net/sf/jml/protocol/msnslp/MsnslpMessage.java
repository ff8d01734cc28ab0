/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: an MSNSLP text (start line,
 * headers, blank line, body), as P2P messages carry it.
 */
package net.sf.jml.protocol.msnslp;

import net.sf.jml.util.Charset;

public abstract class MsnslpMessage {

	private String to;
	private String from;
	private String via;
	private int cSeq;
	private String callId;
	private int maxForwards;
	private String contentType;
	private String body = "";

	/** The first line, without its CRLF. */
	abstract String startLine();

	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public void setCSeq(int cSeq) {
		this.cSeq = cSeq;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public void setMaxForwards(int maxForwards) {
		this.maxForwards = maxForwards;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return startLine() + "\r\n"
				+ "To: " + to + "\r\n"
				+ "From: " + from + "\r\n"
				+ "Via: " + via + "\r\n"
				+ "CSeq: " + cSeq + "\r\n"
				+ "Call-ID: " + callId + "\r\n"
				+ "Max-Forwards: " + maxForwards + "\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: " + Charset.encodeAsByteArray(body).length + "\r\n"
				+ "\r\n"
				+ body;
	}
}
