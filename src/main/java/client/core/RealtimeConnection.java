package client.core;

import com.uvc.utils.UVCLogger;

import protocol.MessageBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in socket to the groupware server's realtime relay: sends packets to other users by
 * code and hands each incoming packet to the listeners of the modules.
 */
public class RealtimeConnection {

	/** A module that takes incoming packets. */
	public interface Listener {
		public void messageReceived(MessageBuffer packet);
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final List listeners = new CopyOnWriteArrayList();
	private final GlobalPool pool;

	RealtimeConnection(Socket socket, GlobalPool pool) throws IOException{
		this.socket = socket;
		this.pool = pool;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	DataInputStream getInput(){
		return in;
	}

	DataOutputStream getOutput(){
		return out;
	}

	public void addListener(Listener listener){
		listeners.add(listener);
	}

	/**
	 * Sends packet, carrying text, as a packet of kind code. Returns false when the connection
	 * is lost. The relay reads neither flag.
	 */
	public boolean sendMessage(int code, String text, boolean compressed, MessageBuffer packet, boolean waitForSend){
		packet.code = code;
		packet.text = text;
		try{
			synchronized(out){
				packet.write(out);
			}
			return true;
		}catch(IOException e){
			UVCLogger.log(e, "sendMessage: " + e, false);
			return false;
		}
	}

	/**
	 * Reads packets until the connection ends, then marks the pool disconnected.
	 */
	void startReading(){
		Thread reader = new Thread(() -> {
			try{
				while(true){
					MessageBuffer packet = MessageBuffer.read(in);
					for(Object listener : listeners){
						((Listener) listener).messageReceived(packet);
					}
				}
			}catch(IOException e){
				pool.connectionLost();
			}
		}, "Realtime");
		reader.setDaemon(true);
		reader.start();
	}

	void close(){
		try{
			socket.close();
		}catch(IOException e){
		}
	}
}
