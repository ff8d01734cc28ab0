package protocol;

/**
 * A chat packet that the groupware server routes: sender, destination, command and message
 * flags; the text goes with it.
 */
public class MessageFrame extends MessageBuffer {

	public MessageFrame(int srcUserIdCode, int destUserIdCode, int cmd, int flags){
		super("", "", srcUserIdCode, destUserIdCode, cmd, 0, 0, 0, 0, flags, 16);
	}
}
