/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a P2P message carrying an
 * SLP BYE.
 */
package net.sf.jml.message.p2p;

public class MsnP2PByeMessage extends MsnP2PSlpMessage {
}
