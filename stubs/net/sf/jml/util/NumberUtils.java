/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: random ids and their hex
 * form.
 */
package net.sf.jml.util;

import java.util.Random;

public final class NumberUtils {

	private static final Random random = new Random();

	private NumberUtils() {
	}

	/** Any int, negative ones included. */
	public static int getIntRandom() {
		return random.nextInt();
	}

	/** The value as eight upper-case hex digits. */
	public static String toHexValue(int value) {
		return String.format("%08X", value);
	}
}
