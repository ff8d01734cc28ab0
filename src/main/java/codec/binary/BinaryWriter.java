package codec.binary;

/**
 * Writes and reads numbers in byte arrays, least significant byte first, as binary protocol
 * blocks store them.
 */
public class BinaryWriter {

	/** Writes value at offset; returns the number of bytes written (4). */
	public static int writeInt(byte[] dest, int offset, int value) {
		for(int i = 0; i < 4; i++) {
			dest[offset + i] = (byte) (value >>> (8 * i));
		}
		return 4;
	}

	/** Writes value at offset; returns the number of bytes written (8). */
	public static int writeLong(byte[] dest, int offset, long value) {
		for(int i = 0; i < 8; i++) {
			dest[offset + i] = (byte) (value >>> (8 * i));
		}
		return 8;
	}

	public static long readLong(byte[] source, int offset) {
		long value = 0;
		for(int i = 7; i >= 0; i--) {
			value = value << 8 | source[offset + i] & 0xFF;
		}
		return value;
	}
}
