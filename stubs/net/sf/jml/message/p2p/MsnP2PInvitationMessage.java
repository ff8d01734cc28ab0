/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a P2P message carrying an
 * SLP INVITE or the answer to one.
 */
package net.sf.jml.message.p2p;

public class MsnP2PInvitationMessage extends MsnP2PSlpMessage {
}
