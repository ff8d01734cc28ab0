/*
 * Drives the messenger end to end against one in-process GroupwareServer on a free port. The first
 * test signs alice in through a ClientSession and stores an MSN account row for her. It then has a
 * bare MsnClient for bob work against her contact tree, chat windows, file chooser and dialogs. A
 * second test adds two accounts through the preferences dialog, and a third checks refusal of an
 * id. Swing state is polled through waitFor on the event thread, and bob's callbacks become text
 * lines in a Recorder queue that next drains in arrival order. Each test disposes windows and
 * signs out in a finally block.
 */
package app.im;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chat.ChatLinePanel;
import app.chat.ChatWindow;
import app.filetransfer.TransferInfo;
import app.filters.ui.NewImAccountDialog;
import app.messenger.AppController;
import app.messenger.Contact;
import app.messenger.ContactListPresenter;
import app.messenger.LoginDialog;

import client.core.GlobalPool;

import com.uvc.ClientSession;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.InputTextField;

import groupware.server.GroupwareServer;

import model.UserPreferences;

import net.sf.jml.MsnNetwork;

import prefs.PreferenceDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MSN accounts on the stand-in MSN network: alice's account is stored with her IM accounts and
 * signed in by the messenger's list load; bob's is a bare MsnClient whose events are recorded.
 */
class MsnClientTest {

