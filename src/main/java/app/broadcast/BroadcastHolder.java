package app.broadcast;

import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;

import client.core.RealtimeConnection;
import protocol.MessageBuffer;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Keeps the broadcast now running, if any, and the slot of it shown. It takes the broadcast
 * commands of the realtime channel: those of the members for the running broadcast, and the
 * answers to my requests for an attendee list, which it shows.
 */
public class BroadcastHolder implements RealtimeConnection.Listener {

	/** commandArgument of a command 74 that answers a request with the attendees' names. */
	public static final int ANSWER = 1;

	private BroadcastTarget target;
	private int slot;
	private Component parent;

	public synchronized BroadcastTarget get() {
		return target;
	}

	public synchronized void set(BroadcastTarget target) {
		this.target = target;
	}

	/** Forgets running, when it is the broadcast held; false when it was not. */
	synchronized boolean clear(BroadcastTarget running) {
		if(target != running) {
			return false;
		}
		target = null;
		return true;
	}

	public synchronized int getSlot() {
		return slot;
	}

	public synchronized void select(int slot) {
		this.slot = slot;
	}

	/**
	 * Ends the broadcast when it belongs to a chat line inside window.
	 */
	public void release(Window window) {
		BroadcastTarget running = get();
		if(running != null && running.getOwner() instanceof Component && SwingUtilities.getWindowAncestor((Component) running.getOwner()) == window) {
			running.close();
		}
	}

	/** Takes the broadcast commands of connection; attendee lists show over parent. */
	public void listen(RealtimeConnection connection, Component parent) {
		this.parent = parent;
		connection.addListener(this);
	}

	public void messageReceived(MessageBuffer packet) {
		int cmd = packet.getCmd();
		if(packet.code != 200 || cmd < 72 || cmd > 74) {
			return;
		}
		if(cmd == 74 && packet.commandArgument == ANSWER) {
			Dialogs.showMessage(parent, packet.text, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Request_Broadcast_Attendee_List"), JOptionPane.INFORMATION_MESSAGE, false);
			return;
		}
		BroadcastTarget running = get();
		if(running != null) {
			running.handleCommand(packet);
		}
	}
}
