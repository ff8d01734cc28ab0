/*
 * Runs end-to-end chat and messaging tests. Each test starts a server with three accounts, signs
 * real client sessions in against it, makes them contacts through a remote procedure and drives
 * their windows through Swing. All UI reads and writes go through onEventThread. Anything that
 * happens asynchronously (contacts coming online, lines arriving, windows opening) is awaited with
 * waitFor, which polls until a non-null value appears. The component finders (find, buttonsOf,
 * findWindow, findOptionPane) locate controls without references to them. Teardown signs out each
 * session left set and then stops the server.
 */
package app.chat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.AppController;
import app.messenger.Contact;
import app.messenger.ui.MessageHistoryDialog;

import client.core.GlobalPool;

import com.uvc.ClientSession;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.RemoteProcedureInterface;

import groupware.server.GroupwareServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Chat lines between signed-in users through the server stand-in's realtime channel.
 */
class ChatTest {

	GroupwareServer server;
	/**
	 * A test that signs a session out itself sets its field to null, so teardown does not sign it
	 * out twice.
	 */
	ClientSession alice;
	ClientSession bob;
	ClientSession carol;

	@BeforeEach
	void start() throws Exception{
		// Points the home directory at a new temporary directory, so files the sessions keep there
		// start empty in each test.
		System.setProperty("user.home", Files.createTempDirectory("chat").toString());
		// Accounts are given as name:password pairs, matching the signIn calls below.
		server = new GroupwareServer(0, new String[]{"alice:secret", "bob:hidden", "carol:other"});
		// Set before any signIn, which reads it through addressOf.
		currentAddress = "127.0.0.1:" + server.getPort();
	}

	@AfterEach
	void stop() throws Exception{
		signOut(alice);
		signOut(bob);
		signOut(carol);
		// The server stops only after every session has signed out.
		server.stop();
	}

	@Test
	void aLineTypedByOneUserAppearsAtTheOtherWithATypingNoticeAndInTheHistory() throws Exception{
		alice = signIn("alice", "secret");
		// each line with its heading (time and name), also after a notice
		alice.getSettings().timestampMode = 5;
		bob = signIn("bob", "hidden");
		befriend(alice, bob);
		showMainWindow(alice);
		showMainWindow(bob);
		// The contact shows up asynchronously after the befriending, so the line is opened only
		// once it is listed.
		ChatLinePanel line = openLine(alice, waitFor(() -> onlineContact(alice, 1002)), "Hello Bob");
		// the window names bob from the start, and alice's own line carries her name
		assertTrue(onEventThread(() -> line.getChatHost().getTitle()).startsWith("bob"));
		ChatLinePanel received = waitForText(bob, 1001, "Hello Bob");
		// Waits for the sender's own line to show with its name heading, as set by the timestamp
		// mode above.
		waitFor(() -> onEventThread(() -> line.chatPane.getText().contains("alice: ") ? line : null));

		// Typing into the input is enough to send a typing notice; the receiver marks it by
		// setting a non-zero typingTimestamp.
		SwingUtilities.invokeAndWait(() -> line.inputPane.setText("Are"));
		waitFor(() -> onEventThread(() -> received.typingTimestamp != 0L ? received : null));

		// Closes the line before opening the history, which is then expected to list exactly one
		// row.
		SwingUtilities.invokeAndWait(() -> line.closeLine(true));
		// the history with bob, as the chat's Chat_History opens it, lists the saved line and finds it by a word
		MessageHistoryDialog history = onEventThread(() -> new MessageHistoryDialog(0, 1002, "bob", null, true, alice.getMailModule(), alice.getSettings(), alice));
		JTable rows = (JTable) find(history, JTable.class);
		// The history fills asynchronously, so each row count is polled. A word that matches
		// nothing must empty the table, and a matching word must bring the row back.
		waitFor(() -> onEventThread(() -> rows.getRowCount() == 1 ? rows : null));
		search(history, "nothing like it");
		waitFor(() -> onEventThread(() -> rows.getRowCount() == 0 ? rows : null));
		search(history, "Hello");
		waitFor(() -> onEventThread(() -> rows.getRowCount() == 1 ? rows : null));
	}

