/*
 * Stand-in for the MSN library (net.sf.jml), written for this project: the text encoding of the
 * protocol.
 */
package net.sf.jml.util;

import java.nio.charset.StandardCharsets;

public final class Charset {

	private Charset() {
	}

	/** The UTF-8 bytes of text. */
	public static byte[] encodeAsByteArray(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