	/**
	 * Shared by all three tests: it is started once before the first and stopped after the last,
	 * so every session meets the same server and its logins.
	 */
	static GroupwareServer server;
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		// Port 0 lets the server pick a free port, which getPort then reports. Only alice and
		// carol get server logins; bob, dave and erin appear only as MSN identifiers.
		server = new GroupwareServer(0, new String[]{"alice:secret", "carol:secret"});
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	@Test
	void twoMsnAccountsSeeEachOtherChatAndShareAFile() throws Exception{
		Recorder bobEvents = new Recorder();
		AbstractIMClient bob = AbstractIMClient.createClient(getClass(), AbstractIMClient.PROTOCOL_MSN);
		ClientSession session = new ClientSession("alice");
		session.signIn(address, "alice", "secret");
		// Stores the account row through four positional parameters set in index order; a result
		// above zero is taken as a successful insert. It must exist before showMainWindow runs, or
		// the list load has no MSN account to sign in.
		RemoteProcedureInterface proc = session.getGlobalPool().getRemoteProcedure("GV_UserDomains_730", 4, null);
		proc.setParamValue(0, (short)0);
		proc.setParamValue(1, "alice@msn.test");
		proc.setParamValue(2, (short)AbstractIMClient.PROTOCOL_MSN);
		proc.setParamValue(3, "alice-msn");
		assertTrue(proc.executeSqlWithPKey() > 0);
		proc.close();
		// Bob's connection and the session are cleaned up in finally, so a failed assertion does
		// not leave windows or sign-ins behind for the next test.
		try{
			showMainWindow(session);
			AppController controller = session.getMessengerModule();
			JTree tree = (JTree)waitFor(() -> find(controller, JTree.class));
			// Waits until alice's own MSN identity is listed with status code 55, the same code
			// later expected for bob and for the accounts in the second test.
			waitFor(() -> findContact(tree, "alice@msn.test", 55));

			// bob adds alice, so alice is asked to let him in
			bob.initialize(null, "", 0, "bob@msn.test", "bob-msn", 55, "", controller, bobEvents, session);
			// Bob reports to bobEvents but shares alice's controller and session; his first list
			// event is awaited so requestUserInfo is only issued once his list has arrived.
			bob.clearState();
			// next drops every non-matching event it reads, so any event skipped here cannot be
			// matched by a later call.
			bobEvents.next(e -> e.startsWith("list"));
			bob.requestUserInfo("alice@msn.test", null, null);

			// alice accepts bob's request; both then see the other online
			LoginDialog request = (LoginDialog)waitFor(() -> findWindow(LoginDialog.class));
			// The click runs on the event thread and invokeAndWait returns only once it has been
			// handled.
			SwingUtilities.invokeAndWait(() -> findButton(request, "Accept").doClick());
			Contact listed = (Contact)waitFor(() -> findContact(tree, "bob@msn.test", 55));
			// The listed contact's getIconSet is the client alice's session created for her
			// account; it is reused below as alice.
			assertTrue(listed.getIconSet() instanceof MsnClient);
			bobEvents.next(e -> e.startsWith("list") && e.contains(" alice@msn.test:55"));

			// bob writes; a chat window opens for alice with his text, and her answer reaches him
			assertTrue(bob.moveContact(null, "alice@msn.test"));
			// The trailing space matters: "chat 10 ..." does not start with "chat 1 ", so only a
			// code-1 event, the one that sets started, matches.
			bobEvents.next(e -> e.startsWith("chat 1 "));
			// the client knows a conversation by the very id object it reported
			String conversation = bobEvents.started;
			MutableAttributeSet style = new SimpleAttributeSet();
			assertTrue(bob.sendStyledReply(conversation, "Hello Alice", style));
			// findChat searches only the first showing ChatWindow for a pane containing the text.
			ChatLinePanel chat = (ChatLinePanel)waitFor(() -> findChat("Hello Alice"));
			SwingUtilities.invokeAndWait(() -> {
				JTextPane input = findInput(chat);
				input.setText("Hello Bob");
				// The panel's own action with command SendAction sends the input text; no button
				// is clicked.
				chat.actionPerformed(new ActionEvent(chat, ActionEvent.ACTION_PERFORMED, "SendAction"));
			});
			// The whole line is compared: code 10, the same conversation id, alice's handle and
			// her text.
			assertEquals("chat 10 " + conversation + " alice@msn.test Hello Bob", bobEvents.next(e -> e.startsWith("chat 10 ")));

			// alice opens a chat with bob from her list: a new conversation brings him her text
			ChatLinePanel opened = (ChatLinePanel)waitFor(() -> controller.openChatLine(0, 0, null, listed, false));
			SwingUtilities.invokeAndWait(() -> {
				findInput(opened).setText("Are you there?");
				opened.actionPerformed(new ActionEvent(opened, ActionEvent.ACTION_PERFORMED, "SendAction"));
			});
			String asked = bobEvents.next(e -> e.startsWith("chat 10 "));
			assertTrue(asked.endsWith(" alice@msn.test Are you there?"));
			// Her second message must come on a new conversation, not the one bob started.
			assertFalse(asked.startsWith("chat 10 " + conversation + " "));

			// alice sends a file from that chat window: bob is offered it, not sent a chat line
			File plan = new File(Files.createTempDirectory("msn").toFile(), "plan.txt");
			Files.write(plan.toPath(), "plan".getBytes());
			// invokeLater rather than invokeAndWait: the chooser is modal, so a blocking call
			// would keep the test thread from reaching the chooser to approve it.
			SwingUtilities.invokeLater(() -> opened.actionPerformed(new ActionEvent(opened, ActionEvent.ACTION_PERFORMED, "SendFileAction")));
			// Searches every window's component tree, since the chooser's own window is not known
			// beforehand, and keeps only a chooser that is showing.
			JFileChooser chooser = (JFileChooser)waitFor(() -> Arrays.stream(Window.getWindows()).map(window -> find(window, JFileChooser.class)).filter(found -> found != null && found.isShowing()).findFirst().orElse(null));
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFiles(new File[] {plan});
				chooser.approveSelection();
			});
			// The first event that is a transfer or a code-10 chat line is taken, so a chat line
			// arriving in place of the offer fails here instead of being skipped.
			assertTrue(bobEvents.next(e -> e.startsWith("transfer ") || e.startsWith("chat 10 ")).startsWith("transfer 20 "));

			// bob types, then offers a file that alice takes into her download folder
			assertTrue(bob.hasPermission(conversation, "Bob", false));
			waitFor(() -> findLabel(chat, "is_typing_a_message"));
			File folder = Files.createTempDirectory("msn").toFile();
			((UserPreferences)session.getUserPreferenceData()).downloadFolder = folder.getPath();
			File sent = new File(Files.createTempDirectory("msn").toFile(), "notes.txt");
			// Byte i is 'a' + i % 26, so index 0 is 'a', 25 is 'z' and 26 is 'a' again; 5000 bytes
			// give a known content to compare.
			byte[] data = new byte[5000];
			for(int i = 0; i < data.length; i++){
				data[i] = (byte)('a' + i % 26);
			}
			Files.write(sent.toPath(), data);
			bob.onFileSent(conversation, sent, "4711");
			// findWindow returns the first showing LoginDialog, which is this file offer.
			LoginDialog offer = (LoginDialog)waitFor(() -> findWindow(LoginDialog.class));
			SwingUtilities.invokeAndWait(() -> findButton(offer, "Accept").doClick());
			File received = new File(folder, "notes.txt");
			// The transfer event comes first; then the file's length is polled until it equals the
			// 5000 bytes sent, before the content is read and compared.
			bobEvents.next(e -> e.startsWith("transfer 21 "));
			waitFor(() -> received.length() == data.length ? received : null);
			assertArrayEquals(data, Files.readAllBytes(received.toPath()));