	@Test
	void anEmoticonChosenFromTheEmotionsPopupGoesIntoTheLine() throws Exception{
		ChatLinePanel line = lineOfAliceWithBob();
		SwingUtilities.invokeAndWait(() -> line.actionPerformed(new ActionEvent(line, 0, "EmotionAction")));
		// Waits for the popup to show and then takes its buttons in component order; the third one
		// is expected to put ";)" into the input.
		JButton[] cells = waitFor(() -> onEventThread(() -> line.emoticonMenu.isVisible() ? buttonsOf(line.emoticonMenu) : null));
		SwingUtilities.invokeAndWait(() -> cells[2].doClick());
		assertEquals(";)", onEventThread(() -> line.inputPane.getText()));
	}

	@Test
	void aContactSigningOutShowsInTheOpenChat() throws Exception{
		alice = signIn("alice", "secret");
		bob = signIn("bob", "hidden");
		befriend(alice, bob);
		showMainWindow(alice);
		showMainWindow(bob);
		ChatLinePanel line = openLine(alice, waitFor(() -> onlineContact(alice, 1002)), "Hello Bob");
		waitForText(bob, 1001, "Hello Bob");
		signOut(bob);
		bob = null;
		// Waits until a label with exactly this text is showing somewhere in the line.
		waitFor(() -> onEventThread(() -> showsLabel(line, "ChatWarningLabel") ? line : null));
	}

	@Test
	void anEmptyLineIsNotSent() throws Exception{
		ChatLinePanel line = lineOfAliceWithBob();
		SwingUtilities.invokeAndWait(() -> {
			line.inputPane.setText("");
			line.sendMessage();
		});
		// A chat id still at 0 and an idle transport show that no chat was started for the empty
		// text.
		assertEquals(0, line.getTransport().chatId);
		assertTrue(!line.getTransport().isBusy());
	}

	@Test
	void aThirdUserInvitedJoinsTheChatAndLeavesIt() throws Exception{
		alice = signIn("alice", "secret");
		bob = signIn("bob", "hidden");
		carol = signIn("carol", "other");
		befriend(alice, bob);
		befriend(alice, carol);
		befriend(bob, carol);
		showMainWindow(alice);
		showMainWindow(bob);
		showMainWindow(carol);
		ChatLinePanel line = openLine(alice, waitFor(() -> onlineContact(alice, 1002)), "Hello Bob");
		ChatLinePanel atBob = waitForText(bob, 1001, "Hello Bob");

		waitFor(() -> onlineContact(alice, 1003));
		SwingUtilities.invokeAndWait(() -> {
			// The dialog is never shown; only its user list and doOk are used, all inside one
			// event-thread task.
			AddUserDialog dialog = new AddUserDialog(line.getChatHost(), false, alice.getMessengerModule(), line);
			JList users = (JList) find(dialog.getContentPane(), JList.class);
			for(int i = 0; i < users.getModel().getSize(); i++){
				// Selects the entry by its shown text, so it depends on the list's toString form.
				if(users.getModel().getElementAt(i).toString().equals("carol")){
					users.setSelectedIndex(i);
				}
			}
			assertTrue(dialog.doOk());
		});
		// The third user's line is looked up by the id of the chat it was invited to.
		ChatLinePanel atCarol = waitFor(() -> onEventThread(() -> carol.getMessengerModule().findChatLine(1001, line.getTransport().chatId, null, null, null)));
		waitFor(() -> onEventThread(() -> line.findLine(1003, null)));
		waitFor(() -> onEventThread(() -> atBob.findLine(1003, null)));

		SwingUtilities.invokeAndWait(() -> {
			atCarol.inputPane.setText("Hello both");
			atCarol.sendMessage();
		});
		waitFor(() -> onEventThread(() -> line.chatPane.getText().contains("Hello both") ? line : null));
		waitFor(() -> onEventThread(() -> atBob.chatPane.getText().contains("Hello both") ? atBob : null));

		SwingUtilities.invokeAndWait(() -> atCarol.closeLine(true));
		// After the third user closes the line, both remaining lines must drop that user.
		waitFor(() -> onEventThread(() -> line.findLine(1003, null) == null ? line : null));
		waitFor(() -> onEventThread(() -> atBob.findLine(1003, null) == null ? atBob : null));
	}

