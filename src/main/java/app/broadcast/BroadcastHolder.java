package app.broadcast;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Keeps the broadcast now running, if any, and the slot of it shown.
 */
public class BroadcastHolder {

	private BroadcastTarget target;
	private int slot;

	public synchronized BroadcastTarget get() {
		return target;
	}

	public synchronized void set(BroadcastTarget target) {
		this.target = target;
	}

	public synchronized int getSlot() {
		return slot;
	}

	public synchronized void select(int slot) {
		this.slot = slot;
	}

	/**
	 * Drops the broadcast when it belongs to a chat line inside window.
	 */
	public synchronized void release(Window window) {
		if(target != null && target.getOwner() instanceof Component && SwingUtilities.getWindowAncestor((Component) target.getOwner()) == window) {
			target = null;
		}
	}
}