			// alice makes a group and moves bob into it
			AbstractIMClient alice = listed.getIconSet();
			// After these two calls the test waits until findGroupOf reports Friends as the group
			// node holding bob.
			alice.getStatusLabel("Friends", 0);
			alice.sendMessage(null, "bob@msn.test", "0", "1", null, null);
			waitFor(() -> "Friends".equals(findGroupOf(tree, "bob@msn.test")) ? tree : null);

			// a mail reaches alice's MSN inbox: her unread count goes up
			MsnNetwork.deliverMail("alice@msn.test", "carol@msn.test", "Lunch", "http://localhost/inbox");
			// The field statusIndex is read directly and must reach 1 after the mail is delivered.
			waitFor(() -> ((MsnClient)alice).statusIndex == 1 ? alice : null);

			// alice blocks bob: he sees her offline
			alice.updateGroups(new String[0], new String[] {"bob@msn.test"}, false);
			// The exact line from Recorder.onContactAdded, whose number is the status argument
			// passed in, here 51.
			bobEvents.next(e -> e.equals("status alice@msn.test 51"));

			// alice removes bob from her list, where carol stays: she is asked only that, and he is
			// gone
			alice.requestUserInfo("carol@msn.test", null, null);
			waitFor(() -> findContact(tree, "carol@msn.test", -1));
			SwingUtilities.invokeAndWait(() -> {
				Contact bobListed = findContact(tree, "bob@msn.test", -1);
				// The node is matched by identity with the Contact found above, and its path is
				// selected so the remove action applies to bob.
				for(Enumeration nodes = ((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration(); nodes.hasMoreElements(); ){
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
					if(node.getUserObject() == bobListed){
						tree.setSelectionPath(new TreePath(node.getPath()));
					}
				}
			});
			// Posted with invokeLater because the confirmation dialog is modal and would block a
			// waiting call.
			SwingUtilities.invokeLater(() -> controller.actionPerformed(new ActionEvent(controller, ActionEvent.ACTION_PERFORMED, "RemoveMessengerContactAction")));
			JDialog confirm = (JDialog)waitFor(() -> findWindow(JDialog.class));
			// The yes button is found by the look and feel's text, so the lookup follows the
			// locale in use.
			SwingUtilities.invokeLater(() -> findButton(confirm, UIManager.getString("OptionPane.yesButtonText")).doClick());
			waitFor(() -> findContact(tree, "bob@msn.test", -1) == null ? tree : null);
			// The pause gives a further dialog time to appear before asserting that none is
			// showing.
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> assertNull(findWindow(JDialog.class)));
		}finally{
			// reset is only called when bob is still connected.
			if(bob.isConnected()){
				bob.reset();
			}
			close(session);
		}
	}

	@Test
	void imAccountsAddedOnTheAccountsPageSignInWhenSaved() throws Exception{
		// Carol has no MSN account row, so her list holds no dave or erin until the dialog saves
		// them.
		ClientSession session = new ClientSession("carol");
		session.signIn(address, "carol", "secret");
		try{
			showMainWindow(session);
			JTree tree = (JTree)waitFor(() -> find(session.getMessengerModule(), JTree.class));
			// Posted with invokeLater so the test thread is not held while the preferences dialog
			// is open.
			SwingUtilities.invokeLater(() -> PreferenceDialog.showAllPages(session, session.getMainWindow()));
			PreferenceDialog dialog = (PreferenceDialog)waitFor(() -> findWindow(PreferenceDialog.class));
			// a chat option changes too; the Accounts page builds its buttons when it is first shown
			SwingUtilities.invokeAndWait(() -> {
				((JCheckBox)find(dialog, JCheckBox.class)).doClick();
				JTree pages = (JTree)find(dialog, JTree.class);
				// Selects page rows one after another until a page holding the New_IM_Client
				// button has been built and shown.
				for(int row = 0; findButton(dialog, "New_IM_Client") == null; row++){
					pages.setSelectionRow(row);
				}
			});
			// Each account runs the same steps: open the form, fill in the first InputTextField
			// and the password, then OK.
			for(String account : new String[] {"dave@msn.test", "erin@msn.test"}){
				SwingUtilities.invokeLater(() -> findButton(dialog, "New_IM_Client").doClick());
				NewImAccountDialog form = (NewImAccountDialog)waitFor(() -> findWindow(NewImAccountDialog.class));
				SwingUtilities.invokeAndWait(() -> {
					((JTextField)find(form, InputTextField.class)).setText(account);
					((JPasswordField)find(form, JPasswordField.class)).setText("pw");
					findButton(form, "OK").doClick();
				});
			}
			// OK saves every page: the chat page's save reloads the list, then the accounts are stored
			SwingUtilities.invokeAndWait(() -> findButton(dialog, "OK").doClick());
			// Both new accounts must appear with status code 55 once saving has finished.
			waitFor(() -> findContact(tree, "dave@msn.test", 55) != null && findContact(tree, "erin@msn.test", 55) != null ? tree : null);
		}finally{
			close(session);
		}
	}

	@Test
	void anMsnAccountIdWithoutAnAtSignIsRefused() throws Exception{
		AbstractIMClient client = AbstractIMClient.createClient(getClass(), AbstractIMClient.PROTOCOL_MSN);
		// Carries confirmAccount's result from the event thread back to the test thread.
		BlockingQueue answers = new LinkedBlockingQueue();
		// confirmAccount shows a message before it returns, so it is posted rather than awaited.
		SwingUtilities.invokeLater(() -> answers.add(client.confirmAccount("alice.msn.test", null)));
		JDialog message = (JDialog)waitFor(() -> findWindow(JDialog.class));
		// Disposing the message lets confirmAccount return its answer.
		SwingUtilities.invokeAndWait(message::dispose);
		// Waits up to 10 seconds; a missing answer gives null, which also fails the comparison.
		assertEquals(Boolean.FALSE, answers.poll(10, TimeUnit.SECONDS));
		assertTrue(client.acceptsContact("alice@msn.test"));
	}

	/** Writes each event of an MSN client as a line of text. */
	static class Recorder implements ContactListPresenter {
		/**
		 * Unbounded, so callbacks never block; every event is kept until next reads it.
		 */
		final BlockingQueue events = new LinkedBlockingQueue();
		/** The id of the last conversation started. */
		volatile String started;

		/**
		 * Each chat line has the form "chat code session handle text"; name and style are not
		 * recorded.
		 */
		public void scheduleMessageUpdate(AbstractIMClient client, int code, String sessionId, String handle, String name, String text, MutableAttributeSet style){
			if(code == 1){
				started = sessionId;
			}
			events.add("chat " + code + " " + sessionId + " " + handle + " " + text);
		}

		public void scheduleUpdate(AbstractIMClient client, int code, TransferInfo transfer){
			events.add("transfer " + code + " " + transfer.getFilePath());
		}

		public void updateGroup(AbstractIMClient client, Contact[] groups, Contact[] contacts, Object[] owners, Contact[] others){
			StringBuilder list = new StringBuilder("list");
			// Null contacts give the bare line "list".
			for(int i = 0; contacts != null && i < contacts.length; i++){
				list.append(' ').append(contacts[i].getIdentifier()).append(':').append(contacts[i].getStatusCode());
			}
			events.add(list.toString());
		}

		/**
		 * Unread counts are not recorded; the test reads statusIndex instead.
		 */
		public void updateUnreadCounts(int kind, String account, int unread, int other, int total){
		}

		public void onContactAdded(AbstractIMClient client, Contact contact, int status, boolean justSignedIn){
			events.add("status " + contact.getIdentifier() + " " + status);
		}

		/** The next event that the test matches, within 20 seconds. */
		String next(java.util.function.Predicate<String> test) throws InterruptedException{
			// The deadline is fixed on entry and each poll waits only the time left, so the whole
			// call takes at most 20 seconds however many events are dropped.
			long end = System.currentTimeMillis() + 20000;
			while(System.currentTimeMillis() < end){
				String event = (String)events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if(event != null && test.test(event)){
					return event;
				}
			}
			throw new AssertionError("no such event");
		}
	}

	/** The shell's start (package-private in com.uvc): the main window with both modules. */
	static void showMainWindow(ClientSession session) throws Exception{
		// showMainWindow is not public, so it is looked up and opened by reflection.
		Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
		show.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				show.invoke(session);
			}catch(Exception e){
				// Runnable cannot throw checked exceptions, so a failed invoke is wrapped and
				// rethrown.
				throw new IllegalStateException(e);
			}
		});
	}

	static void close(ClientSession session) throws Exception{
		SwingUtilities.invokeAndWait(() -> {
			// Disposes every window of the JVM, including any left from another test, before
			// signing out.
			for(Window window : Window.getWindows()){
				window.dispose();
			}
		});
		((GlobalPool)session.getGlobalPool()).signOut();
	}

	/** What supplier gives on the event thread, once it is not null, within 20 seconds. */
	static Object waitFor(Supplier supplier) throws Exception{
		// Polls every 100 ms until the supplier gives a non-null value or 20 seconds pass.
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end){
			Object[] found = new Object[1];
			// A one-slot array lets the lambda hand its result back to this thread.
			SwingUtilities.invokeAndWait(() -> found[0] = supplier.get());
			if(found[0] != null){
				return found[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not found");
	}

	/**
	 * Returns the first showing match in Window.getWindows order, or null.
	 */
	static Window findWindow(Class type){
		for(Window window : Window.getWindows()){
			if(type.isInstance(window) && window.isShowing()){
				return window;
			}
		}
		return null;
	}

	/**
	 * Depth-first, parents before children, so the first match is the one met first in that walk.
	 */
	static Component find(Container container, Class type){
		List all = new ArrayList();
		collect(container, type, all);
		return all.isEmpty() ? null : (Component)all.get(0);
	}

	/**
	 * Descends into matched components too, so nested matches are also collected.
	 */
	static void collect(Container container, Class type, List found){
		for(Component child : container.getComponents()){
			if(type.isInstance(child)){
				found.add(child);
			}
			if(child instanceof Container){
				collect((Container)child, type, found);
			}
		}
	}

	static JButton findButton(Container container, String text){
		List buttons = new ArrayList();
		collect(container, JButton.class, buttons);
		for(Object button : buttons){
			// Exact text match; a button with null text never matches.
			if(text.equals(((JButton)button).getText())){
				return (JButton)button;
			}
		}
		return null;
	}

	/** The listed contact with the address and presence (-1: any), or null. */
	static Contact findContact(JTree tree, String address, int status){
		// Breadth-first, so a match nearer the root is returned first; status -1 accepts any
		// status code.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		for(Enumeration nodes = root.breadthFirstEnumeration(); nodes.hasMoreElements(); ){
			Object item = ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();
			if(item instanceof Contact && address.equals(((Contact)item).getIdentifier()) && (status == -1 || ((Contact)item).getStatusCode() == status)){
				return (Contact)item;
			}
		}
		return null;
	}

	/** The name of the group node holding the listed contact with the address, or null. */
	static String findGroupOf(JTree tree, String address){
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		for(Enumeration nodes = root.breadthFirstEnumeration(); nodes.hasMoreElements(); ){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			if(node.getUserObject() instanceof Contact && address.equals(((Contact)node.getUserObject()).getIdentifier())){
				// The group is the parent node's user object; a parent that is not a Contact gives
				// null.
				Object group = ((DefaultMutableTreeNode)node.getParent()).getUserObject();
				return group instanceof Contact ? ((Contact)group).getHandle() : null;
			}
		}
		return null;
	}

	/** The chat line of a shown chat window whose text holds the given text, or null. */
	static ChatLinePanel findChat(String text){
		// Only the first showing ChatWindow is searched.
		Window window = findWindow(ChatWindow.class);
		if(window == null){
			return null;
		}
		List panels = new ArrayList();
		collect(window, ChatLinePanel.class, panels);
		for(Object panel : panels){
			List panes = new ArrayList();
			collect((Container)panel, JTextPane.class, panes);
			for(Object pane : panes){
				if(((JTextPane)pane).getText().contains(text)){
					return (ChatLinePanel)panel;
				}
			}
		}
		return null;
	}

	/** A label of container showing the text, or null. */
	static JLabel findLabel(Container container, String text){
		List labels = new ArrayList();
		collect(container, JLabel.class, labels);
		for(Object label : labels){
			String shown = ((JLabel)label).getText();
			// Labels with null text are skipped; the text may appear anywhere in the label.
			if(shown != null && shown.contains(text)){
				return (JLabel)label;
			}
		}
		return null;
	}

	/** The editable text pane of a chat line: where the user types. */
	static JTextPane findInput(ChatLinePanel chat){
		List panes = new ArrayList();
		collect(chat, JTextPane.class, panes);
		for(Object pane : panes){
			// The first editable pane is the input; panes that are not editable are passed over.
			if(((JTextPane)pane).isEditable()){
				return (JTextPane)pane;
			}
		}
		return null;
	}
}
