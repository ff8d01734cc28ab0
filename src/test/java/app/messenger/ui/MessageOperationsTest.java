/*
 * Exercises message operations of a signed-in mail module against an in-process server: move and
 * delete with undo, junk, category and follow-up flags with undo and redo, marking read, search
 * with its scopes, mbox export and import, an .eml drag-out and the move dialog. Mails are
 * inserted with plain SQL into User_Messages under user code 1001, which the tests use as alice's
 * code, and folders go through GroupFolderQuery. Results are checked with SQL counts on the same
 * remote connection. One session, one controller and one database serve every test, and the undo
 * history is cleared before each one. Lists load asynchronously, so show forces list reads one at
 * a time and the tests poll with waitUntil.
 */
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;

import groupware.server.GroupwareServer;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Message operations through alice's mail module: move and delete with undo, flags and a category with
 * undo, the search bar, an mbox export and an .eml dragged out, imported again.
 */
class MessageOperationsTest {

	static GroupwareServer server;
	static ClientSession alice;
	static MessageController mail;
	/**
	 * The session pool's remote JDBC connection; every helper query runs on it from the test
	 * thread.
	 */
	static Connection database;

	@BeforeAll
	static void start() throws Exception{
		// The home directory is a fresh temporary one, so nothing from an earlier run is read.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		server = new GroupwareServer(0, new String[]{"alice:secret", "bob:hidden"});
		alice = new ClientSession("alice");
		alice.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		// showMainWindow is not accessible, so it is called through reflection, on the event
		// thread.
		Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
		show.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				show.invoke(alice);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		});
		mail = alice.getMailModule();
		// Fetched after sign-in, when the pool holds its remote connection.
		database = ((GlobalPool) alice.getGlobalPool()).getRemoteConnection();
	}

	@AfterAll
	static void stop() throws Exception{
		SwingUtilities.invokeAndWait(alice.getMainWindow()::dispose);
		((GlobalPool) alice.getGlobalPool()).signOut();
		server.stop();
	}

	/** Each test undoes only its own edits. */
	@BeforeEach
	void forgetEdits() throws Exception{
		// Runs on the event thread, like the undo and redo calls in the tests.
		SwingUtilities.invokeAndWait(alice.getUndoManager()::discardAllEdits);
	}

	/**
	 * Binds the values by position and returns the first column of the first row; errors become
	 * unchecked so the helper can sit inside BooleanSupplier lambdas. A query with no row makes
	 * getInt fail, which surfaces as a RuntimeException.
	 */
	static int count(String sql, Object... values){
		try{
			PreparedStatement stmt = database.prepareStatement(sql);
			for(int i = 0; i < values.length; i++){
				stmt.setObject(i + 1, values[i]);
			}
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Throws checked exceptions, which is why the lambdas that poll it wrap it in try/catch and
	 * return false. An SQL NULL comes back as null.
	 */
	static String text(String sql, Object... values) throws Exception{
		PreparedStatement stmt = database.prepareStatement(sql);
		for(int i = 0; i < values.length; i++){
			stmt.setObject(i + 1, values[i]);
		}
		ResultSet rs = stmt.executeQuery();
		rs.next();
		return rs.getString(1);
	}

	/**
	 * Tries up to 150 times at 100 ms, about 15 seconds, then checks once more so that a condition
	 * met at the last moment still passes.
	 */
	static void waitUntil(BooleanSupplier condition) throws Exception{
		for(int i = 0; i < 150 && !condition.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A mail from bob in alice's inbox. */
	static int message(String subject, String body) throws Exception{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// MessageFolder and FolderType are left out of the insert; the tests then expect such
		// mails in the inbox, folder code 0.
		PreparedStatement stmt = database.prepareStatement("INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, SentDate, Subject, SenderNames, MessageBody, LastModifiedDate) "
				+ "VALUES (1001, -1, 1001, ?, ?, 'bob@localhost', ?, ?)", Statement.RETURN_GENERATED_KEYS);
		stmt.setTimestamp(1, now);
		stmt.setString(2, subject);
		stmt.setString(3, body);
		stmt.setTimestamp(4, now);
		stmt.executeUpdate();
		// The generated key is the new row's Code, which the tests pass around as the message
		// code.
		ResultSet keys = stmt.getGeneratedKeys();
		keys.next();
		return keys.getInt(1);
	}

	/** A new folder of alice, shown in the tree. */
	static FolderNode folder(String name) throws Exception{
		GroupFolderData data = new GroupFolderData(0, 1001, 0, name, false, false, 0, 0, 0, 1, GroupFolderData.RecordType.INBOX, 0, false, 3, 0);
		// addFolder must succeed and fills in the folder code, which the loop below matches after
		// the tree is reloaded.
		assertTrue(GroupFolderQuery.addFolder(alice, data, true, true));
		SwingUtilities.invokeAndWait(mail::reloadFolderTree);
		for(FolderNode node : mail.getFolderNodes()){
			if(node.getFolderData().getFolderCode() == data.getFolderCode()){
				return node;
			}
		}
		// Fails with the folder name when the reloaded tree has no node for it.
		throw new AssertionError(name);
	}

	/** Imports file into target through the Import dialog, as its button does once the file is chosen. */
	static ImportDialog importInto(FolderNode target, File file) throws Exception{
		// A one-element array carries the dialog out of the lambda.
		ImportDialog[] dialog = new ImportDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new ImportDialog(alice.getMainWindow(), mail, alice);
			// The target folder is chosen before importFiles; the import's result is then awaited
			// through SQL counts by the caller.
			dialog[0].folderCombo.setSelectedItem(target.getFolderData());
			dialog[0].importFiles(new File[]{file});
		});
		return dialog[0];
	}

	/** The rows of the list now. */
	static List<MessageData> listed() throws Exception{
		List<MessageData> list = new ArrayList<MessageData>();
		SwingUtilities.invokeAndWait(() -> {
			for(Object row : mail.tableModel.getRows()){
				// Each row of the model is a MessageRowStyle wrapping its message.
				list.add(((MessageRowStyle) row).message);
			}
		});
		return list;
	}

	/**
	 * Reads the list again on each call and returns null when the code is not listed.
	 */
	static MessageData row(int code) throws Exception{
		for(MessageData message : listed()){
			if(message.getDBCode() == code){
				return message;
			}
		}
		return null;
	}

	/** Shows folder and waits until the list holds the message code. */
	static MessageData show(FolderNode folder, int code) throws Exception{
		// one read of the list at a time, each landing (the loader hides the busy sign) before the
		// next starts or the row is used: a read that lands later puts back the list it read
		if(mail.currentFolder != folder){
			SwingUtilities.invokeAndWait(() -> mail.selectFolder(folder));
			waitUntil(() -> !mail.busyIndicator.isVisible());
		}
		// attempt == 0 forces one refresh even when the folder was just selected; after that, up
		// to 10 refreshes run while the code is still missing.
		for(int attempt = 0; attempt == 0 || attempt < 10 && row(code) == null; attempt++){
			SwingUtilities.invokeAndWait(() -> {
				// The busy sign is shown before refreshView so the wait below cannot pass before
				// this read has landed and the loader has hidden it again.
				mail.busyIndicator.setVisible(true);
				mail.refreshView();
			});
			waitUntil(() -> !mail.busyIndicator.isVisible());
		}
		assertNotNull(row(code));
		// The row is looked up again so the caller gets the object in the list as it now stands.
		return row(code);
	}

	@Test
	void twoMessagesMovedToAFolderGoBackWithCtrlZInTheMainWindow() throws Exception{
		int first = message("Move one", "first");
		int second = message("Move two", "second");
		FolderNode work = folder("Work");
		int workCode = work.getFolderData().getFolderCode();
		// The first mail is shown, and the second must be in the same list for both to be moved
		// together.
		MessageData[] two = {show(mail.inboxFolder, first), row(second)};
		assertNotNull(two[1]);

		SwingUtilities.invokeAndWait(() -> mail.moveMessages(two, mail.inboxFolder, work, false));
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code IN (?, ?) AND MessageFolder = ?", first, second, workCode) == 2);
		waitUntil(() -> alice.getUndoManager().canUndo());
		// the list is read again after the move
		waitUntil(() -> {
			try{
				return row(first) == null && row(second) == null;
			}catch(Exception e){
				return false;
			}
		});

		// Ctrl+Z in the message list: the Undo of the main window's Edit menu
		KeyEvent ctrlZ = new KeyEvent(mail.messageGrid, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(),
				KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED);
		// The menu shortcut mask is Ctrl or Command depending on the platform, so the event
		// matches the Undo binding on any platform; processKeyBindings dispatches it as if typed
		// in the grid.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(ctrlZ));
		// Undo puts both mails back into folder code 0 with FolderType 0.
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code IN (?, ?) AND MessageFolder = 0 AND FolderType = 0", first, second) == 2);
		assertNotNull(show(mail.inboxFolder, first));
		assertNotNull(row(second));
	}

	@Test
	void aDeletedMessageGoesToTheTrashComesBackWithUndoAndLeavesForGoodFromTheTrash() throws Exception{
		int code = message("Old news", "stale");
		MessageData message = show(mail.inboxFolder, code);
		SwingUtilities.invokeAndWait(() -> mail.delete(message));
		// A first delete keeps the row and only sets FolderType to 5.
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND FolderType = 5", code) == 1);
		waitUntil(() -> alice.getUndoManager().canUndo());
		// Undo of the delete returns the mail to the inbox before it is deleted again.
		SwingUtilities.invokeAndWait(alice.getUndoManager()::undo);
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND FolderType = 0 AND MessageFolder = 0", code) == 1);

		SwingUtilities.invokeAndWait(() -> mail.delete(message));
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND FolderType = 5", code) == 1);
		// mail.targetNode must list the deleted mail; deleting it there removes the row for good,
		// so the count drops to 0.
		MessageData trashed = show(mail.targetNode, code);
		SwingUtilities.invokeAndWait(() -> mail.delete(trashed));
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ?", code) == 0);
	}

	@Test
	void aJunkFlagACategoryAndAFollowUpFlagAreSetAndUndone() throws Exception{
		int code = message("Cheap watches", "buy");
		MessageData[] message = {show(mail.inboxFolder, code)};

		SwingUtilities.invokeAndWait(() -> mail.updateMessages(message, true, true, 8192, true, true));
		// BitFlags is cast to INT for BITAND; bit 8192 of BitFlags2 is what the test checks as the
		// junk flag, together with isJunk on the message.
		waitUntil(() -> count("SELECT BITAND(CAST(BitFlags2 AS INT), 8192) FROM User_Messages WHERE Code = ?", code) != 0);
		waitUntil(() -> alice.getUndoManager().canUndo());
		waitUntil(() -> message[0].isJunk());
		SwingUtilities.invokeAndWait(alice.getUndoManager()::undo);
		waitUntil(() -> count("SELECT BITAND(CAST(BitFlags2 AS INT), 8192) FROM User_Messages WHERE Code = ?", code) == 0);

		// the category menu of the tool bar, on the selected message
		SwingUtilities.invokeAndWait(() -> {
			// The message is selected first because the category action works on the selected row.
			MessageController.selectRow(mail, MessageController.indexOfMessage(mail.tableModel.getRows(), message[0]));
			mail.actionPerformed(new ActionEvent(mail, 0, "CategoryTypeActionBusiness"));
		});
		waitUntil(() -> {
			try{
				return "Business".equals(text("SELECT CategoryLinks FROM User_Messages WHERE Code = ?", code));
			}catch(Exception e){
				return false;
			}
		});
		// The in-memory copy must carry the category too, not only the server row.
		waitUntil(() -> "Business".equals(message[0].categoryLinks));
		SwingUtilities.invokeAndWait(alice.getUndoManager()::undo);
		// After undo, either NULL or an empty string counts as no category.
		waitUntil(() -> {
			try{
				String links = text("SELECT CategoryLinks FROM User_Messages WHERE Code = ?", code);
				return links == null || links.length() == 0;
			}catch(Exception e){
				return false;
			}
		});

		SwingUtilities.invokeAndWait(() -> mail.setFollowUpFlag(message[0], 1, null));
		waitUntil(() -> count("SELECT FollowUpFlags FROM User_Messages WHERE Code = ?", code) == 1);
		waitUntil(() -> alice.getUndoManager().canUndo());
		SwingUtilities.invokeAndWait(alice.getUndoManager()::undo);
		waitUntil(() -> count("SELECT FollowUpFlags FROM User_Messages WHERE Code = ?", code) == 0);
		// Redo (Ctrl+Y) saves the follow-up flag again
		SwingUtilities.invokeAndWait(alice.getUndoManager()::redo);
		// Redo applies the undone follow-up flag again, so the value returns to 1.
		waitUntil(() -> count("SELECT FollowUpFlags FROM User_Messages WHERE Code = ?", code) == 1);
	}

	@Test
	void theCategoriesDialogClosedWithEscapeIsGoneAndSetsNoCategory() throws Exception{
		int code = message("Left alone", "as it is");
		MessageData message = show(mail.inboxFolder, code);
		SwingUtilities.invokeAndWait(() -> mail.showCategoryDialog(new MessageData[]{message}, alice.getMainWindow(), mail));
		shared.SelectionValues[] dialog = new shared.SelectionValues[1];
		// Scans every window for a showing SelectionValues, as the dialog opens asynchronously.
		waitUntil(() -> {
			for(java.awt.Window window : java.awt.Window.getWindows()){
				if(window instanceof shared.SelectionValues && window.isShowing()){
					dialog[0] = (shared.SelectionValues) window;
				}
			}
			return dialog[0] != null;
		});
		// Fires the root pane's CloseOnEscape action, the one Escape triggers, then waits until
		// the dialog is disposed.
		SwingUtilities.invokeAndWait(() -> dialog[0].getRootPane().getActionMap().get("CloseOnEscape").actionPerformed(null));
		waitUntil(() -> !dialog[0].isDisplayable());
		// CategoryLinks is still NULL, as it was after the insert.
		assertEquals(null, text("SELECT CategoryLinks FROM User_Messages WHERE Code = ?", code));
	}

	@Test
	void markAsReadAndMarkAsUnreadSetAndClearTheReadBitOfTwoMessages() throws Exception{
		int first = message("Read one", "first");
		int second = message("Read two", "second");
		MessageData[] two = {show(mail.inboxFolder, first), row(second)};
		SwingUtilities.invokeAndWait(() -> {
			for(MessageData message : two){
				int index = MessageController.indexOfMessage(mail.tableModel.getRows(), message);
				// Both rows are added to the selection, so MarkReadAction and later
				// MarkUnreadAction act on the two mails.
				mail.messageGrid.addRowSelectionInterval(index, index);
			}
			mail.actionPerformed(new ActionEvent(mail, 0, "MarkReadAction"));
		});
		// Bit 128 of BitFlags is the read bit counted here.
		String read = "SELECT COUNT(*) FROM User_Messages WHERE Code IN (?, ?) AND BITAND(CAST(BitFlags AS INT), 128) <> 0";
		waitUntil(() -> count(read, first, second) == 2);
		waitUntil(() -> !two[0].isUnread() && !two[1].isUnread());
		SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(mail, 0, "MarkUnreadAction")));
		waitUntil(() -> count(read, first, second) == 0);
	}

	@Test
	void aFollowUpWithStatusNoteAndDateIsKeptOnTheServerAndShownAgain() throws Exception{
		int code = message("Contract", "please sign");
		MessageData message = show(mail.inboxFolder, code);
		shared.EditResult dialog = followUpDialog(message);
		// Due one day ahead, 86400000 ms being 24 hours.
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		// find returns the first component of each type in depth-first order, so the first combo
		// box, text field and date picker of the dialog are filled before doOk.
		SwingUtilities.invokeAndWait(() -> {
			((javax.swing.JComboBox) find(dialog, javax.swing.JComboBox.class)).setSelectedIndex(1);
			((JTextField) find(dialog, JTextField.class)).setText("Call bob");
			((com.uvc.ui.DatePicker) find(dialog, com.uvc.ui.DatePicker.class)).setDate(due);
			dialog.doOk();
		});
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND FollowUpFlags = 1 AND FollowUpNote = 'Call bob'", code) == 1);
		waitUntil(() -> message.followUpFlags == 1);

		// Reopening the dialog must read the saved values back; dates are compared as %tF,
		// year-month-day, so the time of day is ignored.
		shared.EditResult again = followUpDialog(message);
		assertEquals(1, again.getFlags());
		assertEquals("Call bob", again.getItem());
		assertEquals(String.format("%tF", due), String.format("%tF", again.getDueDate()));
		SwingUtilities.invokeAndWait(again::dispose);
		// what a new run reads
		MessageData loaded = MessageData.loadMessage(mail, code, 1001);
		loaded.persistMessage(0, false, true);
		// The note and date must come back on a message loaded afresh from the server.
		assertEquals("Call bob", loaded.followUpNote);
		assertEquals(String.format("%tF", due), String.format("%tF", loaded.getFollowUpDate()));
	}

	/** Message > Follow_Up... on message, and the dialog it opens. */
	static shared.EditResult followUpDialog(MessageData message) throws Exception{
		SwingUtilities.invokeAndWait(() -> {
			// The row is selected first, as FollowUpAction works on the selection.
			MessageController.selectRow(mail, MessageController.indexOfMessage(mail.tableModel.getRows(), message));
			mail.actionPerformed(new ActionEvent(mail, 0, "FollowUpAction"));
		});
		waitUntil(() -> showing(shared.EditResult.class) != null);
		// Returns the first showing follow-up dialog found by the poll.
		return (shared.EditResult) showing(shared.EditResult.class);
	}

	@Test
	void categoriesDefinedThroughEditCategoryListAreSavedAndTwoAreSetOnAMessage() throws Exception{
		int code = message("Holiday", "the plan");
		// a right click below the list's rows opens its menu, with Edit_Category_List
		SwingUtilities.invokeAndWait(() -> mail.messageGrid.dispatchEvent(new java.awt.event.MouseEvent(mail.messageGrid, java.awt.event.MouseEvent.MOUSE_PRESSED,
				0, 0, 5, mail.messageGrid.getHeight() - 5, 1, true, java.awt.event.MouseEvent.BUTTON3)));
		// invokeLater rather than invokeAndWait, so the test thread is not held by what the click
		// opens; the dialog is then polled for. find takes the first menu item in the layered
		// pane, where the popup sits.
		SwingUtilities.invokeLater(() -> ((javax.swing.JMenuItem) find(((javax.swing.JComponent) mail.messageGrid.getParent()).getRootPane().getLayeredPane(), javax.swing.JMenuItem.class)).doClick());
		waitUntil(() -> showing(prefs.PreferenceDialog.class) != null);
		prefs.PreferenceDialog dialog = (prefs.PreferenceDialog) showing(prefs.PreferenceDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			groups.GroupPanel page = (groups.GroupPanel) find(dialog, groups.GroupPanel.class);
			assertTrue(page.addCategory("Travel", java.awt.Color.blue));
			// A name differing only in case from an existing category is refused.
			assertFalse(page.addCategory("travel", java.awt.Color.red));
			assertTrue(page.addCategory("Family", java.awt.Color.green));
			dialog.actionPerformed(new ActionEvent(dialog, 0, "OkAction"));
		});
		// The property holds each category as name, tab and RGB in hex, joined by semicolons: blue
		// is 0000FF, green 00FF00.
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Properties WHERE UserCode = 1001 AND PropertyName = 'Categories.INBOX' AND PropertyValue = ?",
				"Travel\t0000FF;Family\t00FF00") == 1);
		waitUntil(() -> mail.categoryData.length == 2);

		// the list is read again with the categories
		for(String category : new String[]{"Travel", "Family"}){
			// Each pass reads the list again, so the message used carries the categories saved so
			// far.
			MessageData shown = show(mail.inboxFolder, code);
			SwingUtilities.invokeAndWait(() -> {
				MessageController.selectRow(mail, MessageController.indexOfMessage(mail.tableModel.getRows(), shown));
				mail.actionPerformed(new ActionEvent(mail, 0, "CategoryTypeAction" + category));
			});
			// LIKE with a leading % checks that the category just set comes last in CategoryLinks.
			waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND CategoryLinks LIKE ?", code, "%" + category) == 1);
		}
		assertEquals("Travel; Family", text("SELECT CategoryLinks FROM User_Messages WHERE Code = ?", code));
		// The stored links parse back into two categories against the controller's category data.
		assertEquals(2, com.uvc.data.CategoryData.getCagoriesFromString(mail.categoryData, show(mail.inboxFolder, code).categoryLinks, false).length);
	}

	/**
	 * Returns the first showing window of the given type, or null.
	 */
	static java.awt.Window showing(Class type){
		for(java.awt.Window window : java.awt.Window.getWindows()){
			if(type.isInstance(window) && window.isShowing()){
				return window;
			}
		}
		return null;
	}

	static java.awt.Component find(java.awt.Container root, Class type){
		for(java.awt.Component child : root.getComponents()){
			// Depth-first; a matching component is returned without searching inside it.
			java.awt.Component found = type.isInstance(child) ? child : child instanceof java.awt.Container ? find((java.awt.Container) child, type) : null;
			if(found != null){
				return found;
			}
		}
		return null;
	}

	@Test
	void theSearchBarFindsAWordOfOneBodyAndNotOfTheOther() throws Exception{
		int found = message("Zoo visit", "we saw a zebracorn there");
		int other = message("Farm visit", "only cows");
		// The field is in no window; the search reads its term from the event source.
		JTextField field = new JTextField("zebracorn");
		SwingUtilities.invokeAndWait(() -> mail.actionPerformed(new ActionEvent(field, 0, "SearchAction")));
		waitUntil(() -> mail.getCurrentFolder() == mail.searchFolder);
		waitUntil(() -> {
			try{
				return row(found) != null;
			}catch(Exception e){
				return false;
			}
		});
		// Only the mail whose body holds the word is listed.
		assertEquals(1, listed().size());
		assertEquals(null, row(other));
	}

	@Test
	void aFolderExportedToMboxAndImportedAgainGivesTheSameMessages() throws Exception{
		int sourceCode = folder("Exported").getFolderData().getFolderCode();
		FolderNode target = folder("Imported");
		FolderNode source = mail.findFolder(1001, sourceCode);
		// the new folders' lists are read for their counts first
		waitUntil(() -> source.getItems() != null && target.getItems() != null);
		int first = message("Report one", "first body");
		int second = message("Report two", "second body");
		SwingUtilities.invokeAndWait(() -> mail.moveMessages(new MessageData[]{MessageData.loadMessage(mail, first, 1001), MessageData.loadMessage(mail, second, 1001)}, mail.inboxFolder, source, false));
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ?", sourceCode) == 2);
		waitUntil(() -> source.getItems() != null && source.getItems().size() == 2);

		File mbox = new File(Files.createTempDirectory("export").toFile(), "Exported.mbox");
		ExportDialog[] export = new ExportDialog[1];
		SwingUtilities.invokeAndWait(() -> export[0] = new ExportDialog(alice.getMainWindow(), mail, alice));
		// Run on the test thread, so the file is complete when run returns; the range from the
		// epoch to a minute ahead covers both mails.
		new EmailExportTask(export[0], source.getFolderData(), mbox, new Date(0), new Date(System.currentTimeMillis() + 60000)).run();
		// The mbox must start with a From - separator line.
		assertTrue(new String(Files.readAllBytes(mbox.toPath()), "UTF-8").startsWith("From - "));

		ImportDialog dialog = importInto(target, mbox);
		int targetCode = target.getFolderData().getFolderCode();
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ?", targetCode) == 2);
		// In LIKE the underscore matches any one character, so this only fixes that the body
		// starts with text/plain, one character, then the text.
		assertEquals(1, count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ? AND Subject = 'Report one' AND CAST(MessageBody AS VARCHAR) LIKE 'text/plain_first body%'", targetCode));
		assertEquals(1, count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ? AND Subject = 'Report two' AND CAST(MessageBody AS VARCHAR) LIKE 'text/plain_second body%'", targetCode));
		SwingUtilities.invokeAndWait(export[0]::dispose);
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void anMboxImportSkipsAMessageOverTheLimitAndKeepsTheSecondTextPartOfTheNext() throws Exception{
		// Three mails separated by From lines; the second has 12000 lines of about 50 bytes each,
		// around 600 KB.
		StringBuilder mbox = new StringBuilder("From a@localhost\nFrom: a@localhost\nSubject: Small one\n\nthe first\n\nFrom a@localhost\nFrom: a@localhost\nSubject: Too big\n\n");
		for(int i = 0; i < 12000; i++){
			mbox.append("line ").append(i).append(" of a long report, padded out with words\n");
		}
		// The third mail is multipart with two text/plain parts.
		mbox.append("\nFrom a@localhost\nFrom: a@localhost\nSubject: Two parts\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n"
				+ "--b\nContent-Type: text/plain\n\nthe letter\n--b\nContent-Type: text/plain\n\nthe footer\n--b--\n");
		File file = new File(Files.createTempDirectory("import").toFile(), "Mixed.mbox");
		Files.write(file.toPath(), mbox.toString().getBytes("UTF-8"));

		FolderNode target = folder("Mixed");
		ImportDialog dialog = importInto(target, file);
		int targetCode = target.getFolderData().getFolderCode();
		// Only two mails arrive: the large one is skipped.
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ?", targetCode) == 2);
		assertEquals(1, count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ? AND Subject = 'Small one'", targetCode));
		// The body is the first text part; the second part is kept as one attachment row, checked
		// next.
		assertEquals(1, count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ? AND Subject = 'Two parts' AND CAST(MessageBody AS VARCHAR) LIKE 'text/plain_the letter%'", targetCode));
		waitUntil(() -> count("SELECT COUNT(*) FROM UserMessageFileAttachments a JOIN User_Messages m ON a.UserMessageCode = m.Code WHERE m.MessageFolder = ? AND m.Subject = 'Two parts'", targetCode) == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void aMessageDraggedOutAsAnEmlFileIsImportedBack() throws Exception{
		int code = message("Minutes", "the minutes of monday");
		MessageData message = show(mail.inboxFolder, code);
		FileDragTransferable drag = new FileDragTransferable(alice, mail, mail.messageGrid, new MessageData[]{message});
		// The drag data is a file list; its first file is the written .eml.
		File eml = (File) ((List) drag.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor)).get(0);
		assertTrue(eml.getName().endsWith(".eml"));
		// The file may still be empty when returned, so its length is polled.
		waitUntil(() -> eml.length() > 0);

		FolderNode target = folder("From files");
		ImportDialog dialog = importInto(target, eml);
		int targetCode = target.getFolderData().getFolderCode();
		// The sender must survive the round trip as well as subject and body.
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE MessageFolder = ? AND Subject = 'Minutes' "
				+ "AND CAST(MessageBody AS VARCHAR) LIKE 'text/plain_the minutes of monday%' AND SenderNames LIKE '%bob@localhost%'", targetCode) == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void theMoveDialogMovesIntoTheChosenFolderAndRefusesTheFolderTheMessageIsIn() throws Exception{
		int code = message("Dialog move", "by the dialog");
		MessageData message = show(mail.inboxFolder, code);
		FolderNode archive = folder("Archive");
		int archiveCode = archive.getFolderData().getFolderCode();
		// Choosing the folder the mail is already in returns false.
		assertFalse(choose(message, mail.inboxFolder.getFolderData()));
		// Gives any move time to reach the database before the mail is checked to still be in the
		// inbox.
		Thread.sleep(500);
		assertEquals(1, count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND MessageFolder = 0 AND FolderType = 0", code));
		// Closes any dialog still showing, such as the refusal's message box, before the next
		// choice.
		for(java.awt.Window window : java.awt.Window.getWindows()){
			if(window instanceof javax.swing.JDialog && window.isShowing()){
				SwingUtilities.invokeAndWait(window::dispose);
			}
		}

		assertTrue(choose(message, archive.getFolderData()));
		waitUntil(() -> count("SELECT COUNT(*) FROM User_Messages WHERE Code = ? AND MessageFolder = ?", code, archiveCode) == 1);
	}

	@Test
	void theScopeThisFolderFindsAWordInTheFolderShownAndNotInAnother() throws Exception{
		FolderNode trip = folder("Trip");
		int inFolder = message("Trip notes", "a quokka smiled");
		int inInbox = message("Zoo notes", "another quokka");
		// The mail is moved by SQL, bypassing the client, so only the server knows it is in Trip
		// until the list is read.
		PreparedStatement stmt = database.prepareStatement("UPDATE User_Messages SET MessageFolder = ? WHERE Code = ?");
		stmt.setInt(1, trip.getFolderData().getFolderCode());
		stmt.setInt(2, inFolder);
		stmt.executeUpdate();
		show(trip, inFolder);
		// "this folder" of the scope menu, then Enter in the search bar
		SwingUtilities.invokeAndWait(() -> {
			((javax.swing.AbstractButton) mail.menus.searchScopeMenu.getComponent(0)).doClick();
			// Enter is posted on the search bar's text field with the scope just chosen.
			mail.menus.searchFieldBox.getTextField().setText("quokka");
			mail.menus.searchFieldBox.getTextField().postActionEvent();
		});
		// The list must hold the search folder's own item list, compared by identity, which shows
		// the results have replaced the previous list.
		waitUntil(() -> mail.getCurrentFolder() == mail.searchFolder && mail.tableModel.getRows() == mail.searchFolder.getItems());
		assertNotNull(row(inFolder));
		assertEquals(1, listed().size());
		assertEquals(null, row(inInbox));

		// "all folders" finds both
		SwingUtilities.invokeAndWait(() -> {
			((javax.swing.AbstractButton) mail.menus.searchScopeMenu.getComponent(1)).doClick();
			mail.menus.searchFieldBox.getTextField().postActionEvent();
		});
		waitUntil(() -> mail.tableModel.getRows() == mail.searchFolder.getItems() && mail.searchFolder.getItems().size() == 2);
		// The scope goes back to this folder and the inbox is shown again, leaving the shared
		// controller outside the search folder.
		SwingUtilities.invokeAndWait(() -> ((javax.swing.AbstractButton) mail.menus.searchScopeMenu.getComponent(0)).doClick());
		show(mail.inboxFolder, inInbox);
	}

	/** The Move dialog for message, with the node of folder chosen and OK pressed. */
	static boolean choose(MessageData message, GroupFolderData folder) throws Exception{
		FolderChooserDialog[] dialog = new FolderChooserDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new FolderChooserDialog(alice.getMainWindow(), false, mail, mail.inboxFolder, new MessageData[]{message}, false, alice));
		// folderTree is not accessible, so the dialog's tree is read through reflection.
		java.lang.reflect.Field treeField = FolderChooserDialog.class.getDeclaredField("folderTree");
		treeField.setAccessible(true);
		javax.swing.JTree tree = (javax.swing.JTree) treeField.get(dialog[0]);
		SwingUtilities.invokeAndWait(() -> {
			for(int row = 0; row < tree.getRowCount(); row++){
				Object node = tree.getPathForRow(row).getLastPathComponent();
				Object data = ((javax.swing.tree.DefaultMutableTreeNode) node).getUserObject();
				// The type is compared as well as the code, since built-in folders such as the
				// inbox have folder code 0.
				if(data instanceof GroupFolderData && ((GroupFolderData) data).getFolderCode() == folder.getFolderCode() && ((GroupFolderData) data).getType() == folder.getType()){
					tree.setSelectionRow(row);
				}
			}
		});
		// OK from outside the event thread: the refusal's message box must not hold the test
		boolean moved = dialog[0].doOk();
		// The dialog is disposed on the event thread whatever doOk returned.
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
		return moved;
	}
}
