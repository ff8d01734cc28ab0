package client.core;

import com.uvc.utils.UVCLogger;

import protocol.MessageBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
	/** When the last packet came in (milliseconds). */
	private volatile long lastActivity = System.currentTimeMillis();
	private volatile boolean reconnecting;
	/** The reply lines of the router probes, by cookie (see trackCookie). */
	private final Map trackedCookies = new HashMap();

	/** The command of a router probe reply: text "cookie\trequested port\tmapped port". */
	public static final int CMD_COOKIE_REPLY = 151;

	/** getState() while the connection is being made again. */
	public static final int STATE_RECONNECTING = 7;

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

	/** Sends packet with text and the first length bytes of blob attached. */
	public boolean sendMessageWithBlob(int code, String text, boolean compressed, byte[] blob, int length, MessageBuffer packet, boolean waitForSend){
		packet.blob = java.util.Arrays.copyOf(blob, length);
		return sendMessage(code, text, compressed, packet, waitForSend);
	}

	/**
	 * Reads packets until the connection ends, then marks the pool disconnected.
	 */
	void startReading(){
		Thread reader = new Thread(() -> {
			try{
				while(true){
					MessageBuffer packet = MessageBuffer.read(in);
					lastActivity = System.currentTimeMillis();
					if(packet.cmd == CMD_COOKIE_REPLY && packet.text != null){
						addCookieReply(packet.text);
					}
					for(Object listener : listeners){
						((Listener) listener).messageReceived(packet);
					}
				}
			}catch(IOException e){
				pool.connectionLost(this);
			}
		}, "Realtime");
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends packet (a keep-alive with code 100) without text. */
	public boolean send(int code, MessageBuffer packet, boolean waitForSend){
		return sendMessage(code, packet.text, false, packet, waitForSend);
	}

	/** When the last packet came in. */
	public Calendar getLastActivity(){
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(lastActivity);
		return time;
	}

	/** STATE_RECONNECTING while reconnect runs, else 0. */
	public int getState(){
		return reconnecting ? STATE_RECONNECTING : 0;
	}

	/**
	 * Signs in to the server again on a new connection that takes over the listeners; in the
	 * background unless wait is set.
	 */
	public void reconnect(boolean wait){
		Runnable task = () -> {
			reconnecting = true;
			try{
				pool.reconnect();
			}finally{
				reconnecting = false;
			}
		};
		if(wait){
			task.run();
		}else{
			Thread thread = new Thread(task, "Reconnect");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Ends the connection, as when the server stops answering; the pool is then disconnected. */
	public void close(int reason, boolean notify){
		close();
	}

	/** The socket to the server. */
	public Socket getSocket(){
		return socket;
	}

	/** Who this session is, as the router is told: the user code. */
	public String getSessionInfo(){
		return Integer.toString(pool.getUserIDCode());
	}

	/**
	 * Starts collecting the probe replies for cookie and returns their list; a second call for
	 * the same cookie stops collecting.
	 */
	public ArrayList trackCookie(int cookie){
		synchronized(trackedCookies){
			ArrayList replies = (ArrayList) trackedCookies.remove(Integer.valueOf(cookie));
			if(replies == null){
				replies = new ArrayList();
				trackedCookies.put(Integer.valueOf(cookie), replies);
			}
			return replies;
		}
	}

	private void addCookieReply(String line){
		int tab = line.indexOf('\t');
		if(tab <= 0){
			return;
		}
		ArrayList replies;
		synchronized(trackedCookies){
			try{
				replies = (ArrayList) trackedCookies.get(Integer.valueOf(line.substring(0, tab).trim()));
			}catch(NumberFormatException e){
				return;
			}
		}
		if(replies != null){
			synchronized(replies){
				replies.add(line);
			}
		}
	}

	void takeListeners(RealtimeConnection old){
		listeners.addAll(old.listeners);
	}

	void close(){
		try{
			socket.close();
		}catch(IOException e){
		}
	}
}
