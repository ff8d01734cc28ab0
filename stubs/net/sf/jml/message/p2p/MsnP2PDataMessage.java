/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: one chunk of the data of a
 * P2P session.
 */
package net.sf.jml.message.p2p;

public class MsnP2PDataMessage extends MsnP2PMessage {

	private final int offset;
	private final byte[] data;

	/** The data is copied, so the caller may reuse its array once this returns. */
	public MsnP2PDataMessage(int sessionId, int identifier, int offset, int totalLength, byte[] data, String p2pDest) {
		this.sessionId = sessionId;
		this.identifier = identifier;
		this.offset = offset;
		this.totalLength = totalLength;
		this.currentLength = data.length;
		this.data = data.clone();
		this.p2pDest = p2pDest;
	}

	@Override
	public byte[] bodyToMessage() {
		return data;
	}
}