	@Test
	void aFileOfferedAndAcceptedArrivesInTheDownloadFolderAndADeclinedOneDoesNot() throws Exception{
		alice = signIn("alice", "secret");
		bob = signIn("bob", "hidden");
		befriend(alice, bob);
		showMainWindow(alice);
		showMainWindow(bob);
		File downloads = Files.createTempDirectory("downloads").toFile();
		bob.getSettings().downloadFolder = downloads.getPath();
		ChatLinePanel line = openLine(alice, waitFor(() -> onlineContact(alice, 1002)), "Hello Bob");
		waitForText(bob, 1001, "Hello Bob");

		File sent = File.createTempFile("photo", ".bin");
		// A fixed seed makes the 200000 bytes the same on every run, so the received copy can be
		// compared byte for byte.
		byte[] bytes = new byte[200000];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(sent.toPath(), bytes);
		offer(line, sent);
		answerOffer(true);
		File received = new File(downloads, sent.getName());
		waitFor(() -> received.length() == bytes.length ? received : null);
		// Waits until the transport has no peers left, so the transfer is over before the file's
		// contents are read.
		waitFor(() -> onEventThread(() -> line.getTransport().hasPeers() ? null : line));
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));

		File declined = File.createTempFile("other", ".txt");
		Files.write(declined.toPath(), "not wanted".getBytes());
		offer(line, declined);
		answerOffer(false);
		// The text check waits for the rejection notice; only then is the declined file's absence
		// meaningful.
		waitFor(() -> onEventThread(() -> line.chatPane.getText().contains("Has_rejected_your_file") ? line : null));
		assertTrue(!new File(downloads, declined.getName()).exists());
	}

	@Test
	void aChatToAnOfflineContactOpensAMessageToTheContact() throws Exception{
		alice = signIn("alice", "secret");
		bob = signIn("bob", "hidden");
		befriend(alice, bob);
		// The contact signs out before the sender's window opens, so it is listed but offline.
		signOut(bob);
		bob = null;
		showMainWindow(alice);
		Contact offline = waitFor(() -> listedContact(alice, 1002));
		ChatLinePanel line = onEventThread(() -> alice.getMessengerModule().openChatLine(1001, 0, null, offline, false));
		// invokeLater instead of invokeAndWait, because sending to an offline contact brings up a
		// modal question that would block the event-thread task; the test then finds that question
		// and answers it.
		SwingUtilities.invokeLater(() -> {
			line.inputPane.setText("Are you there?");
			line.sendMessage();
		});
		JOptionPane question = waitFor(() -> onEventThread(() -> findOptionPane()));
		// Setting the value of an option pane closes its dialog with that answer.
		SwingUtilities.invokeAndWait(() -> question.setValue(Integer.valueOf(JOptionPane.YES_OPTION)));
		Window message = waitFor(() -> onEventThread(() -> findWindow("NewMessageDialog")));
		assertTrue(message.isShowing());
		assertEquals(0, line.getTransport().chatId);
	}

	@Test
	void aMessageToUsersReachesTheInboxOfTheOnlineOneAtOnceAndOfTheOfflineOneAtSignIn() throws Exception{
		alice = signIn("alice", "secret");
		bob = signIn("bob", "hidden");
		carol = signIn("carol", "other");
		befriend(alice, bob);
		befriend(alice, carol);
		signOut(carol);
		carol = null;
		showMainWindow(alice);
		showMainWindow(bob);
		java.util.List recipients = new java.util.ArrayList();
		recipients.add(new MessageRecipientData(0, waitFor(() -> listedContact(alice, 1002)).toUserInfoData()));
		recipients.add(new MessageRecipientData(0, waitFor(() -> listedContact(alice, 1003)).toUserInfoData()));
		// Opens a new-message window with the text filled in; the message goes out only when its
		// Send button, found by its text, is clicked.
		SwingUtilities.invokeAndWait(() -> alice.getMessengerModule().sendMessage(recipients, null, "Lunch at noon?", false));
		Window message = waitFor(() -> onEventThread(() -> findWindow("NewMessageDialog")));
		SwingUtilities.invokeAndWait(() -> {
			for(JButton button : buttonsOf(message)){
				if("Send".equals(button.getText())){
					button.doClick();
					// Returning from the lambda stops after the first matching button.
					return;
				}
			}
		});
		waitFor(() -> onEventThread(() -> bob.getMailModule().tableModel.getRowCount() == 1 ? bob : null));
		// it is listed, not shown in a box as a request's answer is
		Thread.sleep(500);
		assertNull(onEventThread(ChatTest::findOptionPane));
		// The offline recipient signs in only now and must find the message in the inbox.
		carol = signIn("carol", "other");
		showMainWindow(carol);
		waitFor(() -> onEventThread(() -> carol.getMailModule().tableModel.getRowCount() == 1 ? carol : null));
	}

	/** Signs alice and bob in as each other's contacts and opens alice's chat line with bob. */
	ChatLinePanel lineOfAliceWithBob() throws Exception{
		alice = signIn("alice", "secret");
		bob = signIn("bob", "hidden");
		befriend(alice, bob);
		showMainWindow(alice);
		Contact bobContact = waitFor(() -> onlineContact(alice, 1002));
		return onEventThread(() -> alice.getMessengerModule().openChatLine(1001, 0, null, bobContact, false));
	}

	/** Opens a chat line of session with contact and sends text in it. */
	static ChatLinePanel openLine(ClientSession session, Contact contact, String text) throws Exception{
		// The line is opened under the session's own user id.
		ChatLinePanel line = onEventThread(() -> session.getMessengerModule().openChatLine(session.getGlobalPool().getUserIDCode(), 0, null, contact, false));
		SwingUtilities.invokeAndWait(() -> {
			line.inputPane.setText(text);
			line.sendMessage();
		});
		return line;
	}

	/** The chat line of session with user that shows text. */
	static ChatLinePanel waitForText(ClientSession session, int userId, String text) throws Exception{
		return waitFor(() -> onEventThread(() -> {
			// Looks up the line by user with chat id 0 and returns it only once it shows the text.
			ChatLinePanel panel = session.getMessengerModule().findChatLine(userId, 0, null, null, null);
			return panel != null && panel.chatPane.getText().contains(text) ? panel : null;
		}));
	}

	/** Offers file in line, as the file chooser's approval does. */
	static void offer(ChatLinePanel line, File file) throws Exception{
		SwingUtilities.invokeAndWait(() -> {
			line.dropFiles = new File[]{file};
			// Sets the files first, because the send command reads them as the file chooser's
			// approval would.
			line.sendText("UVCSendFileCommand");
		});
	}

	/** Presses Accept or Decline in the file offer that shows. */
	static void answerOffer(boolean accept) throws Exception{
		// The file offer shows in a window of class LoginDialog. Its first button accepts and its
		// second declines.
		Window dialog = waitFor(() -> onEventThread(() -> findWindow("LoginDialog")));
		SwingUtilities.invokeAndWait(() -> {
			JButton[] buttons = buttonsOf((Container) dialog);
			(accept ? buttons[0] : buttons[1]).doClick();
		});
	}

	/** The first component of kind type in container. */
	static Component find(Container container, Class type){
		// Depth-first and in component order: a match is returned before its own children are
		// searched. Returns null when nothing matches.
		for(Component child : container.getComponents()){
			if(type.isInstance(child)){
				return child;
			}
			Component found = child instanceof Container ? find((Container) child, type) : null;
			if(found != null){
				return found;
			}
		}
		return null;
	}

	/** Searches the history for text, as Enter in its search field (its first text field) does. */
	static void search(MessageHistoryDialog history, String text) throws Exception{
		SwingUtilities.invokeAndWait(() -> {
			// Uses the first text field in depth-first order. postActionEvent fires its action
			// listeners as Enter would.
			JTextField field = (JTextField) find(history, JTextField.class);
			field.setText(text);
			field.postActionEvent();
		});
	}

	/** Whether a label with text shows in container. */
	static boolean showsLabel(Container container, String text){
		for(Component child : container.getComponents()){
			// The && binds tighter than ||: a child counts either as a showing label with the text
			// or as a container holding one.
			if(child instanceof JLabel && text.equals(((JLabel) child).getText()) && child.isShowing()
					|| child instanceof Container && showsLabel((Container) child, text)){
				return true;
			}
		}
		return false;
	}

	static JButton[] buttonsOf(Container container){
		java.util.ArrayList found = new java.util.ArrayList();
		collectButtons(container, found);
		return (JButton[]) found.toArray(new JButton[found.size()]);
	}

	static void collectButtons(Container container, java.util.List found){
		for(Component child : container.getComponents()){
			if(child instanceof JButton){
				// A button's own children are not searched.
				found.add(child);
			}else if(child instanceof Container){
				collectButtons((Container) child, found);
			}
		}
	}

	static Window findWindow(String className){
		for(Window window : Window.getWindows()){
			// Matches the simple class name, and only among windows that are showing.
			if(window.isShowing() && window.getClass().getSimpleName().equals(className)){
				return window;
			}
		}
		return null;
	}

	static JOptionPane findOptionPane(){
		for(Window window : Window.getWindows()){
			// A dialog counts when the first component of its content pane is an option pane.
			if(window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
					&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane){
				return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	static Contact listedContact(ClientSession session, int userId) throws Exception{
		return onEventThread(() -> {
			Contact contact = session.getMessengerModule().findContact(userId, null, null, null);
			// A contact counts as listed only once its icon set is loaded.
			return contact.getIconSet() != null ? contact : null;
		});
	}

	static ClientSession signIn(String name, String password) throws Exception{
		ClientSession session = new ClientSession(name);
		session.signIn(addressOf(), name, password);
		return session;
	}

	static String currentAddress;

	static String addressOf(){
		return currentAddress;
	}

	/** first asks second to be a contact, and second accepts. */
	static void befriend(ClientSession first, ClientSession second){
		// The first session adds the second by handle, then the second answers with the first
		// session's user id. Only the adding call, action 0, asks for the new key back.
		contactEntry(first, 0, 0, userName(second));
		contactEntry(second, 3, first.getGlobalPool().getUserIDCode(), "");
	}

	static String userName(ClientSession session){
		return session.getSettings().userHandle;
	}

	static void contactEntry(ClientSession session, int action, int contactCode, String handle){
		RemoteProcedureInterface proc = session.getGlobalPool().getRemoteProcedure("GV_UserChatContact_320", 6, null);
		proc.setParamValue(0, (short) action);
		proc.setParamValue(1, session.getGlobalPool().getUserIDCode());
		proc.setParamValue(2, contactCode);
		proc.setParamValue(3, handle);
		proc.setParamValue(4, "");
		proc.setParamValue(5, (short) (action == 0 ? 2 : 0));
		if(action == 0){
			proc.executeSqlWithPKey();
		}else{
			proc.executeSql(2);
		}
		proc.close();
	}

	static void showMainWindow(ClientSession session) throws Exception{
		// The method is private, so it is reached by reflection and run on the event thread; a
		// reflection failure surfaces as an unchecked exception.
		Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
		show.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				show.invoke(session);
			}catch(ReflectiveOperationException e){
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Returns null until the contact appears, which is what lets waitFor poll it.
	 */
	static Contact onlineContact(ClientSession session, int userId){
		AppController controller = session.getMessengerModule();
		Contact[] contacts = controller.getContacts();
		for(int i = 0; i < contacts.length; i++){
			if(contacts[i].getUserId() == userId){
				return contacts[i];
			}
		}
		return null;
	}

	static void signOut(ClientSession session){
		if(session != null){
			if(session.getMainWindow() != null){
				// The main window is disposed before the session's pool signs out.
				session.getMainWindow().dispose();
			}
			((GlobalPool) session.getGlobalPool()).signOut();
		}
	}

	static <T> T onEventThread(Callable<T> call) throws Exception{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Exceptions are caught inside the task and rethrown on the calling thread, so a test sees
		// the original exception rather than one wrapped by invokeAndWait. This must not be called
		// from the event thread itself, because invokeAndWait refuses to run there.
		SwingUtilities.invokeAndWait(() -> {
			try{
				result.set(call.call());
			}catch(Exception e){
				failure.set(e);
			}
		});
		if(failure.get() != null){
			throw failure.get();
		}
		return result.get();
	}

	/** Polls call until it gives a value (at most 20 seconds). */
	static <T> T waitFor(Callable<T> call) throws Exception{
		long end = System.currentTimeMillis() + 20000;
		while(true){
			// Calls run on the calling thread, about every 100 ms; a value that appears after 350
			// ms is returned on the fourth or fifth call.
			T value = call.call();
			if(value != null){
				return value;
			}
			if(System.currentTimeMillis() > end){
				// Past the deadline, the value is still null, so this assertion fails the test
				// with "timed out".
				assertNotNull(value, "timed out");
			}
			Thread.sleep(100);
		}
	}
}
