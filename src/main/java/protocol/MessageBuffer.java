/*
 * Carries one realtime packet and turns it into bytes and back. write sends the fixed-width
 * numbers first, then five length-prefixed blocks: subject, sender name, text, blob and
 * recipients. read must take them back in exactly that order. setRecipientStrings and
 * extractStrings pack recipient lists into recipientsBlob as text lines that survive the trip.
 * setSource copies one packet's fields into another, and the two then share the same blob and
 * recipient arrays.
 */
package protocol;

import com.uvc.services.MessengerMessageInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One realtime packet between signed-in users, as the groupware server routes it by user code.
 */
public class MessageBuffer implements MessengerMessageInterface {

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
	/** The recipients of a message to several users: "type:entry" lines, see setRecipientStrings. */
	public byte[] recipientsBlob;
	/** The chat line a chat packet belongs to, and the user who opened it. */
	public int channelId;
	public int channelUserId;
	/** The message's code in the groupware database, when it is stored there. */
	public int messageCode;

	public MessageBuffer(){
	}

	public MessageBuffer(String subject, String senderName, int srcUserIdCode, int destUserIdCode, int cmd){
		// commandArgument, priority, status, flags and version all start at 0.
		this(subject, senderName, srcUserIdCode, destUserIdCode, cmd, 0, (byte) 0, (byte) 0, 0, 0);
	}

	public MessageBuffer(String subject, String senderName, int srcUserIdCode, int destUserIdCode, int cmd, int commandArgument, int priority, int channelUserId, int channelId, int flags, int version){
		// The int priority is cut to its low byte, and status is always 0 for packets built this
		// way.
		this(subject, senderName, srcUserIdCode, destUserIdCode, cmd, commandArgument, (byte) priority, (byte) 0, flags, version);
		this.channelUserId = channelUserId;
		this.channelId = channelId;
	}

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
		out.writeInt(channelId);
		out.writeInt(channelUserId);
		out.writeInt(messageCode);
		// Strings go out as UTF-8 through writeBytes, so a null field comes back as null rather
		// than as an empty string.
		writeBytes(out, subject == null ? null : subject.getBytes(StandardCharsets.UTF_8));
		writeBytes(out, senderName == null ? null : senderName.getBytes(StandardCharsets.UTF_8));
		writeBytes(out, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
		writeBytes(out, blob);
		writeBytes(out, recipientsBlob);
		// Flushing here means each packet leaves the stream as soon as it is written.
		out.flush();
	}

	public static MessageBuffer read(DataInputStream in) throws IOException{
		int code = in.readInt();
		// Java evaluates arguments left to right, so the readInt and readByte calls take source,
		// destination, cmd, commandArgument, priority, status, flags and version in the order
		// write put them.
		MessageBuffer packet = new MessageBuffer(null, null, in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readByte(), in.readInt(), in.readInt());
		packet.code = code;
		packet.channelId = in.readInt();
		packet.channelUserId = in.readInt();
		packet.messageCode = in.readInt();
		packet.subject = readString(in);
		packet.senderName = readString(in);
		packet.text = readString(in);
		packet.blob = readBytes(in);
		packet.recipientsBlob = readBytes(in);
		return packet;
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException{
		// A length of -1 marks null and 0 marks an empty array, so the reader can tell the two
		// apart.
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
		// Neither buffer ever starts above 8192 bytes, so a large length prefix allocates nothing
		// up front; the output grows only as data really arrives. A length of 0 skips the loop and
		// gives an empty array.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while(remaining > 0){
			// read may return fewer bytes than asked, so the loop goes on until the whole length
			// has arrived. If the stream ends first, it throws EOFException rather than returning
			// a short block.
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(read < 0){
				throw new EOFException();
			}
			bytes.write(chunk, 0, read);
			remaining -= read;
		}
		return bytes.toByteArray();
	}

	private static String readString(DataInputStream in) throws IOException{
		byte[] bytes = readBytes(in);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** Takes every field of message. */
	public void setSource(MessengerMessageInterface message){
		// message must be a MessageBuffer, or the cast throws ClassCastException.
		MessageBuffer source = (MessageBuffer) message;
		code = source.code;
		subject = source.subject;
		senderName = source.senderName;
		srcUserIdCode = source.srcUserIdCode;
		destUserIdCode = source.destUserIdCode;
		cmd = source.cmd;
		commandArgument = source.commandArgument;
		priority = source.priority;
		status = source.status;
		flags = source.flags;
		version = source.version;
		text = source.text;
		blob = source.blob;
		recipientsBlob = source.recipientsBlob;
		channelId = source.channelId;
		channelUserId = source.channelUserId;
		messageCode = source.messageCode;
	}

	/** Stores the entries of each recipient type (index) as lines "type:entry" in recipientsBlob. */
	public void setRecipientStrings(String[][] entriesByType){
		// For example, {{"a","b"}, null, {"c"}} gives "0:a\n0:b\n2:c\n". A null row is skipped,
		// but its index still counts as a type.
		StringBuilder lines = new StringBuilder();
		for(int type = 0; type < entriesByType.length; type++){
			for(int i = 0; entriesByType[type] != null && i < entriesByType[type].length; i++){
				lines.append(type).append(':').append(entriesByType[type][i]).append('\n');
			}
		}
		recipientsBlob = lines.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The entries of recipient type in a blob that setRecipientStrings wrote, or null when none. */
	public static String[] extractStrings(int type, byte[] recipients){
		if(recipients == null){
			return null;
		}
		java.util.ArrayList entries = new java.util.ArrayList();
		// The colon is part of the prefix, so type 1 never picks up lines of type 10. With the
		// blob above, type 0 gives ["a","b"] and type 2 gives ["c"].
		String prefix = type + ":";
		for(String line : new String(recipients, StandardCharsets.UTF_8).split("\n")){
			if(line.startsWith(prefix)){
				entries.add(line.substring(prefix.length()));
			}
		}
		// When no line matches, the result is null rather than an empty array, the same as for a
		// null blob.
		return entries.isEmpty() ? null : (String[]) entries.toArray(new String[entries.size()]);
	}

	public void setMessageCode(int messageCode){
		this.messageCode = messageCode;
	}

	public int getCmd(){
		return cmd;
	}

	public int getChannelID(){
		return channelId;
	}

	public int getChannelUserID(){
		return channelUserId;
	}

	public int getSrcUserIDCode(){
		return srcUserIdCode;
	}

	public String getHandle(){
		return senderName;
	}

	public int getMessageVersion(){
		return version;
	}

	public int getMessageFlags(){
		return flags;
	}

	/** Only chat line packets (200, 201) carry text for the user; the others are commands. */
	public boolean isMessageCmdRequest(){
		// This returns true for every other code, the keep-alive 100 included.
		return code != 200 && code != 201;
	}
}
