/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a P2P message, its binary
 * header fields and its body.
 */
package net.sf.jml.message.p2p;

import net.sf.jml.message.MsnMessage;

public abstract class MsnP2PMessage extends MsnMessage {

	int sessionId;
	int identifier;
	int totalLength;
	int currentLength;
	int flag;
	int field7;
	int field8;
	long field9;
	int appId;
	/** The participant the message is for; null means every other participant. */
	String p2pDest;

	/** The body's bytes, or null for a message without a body. */
	public abstract byte[] bodyToMessage();

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getP2PDest() {
		return p2pDest;
	}

	public void setP2PDest(String p2pDest) {
		this.p2pDest = p2pDest;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public void setCurrentLength(int currentLength) {
		this.currentLength = currentLength;
	}

	public void setField7(int field7) {
		this.field7 = field7;
	}

	public void setField8(int field8) {
		this.field8 = field8;
	}

	public void setField9(long field9) {
		this.field9 = field9;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}
}
