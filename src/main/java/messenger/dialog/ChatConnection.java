package messenger.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * The small dialog shown while a connection for a broadcast is being made.
 */
public class ChatConnection extends JDialog {

	private final JLabel messageLabel = new JLabel(" ");

	public ChatConnection(Frame owner, boolean modal) {
		super(owner, modal);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		setSize(280, 90);
		setLocationRelativeTo(owner);
	}

	public void setMessage(String message) {
		setTitle(message);
		messageLabel.setText(message);
	}

	/** True while the connection is being made and the dialog shows. */
	public boolean isConnected() {
		return isVisible();
	}
}
