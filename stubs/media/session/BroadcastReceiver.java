/*
 * STAND-IN for the media device that plays a contact's audio/video broadcast (none can be had
 * here). It takes the UDP packets of each stream on the local ports it is given and shows how
 * many came in; the first one ends the task's "Connecting..." dialog. Close, or a "BYE" packet from
 * the sender, ends the receive (and that dialog) and cancels the task.
 */
package media.session;

import progress.core.Cancellable;
import progress.core.ProgressListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Receives a contact's broadcast for RouterConnectTask.
 */
public class BroadcastReceiver {

	/**
	 * Starts receiving the streams of portSpecs ("host/port/localPort" each) from name; returns
	 * the running receive, or null when no port can be opened.
	 */
	public ProgressListener connect(String sessionInfo, String[] portSpecs, Frame frame, Cancellable task, String name) {
		Receive receive = new Receive(frame, task, name);
		for(int i = 0; i < portSpecs.length; i++) {
			try {
				int localPort = Integer.parseInt(portSpecs[i].substring(portSpecs[i].lastIndexOf('/') + 1));
				receive.listen(new DatagramSocket(localPort));
			} catch(Exception e) {
				// The port stays unused; the others still receive.
			}
		}
		if(receive.sockets.isEmpty()) {
			return null;
		}
		SwingUtilities.invokeLater(() -> receive.dialog.setVisible(true));
		return receive;
	}

	/** One running receive and its window. */
	static class Receive implements ProgressListener {

		final ArrayList sockets = new ArrayList();
		final JDialog dialog;
		private final Frame frame;
		private final Cancellable task;
		private final JLabel label = new JLabel();
		private final String name;
		private volatile long packets;

		Receive(Frame frame, Cancellable task, String name) {
			this.name = name;
			this.frame = frame;
			this.task = task;
			dialog = new JDialog(frame, name, false);
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JButton close = new JButton("Close");
			close.addActionListener(e -> end());
			dialog.getContentPane().add(label, BorderLayout.CENTER);
			dialog.getContentPane().add(close, BorderLayout.SOUTH);
			show();
			dialog.setSize(300, 100);
			dialog.setLocationRelativeTo(frame);
		}

		void listen(DatagramSocket socket) {
			sockets.add(socket);
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[65536];
				try {
					while(true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						if(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).equals("BYE")) {
							SwingUtilities.invokeLater(this::end);
							return;
						}
						if(packets++ == 0) {
							task.notifyFrame(frame, true, "");
						}
						SwingUtilities.invokeLater(this::show);
					}
				} catch(Exception e) {
					// Closed.
				}
			}, "BroadcastReceive");
			reader.setDaemon(true);
			reader.start();
		}

		private void show() {
			label.setText(name + ": " + packets + " packets");
		}

		void end() {
			stop();
			task.notifyFrame(frame, true, "");
			task.cancel();
			dialog.dispose();
		}

		void stop() {
			for(int i = 0; i < sockets.size(); i++) {
				((DatagramSocket) sockets.get(i)).close();
			}
		}
	}
}
