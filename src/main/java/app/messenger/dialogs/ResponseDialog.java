package app.messenger.dialogs;

import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows the groupware server's reply to a request of the messenger.
 */
public class ResponseDialog extends JPanel {

	private final Component owner;
	private final boolean modal;

	public ResponseDialog(Component owner, boolean modal, String response) {
		super(new BorderLayout(0, 12));
		this.owner = owner;
		this.modal = modal;
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		add(new JLabel(response == null ? "" : response), BorderLayout.CENTER);
	}

	/**
	 * Shows the reply in a dialog over parent (or the owner given at construction).
	 */
	public void show(Component parent, boolean wait) {
		JOptionPane pane = new JOptionPane(this, JOptionPane.INFORMATION_MESSAGE);
		JDialog dialog = pane.createDialog(parent != null ? parent : owner, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"));
		Dialogs.disposeWhenHidden(dialog);
		dialog.setModal(modal || wait);
		dialog.setVisible(true);
	}
}
