/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a P2P message whose body is
 * an MSNSLP text.
 */
package net.sf.jml.message.p2p;

import net.sf.jml.protocol.msnslp.MsnslpMessage;
import net.sf.jml.util.Charset;

public abstract class MsnP2PSlpMessage extends MsnP2PMessage {

	private MsnslpMessage slpMessage;

	public void setSlpMessage(MsnslpMessage slpMessage) {
		this.slpMessage = slpMessage;
	}

	/** The SLP text as it stands when read, in UTF-8. */
	@Override
	public byte[] bodyToMessage() {
		return slpMessage == null ? null : Charset.encodeAsByteArray(slpMessage.toString());
	}
}
