package core.messages;

import protocol.MessageBuffer;

/**
 * The empty keep-alive packet (kind 100) that tells the server an idle user is still there.
 */
public class MessageCipher extends MessageBuffer {

	public MessageCipher(){
		super(null, null, 0, 0, 0, 0, (byte) 0, (byte) 0, 0, 0);
		code = 100;
	}
}
