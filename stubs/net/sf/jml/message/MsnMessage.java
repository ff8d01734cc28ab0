/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a message a switchboard
 * carries.
 */
package net.sf.jml.message;

public abstract class MsnMessage {
}
