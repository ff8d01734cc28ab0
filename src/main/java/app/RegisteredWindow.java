package app;

import com.uvc.gui.util.WindowRegistry;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that a window registry keeps while it is open, so that its owner knows of it.
 */
public class RegisteredWindow extends JDialog {

	private WindowRegistry registry;

	public RegisteredWindow(Frame owner, boolean modal) {
		super(owner, modal);
	}

	/** The registry the dialog leaves when it is disposed. */
	public void attachRegistry(WindowRegistry registry) {
		this.registry = registry;
	}

	public void dispose() {
		if(registry != null) {
			registry.unregister(this);
			registry = null;
		}
		super.dispose();
	}
}
