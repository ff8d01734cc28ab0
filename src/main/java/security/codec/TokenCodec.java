package security.codec;

import java.nio.charset.StandardCharsets;

/**
 * The codec of the id tokens carried in sender addresses: a token is the id text, each byte
 * combined (xor) with the key in turn, written as two hexadecimal digits per byte.
 */
public class TokenCodec {

	private byte[] key = new byte[]{0};

	/** Sets the key. */
	public void write(byte[] key){
		this.key = key.length > 0 ? (byte[]) key.clone() : new byte[]{0};
	}

	/**
	 * Encodes src (encode set) or decodes the token src into dst, whose unused rest stays 0.
	 * Returns the number of bytes written.
	 */
	public int process(byte[] src, byte[] dst, boolean encode){
		int count = 0;
		if(encode){
			String digits = "0123456789abcdef";
			for(int i = 0; i < src.length; i++){
				int b = (src[i] ^ key[i % key.length]) & 0xff;
				dst[count++] = (byte) digits.charAt(b >> 4);
				dst[count++] = (byte) digits.charAt(b & 15);
			}
		}else{
			for(int i = 0; i + 1 < src.length; i += 2){
				int b = Integer.parseInt(new String(src, i, 2, StandardCharsets.US_ASCII), 16);
				dst[count] = (byte) (b ^ key[count % key.length]);
				count++;
			}
		}
		return count;
	}

	/** The length of the text in buffer: the bytes before the first 0. */
	public static int length(byte[] buffer){
		int n = 0;
		while(n < buffer.length && buffer[n] != 0){
			n++;
		}
		return n;
	}
}
