package app.messenger;

import com.uvc.utils.LocaleUtils;

import app.RegisteredWindow;
import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;
import app.im.ChatGroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Asks the user about a request of another user: to be let into the user's list (accept adds
 * that user, decline removes the request), or to take a file offered in a chat.
 */
public class LoginDialog extends RegisteredWindow {

	private static final String LOCALE_BUNDLE = "Resources/Messenger/LocaleInfo";

	final AppController controller;
	final AbstractIMClient client;
	private String accountId;
	private int userId;
	private TransferInfo transfer;

	/**
	 * A user (accountId, shown as name, of code userId) asks to add me to the user's list.
	 */
	public LoginDialog(Frame owner, boolean modal, AppController controller, AbstractIMClient client, String accountId, String name, int userId, String text) {
		super(owner, modal);
		this.controller = controller;
		this.client = client;
		this.accountId = accountId;
		this.userId = userId;
		setTitle(LocaleUtils.getString(LOCALE_BUNDLE, "Contact_Request"));
		build(name + " (" + accountId + ") " + LocaleUtils.getString(LOCALE_BUNDLE, "wants_to_add_you_to_the_contact_list."), LocaleUtils.getString(LOCALE_BUNDLE, "Accept"), LocaleUtils.getString(LOCALE_BUNDLE, "Decline"));
	}

	/**
	 * A file offered in a chat by transfer's sender.
	 */
	public LoginDialog(Frame owner, boolean modal, AppController controller, AbstractIMClient client, TransferInfo transfer) {
		super(owner, modal);
		this.controller = controller;
		this.client = client;
		this.transfer = transfer;
		setTitle(LocaleUtils.getString(LOCALE_BUNDLE, "File_Transfer"));
		build(transfer.getFileName() + " " + LocaleUtils.getString(LOCALE_BUNDLE, "wants_to_send_you_a_file:") + " " + transfer.getFilePath(), LocaleUtils.getString(LOCALE_BUNDLE, "Accept"), LocaleUtils.getString(LOCALE_BUNDLE, "Decline"));
	}

	private void build(String text, String acceptText, String declineText) {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(0, 12));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(new JLabel(text), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton accept = new JButton(acceptText);
		accept.addActionListener(e -> answer(true));
		JButton decline = new JButton(declineText);
		decline.addActionListener(e -> answer(false));
		buttons.add(accept);
		buttons.add(decline);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(accept);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/** True while this is the open request of contact. */
	boolean asks(Contact contact) {
		return transfer == null && isDisplayable() && userId == contact.getUserId() && contact.getHandle().equals(accountId);
	}

	/**
	 * Passes the answer on in the background and closes the dialog.
	 */
	void answer(boolean accepted) {
		dispose();
		if(transfer != null) {
			controller.eventSink.scheduleUpdate(client, accepted ? AbstractIMClient.EVENT_FILE_RECEIVING : AbstractIMClient.EVENT_FILE_CANCELED, transfer);
			return;
		}
		controller.application.getThreadPool().invokeInBackground(() -> {
			if(accepted) {
				client.requestUserInfo(accountId, null, this);
			} else {
				client.sendInvite(client instanceof ChatGroup ? Integer.toString(userId) : accountId, accountId, false);
			}
			javax.swing.SwingUtilities.invokeLater(() -> controller.refreshScreen(AppController.RefreshType.NORMAL, null));
		});
	}
}
