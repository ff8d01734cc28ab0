package app.messenger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MessageHistoryDialog;
import app.messenger.ui.NewMessageDialog;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import com.uvc.ClientSession;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.TableManager;
import com.uvc.gui.dialog.RequestDialog;
import com.uvc.gui.model.ListItem;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.ui.list.IconListItem;
import com.uvc.utils.LocaleUtils;

import groupware.server.GroupwareServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * C9 (a server change notice refreshes the other user's cached lists) and C13 (a contact's menu
 * writes an e-mail and shows the history) with two users signed in to the server stand-in.
 */
class ContactActionsTest {

	static final String BUNDLE = "Resources/Messenger/LocaleInfo";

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

	/** One signed-in client with its main window, with the local cache when caching is set. */
	static class Client {
		final String name;
		final ClientSession session;
		final AppController controller;

		Client(String name, String password, boolean caching) throws Exception{
			this.name = name;
			session = new ClientSession(name);
			session.getUserPreferenceData().getUserProperties(StoreType.LOCALSTORE).setInt(null, "LocalCaching", caching ? 1 : 0);
			session.signIn(address, name, password);
			Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
			show.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> {
				try{
					show.invoke(session);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			});
			controller = session.getMessengerModule();
			waitFor(() -> controller.rootNode.getChildCount() > 0 && controller.defaultGroup != null);
		}

		int code(){
			return session.getGlobalPool().getUserIDCode();
		}

		Contact contact(int userCode) throws Exception{
			return onEdt(() -> {
				ContactTreeNode node = controller.findUserNode(userCode);
				return node == null ? null : (Contact) node.getUserObject();
			});
		}

		void select(int userCode) throws Exception{
			onEdt(() -> {
				controller.tree.setSelectionPath(new TreePath(controller.findUserNode(userCode).getPath()));
				return null;
			});
		}

		void command(String command){
			SwingUtilities.invokeLater(() -> controller.actionPerformed(new ActionEvent(controller, ActionEvent.ACTION_PERFORMED, command)));
		}

		void close() throws Exception{
			SwingUtilities.invokeAndWait(() -> session.getMainWindow().dispose());
			((GlobalPool) session.getGlobalPool()).signOut();
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try{
				result.set(task.call());
			}catch(Exception e){
				failure.set(e);
			}
		});
		if(failure.get() != null){
			throw failure.get();
		}
		return result.get();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception{
		long end = System.currentTimeMillis() + 20000;
		while(!Boolean.TRUE.equals(condition.call())){
			if(System.currentTimeMillis() > end){
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}

	static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws Exception{
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> onEdt(() -> {
			for(Window window : Window.getWindows()){
				if(type.isInstance(window) && window.isShowing() && test.test(type.cast(window))){
					found.set(type.cast(window));
				}
			}
			return found.get() != null;
		}));
		return found.get();
	}

	static <T extends Component> T findComponent(Container container, Class<T> type, Predicate<T> test){
		for(Component child : container.getComponents()){
			if(type.isInstance(child) && test.test(type.cast(child))){
				return type.cast(child);
			}
			if(child instanceof Container){
				T found = findComponent((Container) child, type, test);
				if(found != null){
					return found;
				}
			}
		}
		return null;
	}

	static void click(Container container, String text) throws Exception{
		onEdt(() -> {
			findComponent(container, AbstractButton.class, button -> text.equals(button.getText())).doClick();
			return null;
		});
	}

	/** a adds b from its menu, and b accepts the request that comes up. */
	static void addAndAccept(Client a, Client b) throws Exception{
		a.command("NewMessengerContactAction");
		JDialog input = waitForWindow(JDialog.class, d -> d.getOwner() == a.session.getMainWindow() && findComponent(d, JOptionPane.class, p -> true) != null);
		onEdt(() -> {
			findComponent(input, JTextField.class, f -> true).setText(b.name);
			return null;
		});
		click(input, UIManager.getString("OptionPane.okButtonText"));
		LoginDialog request = waitForWindow(LoginDialog.class, d -> d.controller == b.controller);
		click(request, LocaleUtils.getString(BUNDLE, "Accept"));
		waitFor(() -> a.contact(b.code()) != null && a.contact(b.code()).getStatus() < 2 && b.contact(a.code()) != null && b.contact(a.code()).getStatus() < 2);
	}

	@Test
	void accessGrantedByOneUserRefreshesTheOthersCachedTablesAndList() throws Exception{
		Client kim = new Client("kim", "k", false);
		Client lou = new Client("lou", "l", true);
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
		Client max = new Client("max", "m", false);
		Client ned = new Client("ned", "n", false);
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
