package app.messenger;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import app.chat.ChatLinePanel;
import app.chat.ChatMessage;
import app.filetransfer.TransferInfo;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import client.core.RealtimeConnection;
import codec.DirectConnection;
import protocol.MessageBuffer;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;

/**
 * Takes the events of the IM services and the packets of the realtime channel and hands each to
 * the messenger's panels on the event thread.
 */
class MessengerModule implements ContactListPresenter, RealtimeConnection.Listener {

	final AppController controller;
	/** The native service of the signed-in user. */
	final ChatGroup user;
	/** SessionRequests still opening their connection. */
	final ArrayList pendingChatRequests = new ArrayList();

	MessengerModule(AppController controller) {
		this.controller = controller;
		user = new ChatGroup(controller.client, controller.userCode, controller.userCode, controller.settings.screenName, controller.settings, 55, "", controller, this);
	}

	/**
	 * Starts taking the packets of the realtime channel.
	 */
	void listen() {
		if(controller.session.getConnection() != null) {
			controller.session.getConnection().addListener(this);
		}
	}

	public void scheduleMessageUpdate(AbstractIMClient client, int code, String sessionId, String handle, String name, String text, MutableAttributeSet style) {
		SwingUtilities.invokeLater(new ChatUpdateTask(this, code, handle, client, sessionId, name, text, style));
	}

	public void scheduleUpdate(AbstractIMClient client, int code, TransferInfo transfer) {
		SwingUtilities.invokeLater(new ChatActionTask(this, client, transfer, code));
	}

	/**
	 * A service's list changed (or it signed out): its node is built again, one child per group
	 * (its id in the display name) holding the contacts whose owner is that id.
	 */
	public void updateGroup(AbstractIMClient client, Contact[] groups, Contact[] contacts, Object[] owners, Contact[] others) {
		if(contacts == null) {
			SwingUtilities.invokeLater(() -> controller.refreshScreen(AppController.RefreshType.NORMAL, null));
			return;
		}
		SwingUtilities.invokeLater(() -> {
			ContactTreeNode account = findServiceNode(client);
			if(account == null) {
				return;
			}
			((Contact) account.getUserObject()).updateStatus(client.getStatusCode(), -1);
			account.removeAllChildren();
			for(int i = 0; i < groups.length; i++) {
				account.add(new ContactTreeNode(groups[i], AppController.categoryColor));
			}
			for(int i = 0; i < contacts.length; i++) {
				ContactTreeNode group = controller.findChildNode(account, 6, owners[i]);
				(group != null ? group : account).add(new ContactTreeNode(contacts[i], null));
			}
			controller.treeModel.reload(account);
			controller.expandNode(account);
		});
	}

	/** The account node of an IM service in the tree, or null. */
	ContactTreeNode findServiceNode(AbstractIMClient client) {
		for(java.util.Enumeration accounts = controller.rootNode.children(); accounts.hasMoreElements(); ) {
			ContactTreeNode account = (ContactTreeNode) accounts.nextElement();
			if(((Contact) account.getUserObject()).getIconSet() == client) {
				return account;
			}
		}
		return null;
	}

	public void updateUnreadCounts(int kind, String account, int unread, int other, int total) {
		SwingUtilities.invokeLater(() -> controller.tree.repaint());
	}

	public void onContactAdded(AbstractIMClient client, Contact contact, int status, boolean justSignedIn) {
		SwingUtilities.invokeLater(() -> {
			// The listed entries of that contact on an IM service take its presence.
			ContactTreeNode account = client instanceof ChatGroup ? null : findServiceNode(client);
			for(java.util.Enumeration nodes = account == null ? java.util.Collections.emptyEnumeration() : account.breadthFirstEnumeration(); nodes.hasMoreElements(); ) {
				ContactTreeNode node = (ContactTreeNode) nodes.nextElement();
				Contact listed = (Contact) node.getUserObject();
				if(node != account && listed.getStatus() != 6 && contact.getIdentifier().equalsIgnoreCase(listed.getIdentifier())) {
					listed.updateStatus(status, contact.getStatus());
					controller.treeModel.nodeChanged(node);
				}
			}
			if(status != 51 && !justSignedIn && !controller.settings.suppressNotifications) {
				controller.notifier.showNotification(NotificationType.USERONLINE, contact.getPreferredName(), contact, null, controller.frame, null);
			}
			controller.tree.repaint();
		});
	}

