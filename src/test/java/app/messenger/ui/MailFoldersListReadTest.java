/*
 * Drives a running mail module against an in-process groupware server to check the folder tree,
 * the folder bar, sorting and filtering of the message list, view styles, type-ahead selection and
 * the reading of a message. start signs the alice account in against a server on a free port and
 * opens the main window on the Swing thread through reflection. It keeps the session, pool and
 * mail controller in static fields shared by every test, so folders and mails stored by one test
 * stay on the server for the next. Mails and folders are written straight through the data layer
 * and the tree is then reloaded. Swing state is read through call, on the event thread, and
 * asynchronous loads are awaited by polling with waitUntil.
 */
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.MessageRuleQuery;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.ResultSetInterface;

import groupware.server.GroupwareServer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The folder tree, the message list and reading a message in the mail module, as
 * alice's program shows them; the mails are stored through the program's own MessageData and
 * MessageQuery, the folders through GroupFolderQuery.
 */
class MailFoldersListReadTest {

	/**
	 * Set once in start and shared by all tests; nothing is reset between tests, so each test
	 * creates its own folder when it needs a list of known size.
	 */
	static GroupwareServer server;
	static ClientSession alice;
	static GlobalPool pool;
	static MessageController mail;

	@BeforeAll
	static void start() throws Exception{
		// user.home points at a fresh temporary directory before the session is created, so
		// anything the client keeps under the home directory starts empty for this run.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// Port 0 lets the server take a free port, read back through getPort when signing in; the
		// accounts are given as name:password pairs.
		server = new GroupwareServer(0, new String[]{"alice:secret", "bob:hidden"});
		alice = new ClientSession("alice");
		alice.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		pool = (GlobalPool) alice.getGlobalPool();
		// showMainWindow is not accessible, so it is reached through reflection and invoked on the
		// event thread because it builds Swing components.
		Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
		show.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				show.invoke(alice);
			}catch(Exception e){
				// The checked reflection failure is wrapped so that invokeAndWait rethrows it,
				// wrapped in an InvocationTargetException, and start fails.
				throw new RuntimeException(e);
			}
		});
		// The mail controller is fetched only after the main window exists.
		mail = alice.getMailModule();
	}

	@AfterAll
	static void stop() throws Exception{
		// The window is disposed on the event thread first, then the session signs out, then the
		// server stops.
		SwingUtilities.invokeAndWait(alice.getMainWindow()::dispose);
		pool.signOut();
		server.stop();
	}

	@Test
	void theTreeShowsTheBuiltInAndOwnFoldersWithTheirCountsAndAnEmptyFolderListsNothing() throws Exception{
		GroupFolderData projects = folder("Projects");
		// Two unread and one read mail go to the inbox and one unread to Projects, so the expected
		// counts are inbox 3 total and 2 unread, Projects 1 total and 1 unread.
		store("Minutes", "carol@example.com", "text/plain", "The minutes.", inbox(), false);
		store("Invoice", "carol@example.com", "text/plain", "The invoice.", inbox(), false);
		store("Lunch", "dave@example.com", "text/plain", "Noon?", inbox(), true);
		store("Plan", "dave@example.com", "text/plain", "The plan.", projects, false);
		onEdt(() -> mail.reloadFolderTree());

		// node(0, 0) picks the built-in folder of type 0 with folder code 0; an own folder is
		// found by its code alone.
		FolderNode inbox = node(0, 0);
		FolderNode own = node(0, projects.getFolderCode());
		// The totals are polled because the counts arrive after the reload returns; the unread
		// counts are asserted only once the totals match.
		waitUntil(() -> inbox.getTotal() == 3 && own.getTotal() == 1);
		assertEquals(2, inbox.getUnread());
		assertEquals(1, own.getUnread());
		List names = call(() -> {
			List shown = new ArrayList();
			TreeNode root = (TreeNode) mail.folderTree.getModel().getRoot();
			for(int i = 0; i < root.getChildCount(); i++){
				shown.add(root.getChildAt(i).toString());
			}
			return shown;
		});
		// The root's first children must be the built-in folders in FOLDER_NAMES order, each
		// labelled with its name looked up in the bundle; own folders such as Projects follow
		// among the rest.
		for(int type = 0; type < MessageController.FOLDER_NAMES.length; type++){
			assertEquals(com.uvc.utils.LocaleUtils.getString(MessageController.BUNDLE, MessageController.FOLDER_NAMES[type]), names.get(type));
		}
		assertTrue(names.contains("Projects"));
		assertTrue(call(() -> mail.folderTree.getRowCount()) >= names.size());

		onEdt(() -> mail.selectFolder(own));
		// Selecting a folder loads its list asynchronously, so both the current folder and the row
		// count are polled together.
		waitUntil(() -> call(() -> mail.tableModel.getRowCount() == 1 && mail.currentFolder == own));
		assertEquals("Plan", call(() -> mail.tableModel.getMessage(0).getSubject()));

		// Drafts holds nothing: the list is empty and no message is shown
		FolderNode drafts = node(3, 0);
		onEdt(() -> mail.selectFolder(drafts));
		waitUntil(() -> call(() -> mail.currentFolder == drafts && mail.tableModel.getRowCount() == 0));
		assertNull(call(() -> mail.currentMessage));
	}

	@Test
	void theFolderBarShowsTheBuiltInFoldersAndAnImapInbox() throws Exception{
		// an IMAP inbox as the mail client lists it (on the folder bar), stored as a folder sync stores it
		GroupFolderData imapInbox = new GroupFolderData(0, pool.getUserIDCode(), 0, "INBOX", true, true, GroupFolderData.IMAP_FOLDER, 0, 0, 0,
				GroupFolderData.RecordType.INBOX, 0, true, 3, 0);
		// The IMAP inbox is saved before the reload so that the folder bar rebuilt by
		// reloadFolderTree includes it.
		assertTrue(GroupFolderQuery.saveFolder(pool, imapInbox, true, true));
		onEdt(() -> mail.reloadFolderTree());
		List buttons = call(() -> {
			List tips = new ArrayList();
			for(java.awt.Component button : mail.folderButtons.getComponents()){
				// A hidden button adds null, so only the tooltip of a visible button can match the
				// localized first built-in name or the IMAP folder's name INBOX.
				tips.add(button.isVisible() ? ((javax.swing.JComponent) button).getToolTipText() : null);
			}
			return tips;
		});
		assertTrue(buttons.contains(com.uvc.utils.LocaleUtils.getString(MessageController.BUNDLE, MessageController.FOLDER_NAMES[0])), buttons.toString());
		assertTrue(buttons.contains("INBOX"), buttons.toString());
	}

	@Test
	void aReloadFromAReceiveThreadRebuildsTheTreeOnTheSwingThread() throws Exception{
		// as a receive that made folders calls it on its own thread while the Swing thread is busy
		java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
		Object root = call(() -> mail.folderTree.getModel().getRoot());
		// This queued task blocks the event thread on the latch, so nothing that reloadFolderTree
		// posts to the event thread can run until countDown.
		SwingUtilities.invokeLater(() -> {
			try{
				busy.await();
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
		});
		// Called from the test thread on purpose, as a receive thread would call it.
		mail.reloadFolderTree();
		// Read off the event thread: with the event thread blocked, the root could only differ
		// here if the reload had replaced the model on the calling thread.
		Object during = mail.folderTree.getModel().getRoot();
		// Releasing the latch lets the queued rebuild run; the new root is then a different
		// object, compared by identity.
		busy.countDown();
		assertTrue(root == during, "nothing is rebuilt off the Swing thread");
		waitUntil(() -> call(() -> mail.folderTree.getModel().getRoot() != root));
	}

	@Test
	void theListSortsByTheHeaderAndTheUnreadFilterLeavesOutReadMessages() throws Exception{
		// settings is part of the shared controller, so each test sets markReadSeconds itself
		// rather than inherit the previous test's value.
		mail.settings.markReadSeconds = -1;
		GroupFolderData sorting = folder("Sorting");
		// Banana is stored read and Apple and Cherry unread, so after the descending sort the
		// unread filter leaves Cherry Apple.
		store("Banana", "erin@example.com", "text/plain", "b", sorting, true);
		store("Apple", "erin@example.com", "text/plain", "a", sorting, false);
		store("Cherry", "erin@example.com", "text/plain", "c", sorting, false);
		onEdt(() -> mail.reloadFolderTree());
		FolderNode node = node(0, sorting.getFolderCode());
		onEdt(() -> mail.selectFolder(node));
		waitUntil(() -> call(() -> mail.currentFolder == node && mail.tableModel.getRowCount() == 3));

		// the "Sort by" menu of the header: Subject, then Subject again for the other order
		SortHeader header = (SortHeader) mail.messageGrid.getTableHeader();
		// Item 5 of the header's column list sorts by subject; the first click sorts ascending,
		// the second reverses.
		onEdt(() -> ((JMenuItem) header.getColumnList().get(5)).doClick());
		assertEquals("Apple Banana Cherry", call(() -> subjects()));
		onEdt(() -> ((JMenuItem) header.getColumnList().get(5)).doClick());
		assertEquals("Cherry Banana Apple", call(() -> subjects()));

		onEdt(() -> mail.menus.filterUnreadItem.doClick());
		// The filter keeps the descending order of the last sort, which is why two rows read
		// Cherry Apple.
		waitUntil(() -> call(() -> mail.tableModel.getRowCount() == 2));
		assertEquals("Cherry Apple", call(() -> subjects()));
		// The all-but-junk filter brings the three rows back and leaves the shared controller
		// unfiltered for later tests.
		onEdt(() -> mail.menus.filterAllExcludeJunkItem.doClick());
		waitUntil(() -> call(() -> mail.tableModel.getRowCount() == 3));
	}

	@Test
	void viewSortByOffersTheHeadersSortColumnsAndSortsTheList() throws Exception{
		mail.settings.markReadSeconds = -1;
		listed("Sort by", "Pears", "Apples", "Oranges", "Plums");
		JMenu sortBy = new JMenu();
		// addSortBy fills the given menu; item 5 is the subject column, labelled from the
		// Messenger locale bundle.
		onEdt(() -> mail.messageGrid.addSortBy(sortBy));
		assertEquals(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject"), sortBy.getItem(5).getText());
		onEdt(() -> sortBy.getItem(5).doClick());
		assertEquals("Apples Oranges Pears Plums", call(() -> subjects()));
		// The menu is filled again before the second click, and the same item 5 then sorts the
		// other way, giving Plums Pears Oranges Apples.
		onEdt(() -> mail.messageGrid.addSortBy(sortBy));
		onEdt(() -> sortBy.getItem(5).doClick());
		assertEquals("Plums Pears Oranges Apples", call(() -> subjects()));
	}

	@Test
	void eachViewStyleLaysTheListOutAnew() throws Exception{
		mail.settings.markReadSeconds = -1;
		listed("Styles", "One", "Two");
		// ViewTypeAction2 gives the one-line list of 10 columns at row height 16; ViewTypeAction1
		// returns to 3 columns with taller rows.
		onEdt(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ViewTypeAction2")));
		assertTrue(call(() -> mail.messageGrid.getColumnCount() == 10 && mail.messageGrid.getRowHeight() == 16 && mail.tableModel.getRowCount() == 2));
		// a refresh keeps the one-line view's shown columns
		List before = call(() -> mail.tableModel.getRows());
		// A refresh replaces the row list with a new object, so the identity check against before
		// shows the reload finished, and the column count must still be 10.
		onEdt(() -> mail.actionPerformed(new ActionEvent(mail, 0, "RefreshAction")));
		waitUntil(() -> call(() -> mail.tableModel.getRows() != before && mail.messageGrid.getColumnCount() == 10));
		// Switching back to the first style leaves the view as the other tests expect it.
		onEdt(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ViewTypeAction1")));
		assertTrue(call(() -> mail.messageGrid.getColumnCount() == 3 && mail.messageGrid.getRowHeight() > 16 && mail.tableModel.getRowCount() == 2));
	}

	@Test
	void viewHeadersNamesEachColumnAndHidesAndShowsItInTheOneLineList() throws Exception{
		mail.settings.markReadSeconds = -1;
		listed("Headers", "One", "Two");
		onEdt(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ViewTypeAction2")));
		JMenu headers = new JMenu();
		// addHeaders adds one item per column in model order, item 0 being Flag and item 5 the
		// subject.
		onEdt(() -> mail.messageGrid.addHeaders(headers));
		assertEquals(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Flag"), headers.getItem(0).getText());
		// The first click hides the subject column: 9 columns remain and model column 5 has no
		// view index, hence -1.
		onEdt(() -> headers.getItem(5).doClick());
		assertTrue(call(() -> mail.messageGrid.getColumnCount() == 9 && mail.messageGrid.convertColumnIndexToView(5) == -1));
		// a column the model turns off stays off when Subject comes back
		mail.lineModel.columns[10].visible = true;
		mail.lineModel.columns[10].enabled = false;
		onEdt(() -> headers.getItem(5).doClick());
		// The flags of column 10 are put back right after the click, so the shared line model is
		// unchanged for later tests; 10 columns then means the subject came back without column
		// 10.
		mail.lineModel.columns[10].visible = false;
		mail.lineModel.columns[10].enabled = true;
		assertTrue(call(() -> mail.messageGrid.getColumnCount() == 10 && mail.messageGrid.convertColumnIndexToView(5) >= 0));
		// Restores the default view style for the tests that follow.
		onEdt(() -> mail.actionPerformed(new ActionEvent(mail, 0, "ViewTypeAction1")));
	}

	@Test
	void typingTheStartOfASubjectSelectsThatMessage() throws Exception{
		mail.settings.markReadSeconds = -1;
		listed("Typing", "Quarterly report", "Late delivery", "Agenda", "Budget");
		// Typing starts from row 0 selected.
		onEdt(() -> mail.selectRow(0));
		onEdt(() -> {
			// Each character goes as a KEY_TYPED event straight to every key listener of the grid,
			// bypassing focus; lowercase late selects Late delivery, so the match ignores case.
			for(char c : "late".toCharArray()){
				for(KeyListener listener : mail.messageGrid.getKeyListeners()){
					listener.keyTyped(new KeyEvent(mail.messageGrid, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
				}
			}
		});
		assertEquals("Late delivery", call(() -> mail.getSelectedMessages()[0].getSubject()));
	}

	@Test
	void readingAMessageMarksItReadAndBlocksItsRemoteImageUntilTheSenderIsTrusted() throws Exception{
		// A one-second delay lets the read mark land well within the 15-second wait of waitUntil.
		mail.settings.markReadSeconds = 1;
		GroupFolderData reading = folder("Reading");
		MessageData sent = store("Photos", "frank@example.com", "text/html",
				"<html><body><p>Our photo</p><img src=\"http://127.0.0.1:9/photo.png\"></body></html>", reading, false);
		onEdt(() -> mail.reloadFolderTree());
		FolderNode node = node(0, reading.getFolderCode());
		onEdt(() -> mail.selectFolder(node));
		// The folder holds only this mail, and the shown message is matched to the stored one by
		// DB code.
		waitUntil(() -> call(() -> mail.currentMessage != null && mail.currentMessage.getDBCode() == sent.getDBCode()));
		MessageData shown = call(() -> mail.currentMessage);
		// The document text is read on the event thread until the body has been rendered.
		waitUntil(() -> call(() -> mail.detailPanel.bodyEditor.getDocument().getText(0, mail.detailPanel.bodyEditor.getDocument().getLength()).contains("Our photo")));
		assertTrue(call(() -> mail.detailPanel.bodyEditorKit.remoteContentBlocked));

		// read after the delay of the preferences, on the server too
		waitUntil(() -> !shown.isUnread() && (bitFlags(sent.getDBCode()) & 0x80) != 0);
		assertEquals(0, call(() -> node.getUnread()));

		// "trust this sender": the image is shown and the sender saved as a trusted source
		onEdt(() -> mail.detailPanel.actionPerformed(new java.awt.event.ActionEvent(mail.detailPanel, 0, "ShowAllAction")));
		waitUntil(() -> call(() -> !mail.detailPanel.bodyEditorKit.remoteContentBlocked));
		// The trusted source is saved asynchronously, so the rule records are polled before
		// isTrustedSender is checked.
		waitUntil(() -> trustedSources().contains("frank@example.com"));
		assertTrue(mail.isTrustedSender("frank@example.com"));
	}

	/** A new folder of the tree holding mails with the subjects, chosen and listed. */
	static void listed(String name, String... subjects) throws Exception{
		GroupFolderData folder = folder(name);
		for(String subject : subjects){
			// Every mail is stored read, with its subject as the body.
			store(subject, "gina@example.com", "text/plain", subject, folder, true);
		}
		onEdt(() -> mail.reloadFolderTree());
		FolderNode node = node(0, folder.getFolderCode());
		onEdt(() -> mail.selectFolder(node));
		// The first row must also be one of this folder's subjects, so a list of the same size
		// left from the previous folder is not taken for this one.
		waitUntil(() -> call(() -> mail.currentFolder == node && mail.tableModel.getRowCount() == subjects.length
				&& Arrays.asList(subjects).contains(mail.tableModel.getMessage(0).getSubject())));
	}

	/** Stores a mail from an outside sender to alice into folder, as a received mail is stored. */
	static MessageData store(String subject, String from, String type, String body, GroupFolderData folder, boolean read){
		// The single recipient is alice's own user info, found by the pool's user code.
		MessageRecipientData me = new MessageRecipientData(1, alice.getMessengerModule().getUserInfoDataFromCode(pool.getUserIDCode(), "alice"));
		// The read flag adds 0x80 to the bit flags; the body length is passed as the size.
		MessageData message = new MessageData(subject, 0x400 | (read ? 0x80 : 0), 0, from, null, body.length(), null, type, body, new Date(), null, null,
				new MessageRecipientData[]{me}, null, null, null);
		// The folder is set before submitting, so the mail is stored into it.
		message.setFolder(folder);
		// submitToServer must succeed; the returned message carries the DB code that the tests
		// later compare against list rows.
		assertTrue(message.submitToServer(pool, false, true, 0));
		return message;
	}

	static GroupFolderData inbox(){
		// Not saved: it only names the built-in inbox, folder code 0, as the target of store.
		return new GroupFolderData(0, pool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT);
	}

	static GroupFolderData folder(String name){
		// The folder code starts at 0 and is read through getFolderCode after the save, which is
		// how node finds it.
		GroupFolderData folder = new GroupFolderData(0, pool.getUserIDCode(), 0, name, 0, GroupFolderData.RecordType.INBOX);
		assertTrue(GroupFolderQuery.saveFolder(pool, folder, true, true));
		return folder;
	}

	static FolderNode node(int type, int code) throws Exception{
		return call(() -> {
			for(FolderNode node : mail.getFolderNodes()){
				// Built-in folders share code 0, so for code 0 the type must match too; own
				// folders match on code alone. Returns null when no node matches.
				if(node.getFolderData().getFolderCode() == code && (code != 0 || node.getFolderData().getType() == type)){
					return node;
				}
			}
			return null;
		});
	}

	/**
	 * Reads the table model, so it is only called inside call, on the event thread.
	 */
	static String subjects(){
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < mail.tableModel.getRowCount(); i++){
			text.append(i > 0 ? " " : "").append(mail.tableModel.getMessage(i).getSubject());
		}
		return text.toString();
	}

	static int bitFlags(int code) throws Exception{
		// Reads the server's row directly rather than the client's copy.
		PreparedStatement stmt = pool.getRemoteConnection().prepareStatement("SELECT BitFlags FROM User_Messages WHERE Code = ?");
		stmt.setInt(1, code);
		ResultSet rs = stmt.executeQuery();
		// Returns 0 when no row exists, so a missing mail shows no bits set.
		return rs.next() ? rs.getInt(1) : 0;
	}

	static List trustedSources(){
		List names = new ArrayList();
		// Rows that fromResultSet cannot turn into a source (null) are skipped; a null result set
		// gives an empty list.
		ResultSetInterface rs = new MessageRuleQuery(1, pool.getUserIDCode(), alice).queryType();
		while(rs != null && rs.moveNext()){
			TrustedSource source = TrustedSource.fromResultSet(rs);
			if(source != null){
				names.add(source.name);
			}
		}
		if(rs != null){
			rs.close();
		}
		return names;
	}

	/**
	 * Like Runnable, but may throw checked exceptions.
	 */
	interface EdtAction {
		void run() throws Exception;
	}

	static void onEdt(EdtAction action) throws Exception{
		call(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Runs the callable on the event thread and blocks until it returns, so it must not be called
	 * from the event thread itself, where invokeAndWait throws an Error.
	 */
	static <T> T call(Callable<T> callable) throws Exception{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try{
				result.set(callable.call());
			}catch(Exception e){
				failure.set(e);
			}
		});
		if(failure.get() != null){
			throw failure.get();
		}
		return result.get();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 100 ms for up to 15 seconds and fails with timed out; a condition may itself use
	 * call, since it runs on the test thread.
	 */
	static void waitUntil(Condition condition) throws Exception{
		long end = System.currentTimeMillis() + 15000;
		while(!condition.holds()){
			assertFalse(System.currentTimeMillis() > end, "timed out");
			Thread.sleep(100);
		}
	}
}
