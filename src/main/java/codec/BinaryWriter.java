package codec;

import client.core.RealtimeConnection;

import protocol.MessageBuffer;

/**
 * A channel to another user that packets are written to: the realtime connection through the
 * groupware server, or a direct link (DirectConnection).
 */
public class BinaryWriter {

	private final RealtimeConnection connection;

	/** Packets written and not yet known to be sent. */
	protected int pending;

	public BinaryWriter(RealtimeConnection connection){
		this.connection = connection;
	}

	/**
	 * Sends packet, carrying text, as a packet of kind code. Returns false when the channel is lost.
	 */
	public boolean send(int code, String text, boolean compressed, MessageBuffer packet, boolean waitForSend){
		return connection != null && connection.sendMessage(code, text, compressed, packet, waitForSend);
	}

	/** The number of packets waiting to be sent. */
	public int size(){
		return pending;
	}

	/** Ends the channel; the realtime connection itself stays open. */
	public void close(){
	}
}
