/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: an account's e-mail
 * address.
 */
package net.sf.jml;

public final class Email {

	private final String address;

	private Email(String address) {
		this.address = address;
	}

	/** Addresses are kept in lower case, as the network compares them; null gives null. */
	public static Email parseStr(String address) {
		if (address == null) {
			return null;
		}
		return new Email(address.trim().toLowerCase());
	}

	@Override
	public String toString() {
		return address;
	}
}
