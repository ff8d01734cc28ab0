/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the acknowledgement of a
 * P2P message; it has flag 2 and no body.
 */
package net.sf.jml.message.p2p;

public class MsnP2PAckMessage extends MsnP2PMessage {

	/** Field 7 holds the identifier of the message acknowledged. */
	public MsnP2PAckMessage(int identifier, String p2pDest, MsnP2PMessage acknowledged) {
		this.identifier = identifier;
		this.p2pDest = p2pDest;
		this.flag = 2;
		this.field7 = acknowledged.identifier;
	}

	@Override
	public byte[] bodyToMessage() {
		return null;
	}
}
