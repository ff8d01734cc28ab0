package codec;

import client.core.RealtimeConnection;

import protocol.MessageBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A direct link to a chat line instead of the routed channel: a socket of its own to another
 * user's client, or the realtime connection with the line's user and id on each packet, which the
 * groupware server hands on to the line's members.
 */
public class DirectConnection extends BinaryWriter {

	private final Socket socket;
	private final DataOutputStream out;
	private final DataInputStream in;
	/** The realtime connection that carries the chat line, when there is no socket. */
	private final RealtimeConnection line;
	private int channelUserId;
	private int channelId;

	public DirectConnection(Socket socket) throws IOException{
		super(null);
		this.socket = socket;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		line = null;
	}

	/** The chat line channelId opened by user channelUserId, over the realtime connection. */
	public DirectConnection(RealtimeConnection connection, int channelUserId, int channelId){
		super(connection);
		socket = null;
		out = null;
		in = null;
		line = connection;
		this.channelUserId = channelUserId;
		this.channelId = channelId;
	}

	public boolean send(int code, String text, boolean compressed, MessageBuffer packet, boolean waitForSend){
		if(line != null){
			if(packet.channelId == 0){
				packet.channelUserId = channelUserId;
				packet.channelId = channelId;
			}
			return line.sendMessage(code, text, compressed, packet, waitForSend);
		}
		packet.code = code;
		packet.text = text;
		try{
			synchronized(out){
				packet.write(out);
			}
			return true;
		}catch(IOException e){
			return false;
		}
	}

	/** Reads the next packet from the other side; blocks until one comes. */
	public MessageBuffer read() throws IOException{
		return MessageBuffer.read(in);
	}

	public void close(){
		if(socket == null){
			return;
		}
		try{
			socket.close();
		}catch(IOException e){
		}
	}
}
