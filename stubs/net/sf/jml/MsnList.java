/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the lists of an account.
 */
package net.sf.jml;

public enum MsnList {
	/** Forward list: the contacts the owner added. */
	FL,
	/** Reverse list: those who added the owner. */
	RL,
	/** Pending list: those of the reverse list the owner has neither added nor blocked. */
	PL,
	/** Block list: those who do not see the owner online and cannot invite the owner. */
	BL
}
