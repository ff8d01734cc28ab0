/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: a sign-in whose password
 * differs from the one the account first signed in with.
 */
package net.sf.jml.exception;

public class IncorrectPasswordException extends RuntimeException {

	public IncorrectPasswordException(String email) {
		super("Incorrect password for " + email);
	}
}
