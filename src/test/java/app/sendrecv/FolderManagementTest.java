package app.sendrecv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MessageController;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import app.filters.ui.AccountManager;

import com.icegreen.greenmail.util.GreenMail;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.mail.EmailAccount;

import groups.FolderNode;

import groupware.server.GroupwareServer;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Store;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Folder management through the Folders and categories page's manager against the server
 * stand-in: a folder created, renamed and deleted, read back from the server each time.
 */
class FolderManagementTest {

	static GroupwareServer server;
	static ClientSession session;
	static MessageController controller;
	static ImapFolderManager manager;
	static GreenMail mail;
	static EmailAccount imap;

	@BeforeAll
	static void start() throws Exception{
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		session = new ClientSession("alice");
		mail = server.startMail();
		session.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		EmailAccount account = new EmailAccount();
		account.userCode = session.getGlobalPool().getUserIDCode();
		account.accountName = "Alice IMAP";
		account.accountType = EmailAccount.TYPE_IMAP;
		account.address = "alice@localhost";
		account.serverName = "127.0.0.1";
		account.port = mail.getImap().getPort();
		account.loginName = "alice";
		account.password = "secret";
		account.smtpServer = "";
		RemoteProcedureInterface proc = session.getGlobalPool().getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
		proc.setParamValue(0, (short) 0);
		AccountManager.setProcedureParams(proc, account);
		assertTrue(proc.executeSqlWithPKey() > 0);
		proc.close();
		// The shell's start (package-private in com.uvc): the main window with both modules.
		Method showMainWindow = ClientSession.class.getDeclaredMethod("showMainWindow");
		showMainWindow.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				showMainWindow.invoke(session);
			}catch(ReflectiveOperationException e){
				throw new IllegalStateException(e);
			}
			controller = session.getMailModule();
			manager = new ImapFolderManager(controller, controller.getEmailSyncManager(), session);
			manager.loadFolders();
		});
		for(int i = 0; i < 100 && controller.getEmailAccounts().length < 1; i++){
			Thread.sleep(100);
		}
		imap = controller.getEmailAccounts()[0];
	}

	@AfterAll
	static void stop() throws Exception{
		SwingUtilities.invokeAndWait(session.getMainWindow()::dispose);
		((GlobalPool) session.getGlobalPool()).signOut();
		server.stop();
	}

	/** The names of the user's local folders as the server holds them. */
	static ArrayList<String> serverFolders(){
		ArrayList<String> names = new ArrayList<>();
		for(GroupFolderData folder : GroupFolderQuery.getFolders(session, session.getGlobalPool().getUserIDCode())){
			if(!folder.isIMAPFolder()){
				names.add(folder.getDescription());
			}
		}
		return names;
	}

	/** The parent code of folder code as the server holds it. */
	static int parentOnServer(int code){
		for(GroupFolderData folder : GroupFolderQuery.getFolders(session, session.getGlobalPool().getUserIDCode())){
			if(folder.getFolderCode() == code){
				return folder.getParentCode();
			}
		}
		return -1;
	}

	/** OK of the page: the changes are saved and the list is read again. */
	static void pressOk() throws Exception{
		assertTrue(manager.isModified());
		assertTrue(manager.canEdit(true).waitFor(10000));
		// the list is read again on the event thread after the save
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(manager.isModified());
	}

	@Test
	void aFolderIsCreatedRenamedAndDeleted() throws Exception{
		assertNotNull(manager.addFolder(null, "Projects"));
		pressOk();
		assertEquals(java.util.List.of("Projects"), serverFolders());
		FolderNode projects = manager.findFolder(null, "Projects");
		int code = projects.folder.getFolderCode();
		assertTrue(code != 0);

		assertTrue(manager.renameFolder(projects, "Clients"));
		manager.setFolderColor(projects, Color.RED);
		pressOk();
		assertEquals(java.util.List.of("Clients"), serverFolders());
		assertEquals(code, manager.findFolder(null, "Clients").folder.getFolderCode());
		// the mail module's folder shows the colour and keeps it when its folders are read again
		assertEquals(Color.RED, controller.findNode(manager.findFolder(null, "Clients").folder).getFolderData().getColor());
		SwingUtilities.invokeAndWait(controller::reloadFolderTree);
		assertEquals(Color.RED, controller.findNode(manager.findFolder(null, "Clients").folder).getFolderData().getColor());

		// moved under another folder in the manager, and back to the top by a drag in the folder tree
		FolderNode archive = manager.addFolder(null, "Archive");
		assertTrue(manager.moveFolder(manager.findFolder(null, "Clients"), archive));
		pressOk();
		FolderNode moved = manager.findFolder(manager.findFolder(null, "Archive"), "Clients");
		assertEquals(manager.findFolder(null, "Archive").folder.getFolderCode(), moved.folder.getParentCode());
		SwingUtilities.invokeAndWait(() -> controller.moveFolder(controller.findNode(moved.folder).getFolderData(), null));
		for(int i = 0; i < 50 && parentOnServer(code) != 0; i++){
			Thread.sleep(100);
		}
		assertEquals(0, parentOnServer(code));
		// the folder tree is read again and shows it at the top
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(controller.findNode(moved.folder).getParent() instanceof app.messenger.ui.FolderNode);

		SwingUtilities.invokeAndWait(manager::loadFolders);
		assertTrue(manager.removeFolder(manager.findFolder(null, "Clients")));
		assertTrue(manager.removeFolder(manager.findFolder(null, "Archive")));
		pressOk();
		assertTrue(serverFolders().isEmpty());
		assertNull(manager.findFolder(null, "Clients"));
	}

	@Test
	void anEmptyOrTakenNameIsRefused() throws Exception{
		FolderNode home = manager.addFolder(null, "Home");
		assertNotNull(home);
		assertNull(manager.addFolder(null, "  "));
		assertNull(manager.addFolder(null, "home"));
		assertNotNull(manager.addFolder(home, "Home"));
		FolderNode other = manager.addFolder(null, "Other");
		assertFalse(manager.renameFolder(other, "HOME"));
		pressOk();
		ArrayList<String> names = serverFolders();
		names.sort(null);
		assertEquals(java.util.List.of("Home", "Home", "Other"), names);
		assertTrue(manager.removeFolder(manager.findFolder(null, "Home")));
		assertTrue(manager.removeFolder(manager.findFolder(null, "Other")));
		pressOk();
		assertTrue(serverFolders().isEmpty());
	}

	/** Whether the GreenMail account holds the IMAP folder path. */
	static boolean imapFolderExists(String path) throws Exception{
		Store store = javax.mail.Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", mail.getImap().getPort(), "alice", "secret");
		try{
			return store.getFolder(path).exists();
		}finally{
			store.close();
		}
	}

	@Test
	void anImapFolderIsMadeRenamedAndDeletedOnTheMailServerToo() throws Exception{
		// the account's inbox as the folder synchronisation keeps it
		GroupFolderData inbox = new GroupFolderData(0, session.getGlobalPool().getUserIDCode(), 0, "Alice IMAP", 0, GroupFolderData.RecordType.INBOX);
		inbox.setBitflags(GroupFolderData.IMAP_FOLDER);
		inbox.setRelativePath("INBOX");
		inbox.setURL(imap.getUrl());
		assertTrue(GroupFolderQuery.saveFolder(session.getGlobalPool(), inbox, true, true));
		SwingUtilities.invokeAndWait(manager::loadFolders);
		FolderNode inboxNode = manager.findFolder(null, "Alice IMAP");

		// a folder made under it in the manager is made on the server
		assertNotNull(manager.addFolder(inboxNode, "Projects"));
		pressOk();
		FolderNode projects = manager.findFolder(manager.findFolder(null, "Alice IMAP"), "Projects");
		assertTrue(projects.folder.isIMAPFolder());
		String path = projects.folder.getRelativePath();
		assertTrue(imapFolderExists(path));

		// renamed through the folder dialog
		ImapFolderDialog[] dialog = new ImapFolderDialog[1];
		java.util.List all = java.util.Arrays.asList(GroupFolderQuery.getFolders(session, session.getGlobalPool().getUserIDCode()));
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ImapFolderDialog(null, true, controller.getEmailSyncManager(), imap, projects.folder,
				false, 0, GroupFolderData.RecordType.INBOX, inboxNode.folder, all, false, 0, null, session));
		assertTrue(dialog[0].save("Clients"));
		String renamed = projects.folder.getRelativePath();
		assertTrue(renamed.endsWith("Clients"));
		assertTrue(imapFolderExists(renamed));
		assertFalse(imapFolderExists(path));

		// deleted in the manager, on the server too
		SwingUtilities.invokeAndWait(manager::loadFolders);
		FolderNode clients = manager.findFolder(manager.findFolder(null, "Alice IMAP"), "Clients");
		assertNotNull(clients);
		assertTrue(manager.removeFolder(clients));
		pressOk();
		assertFalse(imapFolderExists(renamed));
		assertNull(manager.findFolder(manager.findFolder(null, "Alice IMAP"), "Clients"));
	}
}
