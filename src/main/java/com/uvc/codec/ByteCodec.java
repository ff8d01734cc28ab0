package com.uvc.codec;

import java.util.Base64;

/**
 * Base64 text of binary protocol data.
 */
public class ByteCodec {

	/** The text of data; with lineBreaks set it is cut into lines of 76 characters. */
	public static String encode(byte[] data, boolean lineBreaks) {
		return lineBreaks ? Base64.getMimeEncoder().encodeToString(data) : Base64.getEncoder().encodeToString(data);
	}

	/** The data of text; characters outside the alphabet (line breaks) are skipped. */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
