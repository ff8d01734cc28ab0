/*
 * Drives the client's preference dialog end to end: one GroupwareServer with its GreenMail mail
 * server, one signed-in session and the shown main window are shared by every test, set up once in
 * start and disposed in stop. Each test opens a dialog on the event thread, changes widgets, often
 * reaching private fields by reflection through field, presses a button and then checks what was
 * stored by reading it back through the client's own query and load classes. The helpers poll with
 * waitUntil instead of sleeping a fixed time, and onEdt runs Swing work synchronously on the event
 * thread, rethrowing its exception in the test thread. Because the state is shared, a test may
 * undo what it changed so others start clean.
 */
package app.filters.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.MessageRuleQuery;
import app.messenger.ui.MessageController;
import app.messenger.ui.MessageSignature;

import client.core.GlobalPool;

import com.icegreen.greenmail.util.GreenMail;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.EmailAccount;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.ui.text.ContentFormat;

import groupware.server.GroupwareServer;

import model.UserPreferences;

import prefs.PreferenceDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The preference dialog and its pages, signatures, the vacation responder and the mail accounts,
 * run from the shell's start against the server stand-in and its
 * GreenMail on free loopback ports.
 */
class PreferencesTest {

	static GroupwareServer server;
	/**
	 * The mail server started by the groupware server; the POP3, IMAP and SMTP ports used by the
	 * accounts are read from it.
	 */
	static GreenMail mail;
	static ClientSession session;
	static MessageController controller;
	/**
	 * Temporary home directory; a new UserPreferences reads the locally saved settings back from
	 * its .uvc entry.
	 */
	static File home;

