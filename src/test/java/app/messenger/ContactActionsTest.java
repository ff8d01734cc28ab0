package app.messenger;

import static app.messenger.MessengerClient.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MessageHistoryDialog;
import app.messenger.ui.NewMessageDialog;

import client.query.GroupFolderQuery;

import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.TableManager;
import com.uvc.gui.dialog.RequestDialog;
import com.uvc.gui.model.ListItem;
import com.uvc.ui.list.IconListItem;
import com.uvc.utils.LocaleUtils;

import groupware.server.GroupwareServer;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server change notice refreshes the other user's cached lists, and a contact's menu writes an
 * e-mail and shows the history, with two users signed in to the server stand-in.
 */
class ContactActionsTest {

	static GroupwareServer server;
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		server = new GroupwareServer(0, new String[]{"kim:k", "lou:l", "max:m", "ned:n"});
		// the users get their addresses on the server's mail host
		server.startMail();
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	@Test
	void accessGrantedByOneUserRefreshesTheOthersCachedTablesAndList() throws Exception{
		MessengerClient kim = new MessengerClient(address, "kim", "k", false);
		MessengerClient lou = new MessengerClient(address, "lou", "l", true);
		try{
			addAndAccept(kim, lou);
			TableManager tables = lou.session.getGlobalPool().getLocalDatabaseManager().getTableManager();
			assertFalse(tables.isTableDirty(lou.code(), "User_ChatContactPermissions", true));
			ContactTreeNode before = onEdt(() -> lou.controller.findUserNode(kim.code()));

			// kim shares a folder with lou in the access-rights dialog of lou
			GroupFolderData folder = new GroupFolderData(0, kim.code(), 0, "Shared", 0, RecordType.INBOX);
			assertTrue(GroupFolderQuery.saveFolder(kim.session.getGlobalPool(), folder, false, false));
			kim.select(lou.code());
			SwingUtilities.invokeLater(() -> kim.controller.editAccessRights(null));
			RequestDialog dialog = waitForWindow(RequestDialog.class, d -> d.getOwner() == kim.session.getMainWindow());
			ContactPermissionsPanel panel = (ContactPermissionsPanel) dialog.getDetailPanel();
			waitFor(() -> onEdt(() -> panel.editable));
			onEdt(() -> {
				panel.recordTypePanel.addFolders(new ListItem[]{new IconListItem(folder.getDescription(), folder, null)});
				return null;
			});
			assertFalse(tables.isTableDirty(lou.code(), "User_ChatContactPermissions", false));
			assertSame(before, onEdt(() -> lou.controller.findUserNode(kim.code())));
			click(dialog, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));

			// lou's cached permission table is out of date and lou's list is read again, with no restart
			waitFor(() -> tables.isTableDirty(lou.code(), "User_ChatContactPermissions", false));
			waitFor(() -> onEdt(() -> lou.controller.findUserNode(kim.code()) != null && lou.controller.findUserNode(kim.code()) != before));
		}finally{
			kim.close();
			lou.close();
		}
	}

	@Test
	void aContactsMenuWritesAnEmailAndShowsTheHistory() throws Exception{
		MessengerClient max = new MessengerClient(address, "max", "m", false);
		MessengerClient ned = new MessengerClient(address, "ned", "n", false);
		try{
			addAndAccept(max, ned);
			// the contact's details (its e-mail entry) are read after the list
			waitFor(() -> max.contact(ned.code()).findEntry(ContactInfoNodeType.EMAIL) != null);
			max.select(ned.code());
			JPopupMenu menu = onEdt(() -> max.controller.optionsPanel.prepareMainPopupMenu(1, max.controller.getSelectedContact()));

			// "Write an e-mail" lists the contact's address; choosing it opens the compose window to it
			onEdt(() -> {
				JMenu email = findComponent(menu, JMenu.class, item -> "EMailAction".equals(item.getActionCommand()));
				email.setSelected(true);
				findComponent(email.getPopupMenu(), JMenuItem.class, item -> "EMailPersonalAction".equals(item.getActionCommand())).doClick();
				return null;
			});
			NewMessageDialog compose = waitForWindow(NewMessageDialog.class, d -> true);
			assertNotNull(onEdt(() -> findComponent(compose, JTextComponent.class, field -> field.getText().contains("ned@localhost"))));
			onEdt(() -> {
				compose.dispose();
				return null;
			});

			// "View message history" opens the history dialog
			onEdt(() -> {
				findComponent(menu, JMenuItem.class, item -> "HistoryAction".equals(item.getActionCommand())).doClick();
				return null;
			});
			Window history = waitForWindow(Window.class, w -> findComponent(w, MessageHistoryDialog.class, p -> true) != null);
			onEdt(() -> {
				history.dispose();
				return null;
			});
		}finally{
			max.close();
			ned.close();
		}
	}
}
