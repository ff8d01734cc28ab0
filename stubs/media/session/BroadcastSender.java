/*
 * STAND-IN for the media device that captures the user's camera and microphone and sends their
 * streams to the receivers of a broadcast (none can be had here). It has one video and one audio
 * stream; ten times a second it sends a UDP packet of each stream to the port that each receiver
 * named for that stream, and a last "BYE" packet when the receiver is dropped or the broadcast
 * ends. Its window counts receivers and packets; Close ends the broadcast.
 */
package media.session;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Sends the user's broadcast for app.broadcast.BroadcastTarget.
 */
public class BroadcastSender {

	public final int videoStreams = 1;
	public final int audioStreams = 1;
	/** The receivers' stream addresses (InetAddress, then one port per stream), by key. */
	private final HashMap receivers = new HashMap();
	private final JDialog dialog;
	private final JLabel label = new JLabel();
	private DatagramSocket socket;
	private volatile long packets;

	/** Starts the device; its window over frame is titled name, and its Close runs onClose. */
	public BroadcastSender(Frame frame, String name, Runnable onClose) {
		dialog = new JDialog(frame, name, false);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JButton close = new JButton("Close");
		close.addActionListener(e -> onClose.run());
		dialog.getContentPane().add(label, BorderLayout.CENTER);
		dialog.getContentPane().add(close, BorderLayout.SOUTH);
		show();
		dialog.setSize(300, 100);
		dialog.setLocationRelativeTo(frame);
		try {
			socket = new DatagramSocket();
		} catch(Exception e) {
			return;
		}
		Thread sender = new Thread(() -> {
			for(long frameNumber = 0; !socket.isClosed(); frameNumber++) {
				synchronized(receivers) {
					for(Iterator it = receivers.values().iterator(); it.hasNext(); ) {
						send((Object[]) it.next(), "FRAME " + frameNumber);
					}
				}
				SwingUtilities.invokeLater(this::show);
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					return;
				}
			}
		}, "BroadcastSend");
		sender.setDaemon(true);
		sender.start();
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
	}

	/** Sends the streams to host, stream i to ports[i] (videos first); false for a bad host. */
	public boolean addReceiver(Object key, String host, int[] ports) {
		Object[] target = new Object[ports.length + 1];
		try {
			target[0] = InetAddress.getByName(host);
		} catch(Exception e) {
			return false;
		}
		for(int i = 0; i < ports.length; i++) {
			target[i + 1] = Integer.valueOf(ports[i]);
		}
		synchronized(receivers) {
			receivers.put(key, target);
		}
		return true;
	}

	/** Stops sending to the receiver of key. */
	public void removeReceiver(Object key) {
		Object[] target;
		synchronized(receivers) {
			target = (Object[]) receivers.remove(key);
		}
		if(target != null) {
			send(target, "BYE");
		}
	}

	/** Ends the broadcast for every receiver and closes the window. */
	public void close() {
		synchronized(receivers) {
			for(Iterator it = new ArrayList(receivers.keySet()).iterator(); it.hasNext(); ) {
				removeReceiver(it.next());
			}
		}
		if(socket != null) {
			socket.close();
		}
		SwingUtilities.invokeLater(dialog::dispose);
	}

	private void send(Object[] target, String text) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		for(int i = 1; i < target.length && socket != null; i++) {
			try {
				socket.send(new DatagramPacket(data, data.length, (InetAddress) target[0], ((Integer) target[i]).intValue()));
				packets++;
			} catch(Exception e) {
				// This stream's packet is lost; the others still go.
			}
		}
	}

	private void show() {
		label.setText(receivers.size() + " receivers: " + packets + " packets");
	}
}