	@BeforeAll
	static void start() throws Exception{
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		mail = server.startMail();
		// An Archive mailbox is created beside INBOX, so the IMAP account test has a second folder
		// to choose as the secondary folder.
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUserByEmail("alice@localhost"), "Archive");
		session = new ClientSession("alice");
		session.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		// A POP3 account pointing at the mail server's POP3 port is stored before the window
		// opens, so the mail module starts with exactly one account, as the end of start checks.
		EmailAccount account = new EmailAccount();
		account.userCode = session.getGlobalPool().getUserIDCode();
		account.accountName = "Alice POP3";
		account.accountType = EmailAccount.TYPE_POP3;
		account.address = "alice@localhost";
		account.serverName = "127.0.0.1";
		account.port = mail.getPop3().getPort();
		account.loginName = "alice";
		account.password = "secret";
		account.encryptionKey = String.valueOf(account.userCode);
		// Parameter 0 is set here and the rest come from the account through
		// AccountManager.setProcedureParams; executeSqlWithPKey must return a positive key for the
		// insert to count.
		RemoteProcedureInterface proc = session.getGlobalPool().getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
		proc.setParamValue(0, (short) 0);
		AccountManager.setProcedureParams(proc, account);
		assertTrue(proc.executeSqlWithPKey() > 0);
		proc.close();
		// The shell's start (package-private in com.uvc): the main window with both modules.
		Method showMainWindow = ClientSession.class.getDeclaredMethod("showMainWindow");
		showMainWindow.setAccessible(true);
		// The main window is built inside invokeAndWait so it is created on the event thread, and
		// a reflective failure surfaces as IllegalStateException instead of being lost.
		SwingUtilities.invokeAndWait(() -> {
			try{
				showMainWindow.invoke(session);
			}catch(ReflectiveOperationException e){
				throw new IllegalStateException(e);
			}
		});
		controller = session.getMailModule();
		// The account count is polled rather than read once, giving the mail module time to load
		// its accounts.
		assertTrue(waitUntil(() -> controller.getEmailAccounts().length == 1));
	}

	@AfterAll
	static void stop() throws Exception{
		// The window is disposed on the event thread before signing out and stopping the server.
		SwingUtilities.invokeAndWait(session.getMainWindow()::dispose);
		((GlobalPool) session.getGlobalPool()).signOut();
		server.stop();
	}

	@Test
	void okSavesAChangedOptionLocallyAndRemotelyAndCancelDropsIt() throws Exception{
		UserPreferences settings = session.getSettings();
		// The starting value is captured so the checks hold whatever an earlier test left behind.
		int seconds = settings.markReadSeconds;

		// The shell's Preferences item: every page, Message options changed, then Cancel.
		PreferenceDialog dialog = openDialog(() -> ((AbstractButton) find(session.getMainWindow(), AbstractButton.class, com.uvc.utils.LocaleUtils.getString("Resources/LocaleInfo", "Options_and_Preferences..."))).doClick());
		MessageOptionsPanel page = (MessageOptionsPanel) showPage(dialog, MessageOptionsPanel.class);
		// Every page type must be present in the dialog even though only Message options is shown;
		// the simple type name is the failure message.
		for(Class type : new Class[]{ChatPreferencePanel.class, MessengerOptionsPanel.class, MediaOptionsPanel.class, SignaturesPanel.class,
				VacationResponderPanel.class, CategoriesPreferencePanel.class, AccountManager.class}){
			assertNotNull(find(dialog, type, null), type.getSimpleName());
		}
		onEdt(() -> {
			((JSpinner) field(page, "markReadSpinner")).setValue(seconds + 7);
			((JComboBox) field(page, "fontSizeCombo")).setSelectedIndex(2);
			return null;
		});
		// Cancel must leave both the in-memory setting and the remote property untouched; 0 is the
		// default passed to getInt for an absent font size.
		press(dialog, "CancelAction");
		assertEquals(seconds, settings.markReadSeconds);
		assertEquals(0, settings.getUserProperties(StoreType.REMOTESTORE).getInt(null, "MessageBodyFontSize", 0));

		// A second dialog, opened directly, gets the same two changes and then OK.
		dialog = openDialog(() -> PreferenceDialog.showAllPages(session, session.getMainWindow()));
		MessageOptionsPanel again = (MessageOptionsPanel) showPage(dialog, MessageOptionsPanel.class);
		onEdt(() -> {
			((JSpinner) field(again, "markReadSpinner")).setValue(seconds + 7);
			((JComboBox) field(again, "fontSizeCombo")).setSelectedIndex(2);
			return null;
		});
		press(dialog, "OkAction");
		assertEquals(seconds + 7, settings.markReadSeconds);
		// What a new start reads: the local file and the server's user properties.
		UserPreferences saved = new UserPreferences(new File(home, ".uvc"), "alice");
		assertEquals(seconds + 7, saved.markReadSeconds);
		// loadRemoteProperties fills the remote store from the server through the pool; selecting
		// index 2 of the size combo is stored as the value 2.
		saved.loadRemoteProperties((GlobalPool) session.getGlobalPool());
		assertEquals(2, saved.getUserProperties(StoreType.REMOTESTORE).getInt(null, "MessageBodyFontSize", 0));
	}

	@Test
	void okAfterAReconnectSavesTheRemoteOptionOnTheServer() throws Exception{
		// The connection to the server drops and is made again, with a new database connection.
		GlobalPool pool = (GlobalPool) session.getGlobalPool();
		// The connection is closed and isDisconnected polled until the pool notices, then
		// reconnect(true) must restore it at once.
		pool.getConnection().close(1, false);
		assertTrue(waitUntil(pool::isDisconnected));
		pool.getConnection().reconnect(true);
		assertFalse(pool.isDisconnected());

		PreferenceDialog dialog = openDialog(() -> PreferenceDialog.showAllPages(session, session.getMainWindow()));
		MessageOptionsPanel page = (MessageOptionsPanel) showPage(dialog, MessageOptionsPanel.class);
		onEdt(() -> {
			((JComboBox) field(page, "fontSizeCombo")).setSelectedIndex(1);
			return null;
		});
		press(dialog, "OkAction");
		UserPreferences saved = new UserPreferences(new File(home, ".uvc"), "alice");
		// The value is read back through the reconnected pool, so OK must have written it over the
		// new connection.
		saved.loadRemoteProperties(pool);
		assertEquals(1, saved.getUserProperties(StoreType.REMOTESTORE).getInt(null, "MessageBodyFontSize", 0));
		// the Cancel of okSavesAChangedOptionLocallyAndRemotelyAndCancelDropsIt starts from no size
		session.getSettings().getUserProperties(StoreType.REMOTESTORE).removeProperty(null, "MessageBodyFontSize");
	}

	@Test
	void theFontDialogClosedWithItsCloseButtonIsGoneAndKeepsTheFont() throws Exception{
		PreferenceDialog dialog = openDialog(() -> PreferenceDialog.showAllPages(session, session.getMainWindow()));
		MessageOptionsPanel page = (MessageOptionsPanel) showPage(dialog, MessageOptionsPanel.class);
		// The label is captured before the font dialog opens, to compare after it closes.
		String label = (String) onEdt(() -> page.fontButton.getText());
		// The click is queued with invokeLater so the test thread stays free to poll for the font
		// dialog while the click's handler runs.
		SwingUtilities.invokeLater(page.fontButton::doClick);
		assertTrue(waitUntil(() -> showing(com.uvc.gui.font.LoadResult.class) != null), "the font dialog opens");
		Window font = showing(com.uvc.gui.font.LoadResult.class);
		onEdt(() -> {
			// WINDOW_CLOSING is what the title bar's close button sends; that path must dispose
			// the dialog and leave the button's label as it was.
			font.dispatchEvent(new java.awt.event.WindowEvent(font, java.awt.event.WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertTrue(waitUntil(() -> !font.isDisplayable()), "the font dialog is disposed");
		assertEquals(label, onEdt(() -> page.fontButton.getText()));
		// Cancel closes the preference dialog so later tests do not find it still showing.
		press(dialog, "CancelAction");
	}

	@Test
	void aSignatureIsAddedLinkedToTheAccountEditedAndDeleted() throws Exception{
		int userCode = session.getGlobalPool().getUserIDCode();

		// Added: the page starts with a blank signature when there is none.
		SignaturesPanel page = openSignatures();
		// the editor fills its part of the page
		assertTrue((Integer) onEdt(() -> SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, page.editor).getHeight()) > 100);
		EmailAccount account = (EmailAccount) page.accountModel.accounts.get(0);
		onEdt(() -> {
			// Row 0 is the blank signature the page starts with; column 0 holds its name, and
			// column 1 of the account model links the first account to it.
			page.signatureModel.setValueAt("Work", 0, 0);
			page.editor.setContent("Regards, Alice", null, new ContentFormat());
			page.accountModel.setValueAt(Boolean.TRUE, 0, 1);
			return null;
		});
		// parentDialog is the preference dialog holding the page; its OK saves both the signature
		// and the account link.
		press(page.parentDialog, "OkAction");
		ArrayList signatures = signatures(userCode);
		assertEquals(1, signatures.size());
		MessageSignature signature = (MessageSignature) signatures.get(0);
		assertEquals("Work", signature.displayName);
		assertTrue(signature.signatureText.contains("Regards, Alice"));
		// The account reloaded from storage must carry the new signature's id.
		assertEquals(signature.signatureId, AccountSelection.loadAccount(session, account.id).signatureId);

		// Edited.
		SignaturesPanel edit = openSignatures();
		onEdt(() -> {
			edit.editor.setContent("Best, Alice", null, new ContentFormat());
			return null;
		});
		press(edit.parentDialog, "OkAction");
		signature = (MessageSignature) signatures(userCode).get(0);
		assertTrue(signature.signatureText.contains("Best, Alice"));

		// Deleted after the confirmation.
		SignaturesPanel delete = openSignatures();
		// DeleteAction is queued so the confirmation it shows can be answered from the test thread
		// through answer.
		SwingUtilities.invokeLater(() -> delete.actionPerformed(new ActionEvent(delete, 0, "DeleteAction")));
		answer(JOptionPane.YES_OPTION);
		// The row leaves the model before OK, and OK then removes the signature from storage.
		assertTrue(waitUntil(() -> delete.signatureModel.getRowCount() == 0));
		press(delete.parentDialog, "OkAction");
		assertEquals(0, signatures(userCode).size());
	}

	@Test
	void aVacationResponderSetThroughTheBannersEditLinkIsStoredForTheAccount() throws Exception{
		// The banner's EditAction is the entry point; it must open a preference dialog that
		// contains the vacation responder page.
		app.sendrecv.VacationResponderPanel banner = new app.sendrecv.VacationResponderPanel(session, controller);
		PreferenceDialog dialog = openDialog(() -> banner.actionPerformed(new ActionEvent(banner, 0, "EditAction")));
		VacationResponderPanel page = (VacationResponderPanel) find(dialog, VacationResponderPanel.class, null);
		// The account rows fill in after the page shows, so they are polled.
		assertTrue(waitUntil(() -> page.accountTableModel.getRowCount() > 0));
		EmailAccount account = page.accountTableModel.getAccount(0);
		onEdt(() -> {
			((javax.swing.JTable) field(page, "accountTable")).setRowSelectionInterval(0, 0);
			page.accountTableModel.setValueAt(Boolean.TRUE, 0, 1);
			((JTextComponent) field(page, "subjectField")).setText("Away until Monday");
			return null;
		});
		press(dialog, "OkAction");
		EmailAccount stored = AccountSelection.loadAccount(session, account.id);
		assertTrue(stored.enabled);
		assertEquals("Away until Monday", stored.subject);
		assertNotNull(stored.startDate);
	}

	@Test
	void anImapAccountAddedThroughTheAccountDialogIsTestedSavedAndListed() throws Exception{
		// A fresh AccountManager over the controller's accounts is initialized, then shown as the
		// only page of a preference dialog.
		AccountManager page = new AccountManager(controller.getAccounts(), session.getSettings(), null, session, controller);
		page.initialize();
		PreferenceDialog dialog = openDialog(() -> session.showPreferenceDialog(session.getMainWindow(), new PluggablePanelInterface[]{page}, null));
		// The row count before the new account, to check exactly one row is added.
		int rows = page.domainModel.getRowCount();
		AccountSelection selection = openAccountDialog(page);
		onEdt(() -> {
			((JTextComponent) field(selection, "nameField")).setText("Alice IMAP");
			((JTextComponent) field(selection, "addressField")).setText("alice@localhost");
			((JComboBox) field(selection, "protocolBox")).setSelectedIndex(1);
			selection.incomingHostField.setText("127.0.0.1");
			// Ports come from the running mail server rather than fixed numbers.
			selection.incomingPortField.setText(String.valueOf(mail.getImap().getPort()));
			((JTextComponent) field(selection, "loginField")).setText("alice");
			((JTextComponent) field(selection, "passwordField")).setText("secret");
			selection.useSmtpBox.setSelected(true);
			selection.smtpHostField.setText("127.0.0.1");
			selection.smtpPortField.setText(String.valueOf(mail.getSmtp().getPort()));
			// TestAction tries the connection and reports through an option pane, answered below;
			// the pane's message type tells success from failure.
			selection.actionPerformed(new ActionEvent(selection, 0, "TestAction"));
			return null;
		});
		assertEquals(JOptionPane.INFORMATION_MESSAGE, answer(JOptionPane.OK_OPTION).getMessageType(), "the connection test succeeds");
		// The folder tab lists the IMAP folders; INBOX becomes the primary folder, Archive the secondary.
		onEdt(() -> {
			((JTabbedPane) field(selection, "tabs")).setSelectedIndex(1);
			return null;
		});
		// foldersLoaded marks the end of folder loading; loadSucceeded then tells whether the IMAP
		// folder list came back.
		assertTrue(waitUntil(() -> selection.foldersLoaded));
		assertTrue(selection.loadSucceeded);
		onEdt(() -> {
			// INBOX chosen in the tree panel and Archive in the table view become the primary and
			// secondary folders checked on the stored account at the end.
			selectFolder(selection.folderTreePanel, "INBOX");
			selectFolder(selection.folderTableView, "Archive");
			selection.actionPerformed(new ActionEvent(selection, 0, "OkAction"));
			return null;
		});
		// OK on the account dialog must add one row to the page's model before the preference
		// dialog's own OK saves it.
		assertTrue(waitUntil(() -> page.domainModel.getRowCount() == rows + 1));
		press(dialog, "OkAction");

		// This second page is given an empty array, so an "Alice IMAP" row can only come from
		// initialize reading stored accounts.
		AccountManager list = new AccountManager(new EmailAccount[0], session.getSettings(), null, session, controller);
		list.initialize();
		AccountRow row = null;
		for(int i = 0; i < list.domainModel.getRowCount(); i++){
			// There is no break, so if several rows share the name the last one is kept.
			if("Alice IMAP".equals(list.domainModel.getRow(i).name)){
				row = list.domainModel.getRow(i);
			}
		}
		assertNotNull(row, "the new account is in the list, by its name");
		// loadAccount is given row.kind as the account id.
		EmailAccount stored = AccountSelection.loadAccount(session, row.kind);
		assertEquals(mail.getImap().getPort(), stored.port);
		assertEquals("secret", stored.password);
		assertTrue(stored.isImap());
		assertEquals("INBOX", stored.primaryFolder);
		assertEquals("Archive", stored.secondaryFolder);
	}

	@Test
	void aWrongPortFailsTheTestAndAnEmptyAddressIsNotAccepted() throws Exception{
		AccountManager page = new AccountManager(controller.getAccounts(), session.getSettings(), null, session, controller);
		PreferenceDialog dialog = openDialog(() -> session.showPreferenceDialog(session.getMainWindow(), new PluggablePanelInterface[]{page}, null));
		// This page is not initialized by the test; it waits until the dialog has built the page's
		// table.
		assertTrue(waitUntil(() -> page.table != null));
		int rows = page.domainModel.getRowCount();
		AccountSelection selection = openAccountDialog(page);
		onEdt(() -> {
			selection.incomingHostField.setText("127.0.0.1");
			// Port 1 on loopback is one the test expects to fail, so the connection test must
			// report an error.
			selection.incomingPortField.setText("1");
			((JTextComponent) field(selection, "loginField")).setText("alice");
			((JTextComponent) field(selection, "passwordField")).setText("secret");
			selection.actionPerformed(new ActionEvent(selection, 0, "TestAction"));
			return null;
		});
		assertEquals(JOptionPane.ERROR_MESSAGE, answer(JOptionPane.OK_OPTION).getMessageType(), "the test reports the failure");
		onEdt(() -> {
			// The address field was never filled, so OK must keep the dialog open and leave it
			// unselected.
			selection.actionPerformed(new ActionEvent(selection, 0, "OkAction"));
			return null;
		});
		assertTrue(selection.isShowing(), "OK without an address keeps the dialog open");
		assertFalse(selection.isSelected());
		onEdt(() -> {
			selection.actionPerformed(new ActionEvent(selection, 0, "CancelAction"));
			return null;
		});
		press(dialog, "OkAction");
		// Neither the page nor storage gains an account; countAccounts(1) counts stored accounts
		// whose incoming port is 1.
		assertEquals(rows, page.domainModel.getRowCount());
		assertEquals(0, countAccounts(1), "nothing is saved");
	}

	@Test
	void aServerDetectionThatFindsNothingLeavesTheSmtpFieldsAlone() throws Exception{
		AccountManager page = new AccountManager(controller.getAccounts(), session.getSettings(), null, session, controller);
		PreferenceDialog dialog = openDialog(() -> session.showPreferenceDialog(session.getMainWindow(), new PluggablePanelInterface[]{page}, null));
		AccountSelection selection = openAccountDialog(page);
		onEdt(() -> {
			((JTextComponent) field(selection, "addressField")).setText("alice@nowhere.invalid");
			// leaving the address field
			AccountSelection.handleFocusLost(selection, null);
			return null;
		});
		// The progress indicator shows while detection runs; once it is hidden, an address in the
		// .invalid domain, which never resolves, must leave the SMTP port blank.
		assertTrue(waitUntil(() -> !selection.progressIndicator.isVisible()));
		assertEquals("", selection.smtpPortField.getText());
		onEdt(() -> {
			selection.actionPerformed(new ActionEvent(selection, 0, "CancelAction"));
			return null;
		});
		press(dialog, "CancelAction");
	}

	/** The number of the user's stored accounts with the incoming port. */
	static int countAccounts(int port){
		int count = 0;
		// The user's stored accounts; a null result set counts as zero.
		ResultSetInterface rs = new app.data.EmailAccountQuery(0, 0, session.getGlobalPool().getUserIDCode(), 0, session).getResultSet();
		while(rs != null && rs.moveNext()){
			EmailAccount account = new EmailAccount();
			// Each row is loaded into a new EmailAccount and only its port compared.
			account.load(rs);
			count += account.port == port ? 1 : 0;
		}
		if(rs != null){
			rs.close();
		}
		return count;
	}

	/** Selects the folder with the path in the panel's folder tree. */
	static void selectFolder(GroupFolderPanel panel, String path){
		// Rows of the first JTree under the panel are matched on the GroupFolderData relative
		// path, and a path that is not found fails the test.
		JTree tree = (JTree) find(panel, JTree.class, null);
		for(int row = 0; row < tree.getRowCount(); row++){
			// getRowCount covers only the rows currently viewable in the tree, so folders under
			// collapsed nodes are not searched.
			Object node = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
			if(node instanceof GroupFolderData && path.equals(((GroupFolderData) node).getRelativePath())){
				tree.setSelectionRow(row);
				return;
			}
		}
		throw new AssertionError(path + " is not listed");
	}

	/** The compose window's Signature entry: the dialog with the signatures page, loaded. */
	static SignaturesPanel openSignatures() throws Exception{
		SignaturesPanel page = new SignaturesPanel(session, controller.getAccounts(), controller);
		openDialog(() -> session.showPreferenceDialog(session.getMainWindow(), new PluggablePanelInterface[]{page}, null));
		// Ready once the signature model exists, row 0 is selected and at least one account row is
		// listed; the add step relies on that selected blank row.
		assertTrue(waitUntil(() -> page.signatureModel != null && page.signatureTable.getSelectedRow() == 0 && page.accountModel.getRowCount() > 0));
		return page;
	}

	static AccountSelection openAccountDialog(AccountManager page) throws Exception{
		assertTrue(waitUntil(() -> page.table != null));
		// NewAction is queued so the account dialog can open without blocking the test thread;
		// showing then returns the last shown AccountSelection.
		SwingUtilities.invokeLater(() -> page.actionPerformed(new ActionEvent(page, 0, "NewAction")));
		assertTrue(waitUntil(() -> showing(AccountSelection.class) != null));
		return (AccountSelection) showing(AccountSelection.class);
	}

	static ArrayList signatures(int userCode){
		ArrayList list = new ArrayList();
		// A MessageRuleQuery of type 0 for the user, executed and drained into MessageSignature
		// objects.
		ResultSetInterface rs = new MessageRuleQuery(0, userCode, session).execute();
		while(rs.moveNext()){
			list.add(MessageSignature.fromResultSet(rs));
		}
		rs.close();
		return list;
	}

	/** Runs opener on the event thread and returns the preference dialog it shows. */
	static PreferenceDialog openDialog(Runnable opener) throws Exception{
		// invokeLater rather than invokeAndWait, so the test thread can keep polling even if
		// opener does not return while the dialog shows.
		SwingUtilities.invokeLater(opener);
		assertTrue(waitUntil(() -> showing(PreferenceDialog.class) != null), "the preference dialog opens");
		return (PreferenceDialog) showing(PreferenceDialog.class);
	}

	/** Chooses the entries of the dialog's page list until the page of type shows. */
	static Component showPage(PreferenceDialog dialog, Class type) throws Exception{
		// Rows are selected one at a time until the page shows; if none shows it, the assertion
		// fails on the event thread and the failure reaches the test through onEdt.
		return (Component) onEdt(() -> {
			Component page = find(dialog, type, null);
			JTree tree = (JTree) find(dialog, JTree.class, null);
			for(int row = 0; row < tree.getRowCount() && !page.isShowing(); row++){
				tree.setSelectionRow(row);
			}
			assertTrue(page.isShowing());
			return page;
		});
	}

	/** Clicks the button of the window with the action command and waits until the window is gone. */
	static void press(Window window, String command) throws Exception{
		onEdt(() -> {
			((AbstractButton) find(window, AbstractButton.class, command)).doClick();
			return null;
		});
		// Waiting until the window no longer shows makes a button that leaves its dialog open fail
		// the test.
		assertTrue(waitUntil(() -> !window.isShowing()));
	}

	/** Answers the message or question that shows with value; returns its option pane. */
	static JOptionPane answer(int value) throws Exception{
		// Waits for a showing dialog that holds an option pane, as showing only counts such
		// dialogs for JDialog.
		assertTrue(waitUntil(() -> showing(JDialog.class) != null && find(showing(JDialog.class), JOptionPane.class, null) != null));
		JOptionPane pane = (JOptionPane) find(showing(JDialog.class), JOptionPane.class, null);
		onEdt(() -> {
			// Setting the pane's value, as its buttons do, closes the dialog with that answer.
			pane.setValue(Integer.valueOf(value));
			return null;
		});
		return pane;
	}

	/** The last showing window of type (JDialog: one that holds an option pane). */
	static Window showing(Class type){
		// Scans every window and keeps the last match, so when several of the type show, the one
		// latest in getWindows wins.
		Window found = null;
		Window[] windows = Window.getWindows();
		for(int i = 0; i < windows.length; i++){
			// For JDialog only dialogs with an option pane count, so answer finds the message box
			// rather than the preference dialog.
			if(type.isInstance(windows[i]) && windows[i].isShowing() && (type != JDialog.class || find(windows[i], JOptionPane.class, null) != null)){
				found = windows[i];
			}
		}
		return found;
	}

	/** The first component of type under root; with command, a button with that action command or text. */
	static Component find(Container root, Class type, String command){
		// Depth-first search; with a command, each component of type is cast to AbstractButton, so
		// a command only works with button types.
		for(int i = 0; i < root.getComponentCount(); i++){
			Component child = root.getComponent(i);
			// Matching either the action command or the text lets one helper find OkAction as well
			// as localized labels.
			if(type.isInstance(child) && (command == null || command.equals(((AbstractButton) child).getActionCommand())
					|| command.equals(((AbstractButton) child).getText()))){
				return child;
			}
			if(child instanceof Container){
				Component inner = find((Container) child, type, command);
				if(inner != null){
					return inner;
				}
			}
		}
		return null;
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException{
		// getDeclaredField looks only at the runtime class, so the field must be declared there,
		// not inherited.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Object onEdt(Callable task) throws Exception{
		// The result and an exception cross back from the event thread through one-element arrays,
		// since the lambda cannot assign locals.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try{
				result[0] = task.call();
			}catch(Exception e){
				failure[0] = e;
			}
		});
		// An exception thrown by task is rethrown in the caller's thread; errors such as failed
		// assertions skip the catch and make invokeAndWait throw instead.
		if(failure[0] != null){
			throw failure[0];
		}
		return result[0];
	}

	static boolean waitUntil(BooleanSupplier condition) throws InterruptedException{
		// Polls every 100 ms for up to 200 tries, about 20 seconds, then checks once more and
		// returns that result for the caller to assert.
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
