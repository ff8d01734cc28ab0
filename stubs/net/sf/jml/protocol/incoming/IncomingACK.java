/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the switchboards'
 * acknowledgement of relayed messages.
 */
package net.sf.jml.protocol.incoming;

public final class IncomingACK {

	/** The transaction id of the last message a switchboard relayed; ids only grow. */
	public static volatile int lastAckID = 0;

	private IncomingACK() {
	}
}