	/**
	 * A packet of the realtime channel: a server change notice (150), a presence change (51,
	 * 55-59), a chat link request (13) or a packet of a chat line.
	 */
	public void messageReceived(MessageBuffer packet) {
		if(packet.code != 200 && packet.code != 201) {
			return;
		}
		int cmd = packet.getCmd();
		if(cmd == 150) {
			String[] arguments = StringUtils.split(packet.text == null ? "" : packet.text, '\r');
			if(arguments.length > 2) {
				controller.application.getThreadPool().invokeInBackground(new CacheRefreshTask(controller, arguments, NumberUtils.parseInt(arguments[1], 0), NumberUtils.parseInt(arguments[2], 0)));
			}
			return;
		}
		if(packet.getChannelID() == 0 && ChatGroup.isPresence(cmd)) {
			if(packet.commandArgument == ChatGroup.STATUS_REQUEST && controller.defaultGroup != null) {
				controller.defaultGroup.sendStatus(packet.getSrcUserIDCode(), false);
			}
			SwingUtilities.invokeLater(() -> controller.applyStatus(cmd, packet.getSrcUserIDCode(), null));
			if(cmd == 51) {
				// The open chat lines learn of a contact going offline from the list (applyStatus).
				return;
			}
		}
		if(packet.messageCode != 0) {
			// A stored message (MessageData.sendInstantMessage): the mail module lists it.
			return;
		}
		SwingUtilities.invokeLater(() -> {
			ChatLinePanel panel = controller.findChatLine(packet.getSrcUserIDCode(), packet.getChannelID(), packet.getHandle(), controller.getActiveClient(), null);
			if(panel == null && packet.getChannelID() != 0) {
				panel = controller.findChatLine(packet.getChannelUserID(), packet.getChannelID(), null, controller.getActiveClient(), null);
			}
			if(panel == null && (cmd == 10 || cmd == 17) && packet.getChannelID() != 0) {
				// The server's answer to a chat line asked for: the line waiting for it takes the id.
				ChatLinePanel waiting = controller.findChatLine(packet.getSrcUserIDCode(), 0, null, controller.getActiveClient(), null);
				if(waiting != null) {
					waiting.getTransport().activate(packet.getChannelID(), new DirectConnection(controller.session.getConnection(), packet.getChannelUserID(), packet.getChannelID()));
					return;
				}
			}
			if(panel != null) {
				panel.getTransport().handleMessage(new ChatMessage(packet, packet.text));
			} else if(cmd == 13) {
				controller.application.getThreadPool().invokeInBackground(new MessageSendTask(this, packet.text == null ? "" : packet.text, packet));
			} else if(cmd == 10 || cmd == 11) {
				Contact contact = controller.findOrAddContact(packet.getSrcUserIDCode(), packet.getHandle(), packet.getHandle(), controller.getActiveClient());
				panel = controller.openChatLine(packet.getChannelUserID(), packet.getChannelID(), user.newWriter(), contact, false);
				panel.getTransport().handleMessage(new ChatMessage(packet, packet.text));
			} else if(cmd == 0) {
				// A message of a user outside a chat, such as the answer to a request (RequestResponseTask).
				controller.notifier.showNotification(NotificationType.NEWINSTANTMESSAGE, packet.getHandle(), null, null, null, null);
				com.uvc.ui.Dialogs.show(controller.frame, packet.text, packet.subject, javax.swing.JOptionPane.INFORMATION_MESSAGE, false);
			}
		});
	}
}
