package protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One realtime packet between signed-in users, as the groupware server routes it by user code.
 */
public class MessageBuffer {

	/** The kind of packet: 200 a message, 201 a routed message frame, 100 a keep-alive. */
	public int code;
	public String subject;
	public String senderName;
	public int srcUserIdCode;
	public int destUserIdCode;
	public int cmd;
	public int commandArgument;
	public byte priority;
	public byte status;
	public int flags;
	public int version;
	public String text;
	public byte[] blob;

	public MessageBuffer(String subject, String senderName, int srcUserIdCode, int destUserIdCode, int cmd, int commandArgument, byte priority, byte status, int flags, int version){
		this.subject = subject;
		this.senderName = senderName;
		this.srcUserIdCode = srcUserIdCode;
		this.destUserIdCode = destUserIdCode;
		this.cmd = cmd;
		this.commandArgument = commandArgument;
		this.priority = priority;
		this.status = status;
		this.flags = flags;
		this.version = version;
	}

	public void write(DataOutputStream out) throws IOException{
		out.writeInt(code);
		out.writeInt(srcUserIdCode);
		out.writeInt(destUserIdCode);
		out.writeInt(cmd);
		out.writeInt(commandArgument);
		out.writeByte(priority);
		out.writeByte(status);
		out.writeInt(flags);
		out.writeInt(version);
		writeBytes(out, subject == null ? null : subject.getBytes(StandardCharsets.UTF_8));
		writeBytes(out, senderName == null ? null : senderName.getBytes(StandardCharsets.UTF_8));
		writeBytes(out, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
		writeBytes(out, blob);
		out.flush();
	}

	public static MessageBuffer read(DataInputStream in) throws IOException{
		int code = in.readInt();
		MessageBuffer packet = new MessageBuffer(null, null, in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readByte(), in.readInt(), in.readInt());
		packet.code = code;
		packet.subject = readString(in);
		packet.senderName = readString(in);
		packet.text = readString(in);
		packet.blob = readBytes(in);
		return packet;
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException{
		out.writeInt(bytes == null ? -1 : bytes.length);
		if(bytes != null){
			out.write(bytes);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException{
		int length = in.readInt();
		if(length < 0){
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private static String readString(DataInputStream in) throws IOException{
		byte[] bytes = readBytes(in);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
