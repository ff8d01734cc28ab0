package core.codec;

/**
 * Timing of the realtime link.
 */
public class BinaryWriter {

	/** Seconds without activity after which the connection is tested with a keep-alive. */
	public static final int IDLE_SECONDS = 300;
}
