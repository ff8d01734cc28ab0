package app.sendrecv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.MessageQuery;
import app.filters.ui.AccountManager;
import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageController;
import app.messenger.ui.MessageData;

import client.attachment.Attachment;
import client.attachment.AttachmentDownloader;
import client.core.GlobalPool;

import common.attachment.AttachmentListBase;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.EmailAccount;

import groupware.server.GroupwareServer;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Send and receive against the server stand-in and its GreenMail on free loopback ports:
 * Receive All brings a POP3 and an IMAP account's new mail into the inbox, Send All sends the
 * outbox over SMTP and moves it to Sent, and an account with a wrong password shows its failure
 * in the Send/Receive window without stopping the others. A received IMAP message is moved
 * (with undo), copied and deleted on the IMAP server too.
 */
class SendReceiveTest {

	static GroupwareServer server;
	static GreenMail mail;
	static ClientSession session;
	static MessageController controller;
	static EmailAccount good;
	static EmailAccount wrong;
	static EmailAccount imap;
	static GreenMailUser carol;

	@BeforeAll
	static void start() throws Exception{
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		mail = server.startMail();
		session = new ClientSession("alice");
		session.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		carol = mail.setUser("carol@localhost", "carol", "carol-secret");
		// a folder of carol's server other than INBOX, holding a mail
		mail.getManagers().getImapHostManager().createMailbox(carol, "Projects")
				.appendMessage(GreenMailUtil.createTextEmail("carol@localhost", "pm@localhost", "Project plan", "The plan.", mail.getImap().getServerSetup()), new javax.mail.Flags(), new Date());
		int port = mail.getPop3().getPort();
		addAccount("Alice POP3", EmailAccount.TYPE_POP3, "alice", "secret", port, mail.getSmtp().getPort());
		addAccount("Alice wrong", EmailAccount.TYPE_POP3, "alice", "wrong", port, 0);
		addAccount("Carol IMAP", EmailAccount.TYPE_IMAP, "carol", "carol-secret", mail.getImap().getPort(), 0);
		// The shell's start (package-private in com.uvc): the main window with both modules.
		Method showMainWindow = ClientSession.class.getDeclaredMethod("showMainWindow");
		showMainWindow.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				showMainWindow.invoke(session);
			}catch(ReflectiveOperationException e){
				throw new IllegalStateException(e);
			}
		});
		controller = session.getMailModule();
		for(int i = 0; i < 100 && controller.getEmailAccounts().length < 3; i++){
			Thread.sleep(100);
		}
		assertEquals(3, controller.getEmailAccounts().length);
		EmailAccount[] accounts = controller.getEmailAccounts();
		for(int i = 0; i < accounts.length; i++){
			if(accounts[i].accountName.equals("Alice POP3")){
				good = accounts[i];
			}else if(accounts[i].accountName.equals("Alice wrong")){
				wrong = accounts[i];
			}else{
				imap = accounts[i];
			}
		}
	}

	/** Stores an account of login@localhost through the procedure the account page uses. */
	static void addAccount(String name, int type, String login, String password, int port, int smtpPort){
		EmailAccount account = new EmailAccount();
		account.userCode = session.getGlobalPool().getUserIDCode();
		account.accountName = name;
		account.accountType = type;
		account.address = login + "@localhost";
		account.serverName = "127.0.0.1";
		account.port = port;
		account.loginName = login;
		account.password = password;
		account.smtpServer = smtpPort != 0 ? "127.0.0.1" : "";
		account.smtpPort = smtpPort;
		RemoteProcedureInterface proc = session.getGlobalPool().getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
		proc.setParamValue(0, (short) 0);
		AccountManager.setProcedureParams(proc, account);
		assertTrue(proc.executeSqlWithPKey() > 0);
		proc.close();
	}

	@AfterAll
	static void stop() throws Exception{
		SwingUtilities.invokeAndWait(session.getMainWindow()::dispose);
		((GlobalPool) session.getGlobalPool()).signOut();
		server.stop();
	}

	/** The subjects of the messages in the user's built-in folder of folderType. */
	static ArrayList subjects(int folderType){
		return subjects(folderType, 0);
	}

	/** The subjects of the messages in the user's folder folderCode (built-in of folderType when 0). */
	static ArrayList subjects(int folderType, int folderCode){
		ArrayList subjects = new ArrayList();
		ResultSetInterface rs = new MessageQuery(0, folderType, folderCode, session.getGlobalPool().getUserIDCode(), false, null, session).execute();
		while(rs != null && rs.moveNext()){
			subjects.add(rs.getString(5));
		}
		if(rs != null){
			rs.close();
		}
		return subjects;
	}

	@Test
	void receiveAllFetchesNewPop3MailIntoTheInboxWithItsOwnDate() throws Exception{
		MimeMessage sent = GreenMailUtil.createTextEmail("alice@localhost", "friend@localhost", "Hello Alice", "Body in", mail.getSmtp().getServerSetup());
		Date threeDaysBack = new Date((System.currentTimeMillis() - 3 * 24 * 3600 * 1000L) / 1000 * 1000);
		sent.setSentDate(threeDaysBack);
		GreenMailUtil.sendMimeMessage(sent);
		assertTrue(receiveUntil(() -> subjects(0).contains("Hello Alice")), "the mail is stored in the inbox");
		ResultSet stored = ((GlobalPool) session.getGlobalPool()).getRemoteConnection().prepareStatement("SELECT SentDate FROM User_Messages WHERE Subject = 'Hello Alice'").executeQuery();
		assertTrue(stored.next());
		assertEquals(threeDaysBack.getTime(), stored.getTimestamp(1).getTime());
		assertTrue(waitUntil(() -> mail.getReceivedMessagesForDomain("alice@localhost").length == 0), "POP3 mail not left on the server is removed");
	}

	@Test
	void receiveAllFetchesNewImapMailIntoTheInbox() throws Exception{
		GreenMailUtil.sendTextEmail("carol@localhost", "friend@localhost", "Hello Carol", "Body in", mail.getSmtp().getServerSetup());
		// the account's folders are made on its first run, then its INBOX folder takes the mail
		assertTrue(receiveUntil(() -> imapInbox() != null && subjects(0, imapInbox().getFolderCode()).contains("Hello Carol")), "the IMAP mail is stored in the account's inbox");
	}

	@Test
	void sendAllSendsTheOutboxOverSmtpAndMovesItToSent() throws Exception{
		// stored as the composer's SaveMessageTask stores it: into the outbox, with its account
		MessageData message = new MessageData("Hello friend", 0, 1, "alice@localhost", "", 0, null, "text/plain", "Body out", new Date(), null, "",
				new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, "friend@localhost")}, null, null, new Attachment[0]);
		message.setFolder(new GroupFolderData(0, session.getGlobalPool().getUserIDCode(), 1, "", 0, GroupFolderData.RecordType.DEFAULT));
		message.accountId = good.id;
		assertTrue(message.submitToServer(session.getGlobalPool(), true, false, session.getGlobalPool().getUserIDCode()));
		SwingUtilities.invokeAndWait(() -> controller.actionPerformed(new ActionEvent(controller, 0, "SendAllAction")));
		assertTrue(waitUntil(() -> {
			boolean found = false;
			MimeMessage[] received = mail.getReceivedMessagesForDomain("friend@localhost");
			for(int i = 0; i < received.length; i++){
				try{
					found |= "Hello friend".equals(received[i].getSubject()) && GreenMailUtil.getBody(received[i]).contains("Body out");
				}catch(MessagingException e){
					throw new IllegalStateException(e);
				}
			}
			return found;
		}), "the outbox message arrived at the SMTP server");
		assertTrue(waitUntil(() -> subjects(2).contains("Hello friend") && !subjects(1).contains("Hello friend")), "the sent message is in Sent");
	}

	@Test
	void aWrongPasswordIsShownAsAFailureAndDoesNotStopTheOtherAccount() throws Exception{
		GreenMailUtil.sendTextEmail("alice@localhost", "friend@localhost", "Past the wrong one", "Body in", mail.getSmtp().getServerSetup());
		assertTrue(receiveUntil(() -> subjects(0).contains("Past the wrong one")), "the good account still receives");
		assertTrue(waitUntil(() -> failureShown(wrong)), "the wrong password is shown as a failure in the Send/Receive window");
		assertTrue(session.getMainWindow().isShowing());
	}

	@Test
	void aReceivedHtmlMailIsStoredAsHtml() throws Exception{
		String html = "<html><body><h1>Report</h1><img src=\"http://example.invalid/x.png\"></body></html>";
		GreenMailUtil.sendMessageBody("alice@localhost", "report@localhost", "Html report", html, "text/html", mail.getSmtp().getServerSetup());
		assertTrue(receiveUntil(() -> subjects(0).contains("Html report")), "the mail is stored in the inbox");
		// read back from the server as the list and the preview read it: its body shows as HTML
		MessageData report = inboxMessage("Html report");
		report.persistMessage(0, false, false);
		assertEquals("text/html", report.getMimeString());
		assertEquals(html, report.getMessageString(0).trim());
	}

	@Test
	void aReceivedMailWithAFileShowsItInThePreviewAndSavesItByteForByte() throws Exception{
		byte[] content = "id;amount\r\n1;20\r\n".getBytes();
		GreenMailUtil.sendAttachmentEmail("alice@localhost", "clerk@localhost", "Invoice attached", "See the file.", content, "text/csv", "invoice.csv", "the invoice", mail.getSmtp().getServerSetup());
		assertTrue(receiveUntil(() -> subjects(0).contains("Invoice attached")), "the mail is stored in the inbox");
		// chosen in the list, it shows in the preview with its file, which saves as it came
		MessageData invoice = inboxMessage("Invoice attached");
		SwingUtilities.invokeAndWait(() -> controller.displayMessage(invoice));
		Field field = app.messenger.ui.MessageDetailPanel.class.getDeclaredField("attachmentPanel");
		field.setAccessible(true);
		AttachmentListBase files = (AttachmentListBase) field.get(controller.detailPanel);
		assertTrue(waitUntil(() -> files.isShowing() && files.getAttachmentCount() == 1), "the preview shows the file");
		java.io.File folder = java.nio.file.Files.createTempDirectory("saved").toFile();
		AttachmentDownloader.download(session, files.getAttachments(), folder.getPath(), 10);
		assertArrayEquals(content, java.nio.file.Files.readAllBytes(new java.io.File(folder, "invoice.csv").toPath()));
	}

	@Test
	void choosingAnImapFolderOtherThanTheInboxListsItsMail() throws Exception{
		// a receive makes the account's folders, Projects among them
		assertTrue(receiveUntil(() -> imapFolder("Projects") != null), "the server's folders are read");
		app.messenger.ui.FolderNode projects = controller.findNode(imapFolder("Projects"));
		SwingUtilities.invokeAndWait(() -> controller.selectFolder(projects));
		assertTrue(waitUntil(() -> subjects(0, projects.getFolderData().getFolderCode()).contains("Project plan")), "the folder's mail is received");
		assertTrue(waitUntil(() -> controller.getCurrentFolder() == projects && listed(projects).contains("Project plan")), "and listed");
	}

	@Test
	void anImapFolderNearTheMessageLimitStillReceivesTheNewMailThatFits() throws Exception{
		assertTrue(receiveUntil(() -> imapFolder("Projects") != null), "the server's folders are read");
		FolderNode projects = controller.findNode(imapFolder("Projects"));
		int code = projects.getFolderData().getFolderCode();
		SwingUtilities.invokeAndWait(() -> controller.selectFolder(projects));
		assertTrue(waitUntil(() -> subjects(0, code).contains("Project plan")), "the folder's mail is received");

		// room for two more messages: the folder's stored one is already counted, its new one fits
		com.uvc.utils.PreferenceProperties remote = session.getSettings().getUserProperties(com.uvc.services.UserPreferenceDataInterface.StoreType.REMOTESTORE);
		remote.setInt(null, "MessageLimit", session.getSettings().getQuota(0).getUsed(0) + 2);
		try{
			mail.getManagers().getImapHostManager().getFolder(carol, "Projects")
					.appendMessage(GreenMailUtil.createTextEmail("carol@localhost", "pm@localhost", "Project budget", "The budget.", mail.getImap().getServerSetup()), new javax.mail.Flags(), new Date());
			// chosen again, the folder is received
			assertTrue(repeatUntil(() -> controller.selectFolder(projects), () -> subjects(0, code).contains("Project budget")), "the new mail is received");
		}finally{
			remote.removeProperty(null, "MessageLimit");
		}
	}

	@Test
	void aReceivedMailMarkedReadIsStillReadWhenTheInboxIsReadAgain() throws Exception{
		GreenMailUtil.sendTextEmail("alice@localhost", "friend@localhost", "Mark me read", "Body in", mail.getSmtp().getServerSetup());
		assertTrue(receiveUntil(() -> subjects(0).contains("Mark me read")), "the mail is stored in the inbox");
		assertTrue(inboxMessage("Mark me read").isUnread());
		// Message > Mark_as_Read writes the read flag as FlagEdit does
		assertTrue(MessageQuery.updateFlags(session, new MessageData[]{inboxMessage("Mark me read")}, false, true, 128, true));
		assertFalse(inboxMessage("Mark me read").isUnread(), "read when the list is read again");
	}

	/** The message of the inbox with subject, read from the server as the list reads it. */
	static MessageData inboxMessage(String subject){
		ResultSetInterface rs = new MessageQuery(0, 0, 0, session.getGlobalPool().getUserIDCode(), false, null, session).execute();
		MessageData found = null;
		while(rs.moveNext()){
			MessageData message = MessageData.fromDbRow(rs, null, session.getGlobalPool().getUserIDCode(), 1, null);
			found = message.getSubject().equals(subject) ? message : found;
		}
		rs.close();
		return found;
	}

	@Test
	void anImapMessageMovedToAnotherFolderIsMovedOnTheServerUndoBringsItBackAndACopyIsInBoth() throws Exception{
		MessageData message = receivedOnImap("Move me");
		FolderNode inbox = controller.findNode(imapInbox());
		FolderNode projects = null;
		for(GroupFolderData folder : controller.getAccountFolders(imap)){
			if("Projects".equals(folder.getRelativePath())){
				projects = controller.findNode(folder);
			}
		}
		FolderNode target = projects;
		SwingUtilities.invokeAndWait(session.getUndoManager()::discardAllEdits);
		SwingUtilities.invokeAndWait(() -> controller.moveMessages(new MessageData[]{message}, inbox, target, false));
		assertTrue(waitUntil(() -> onServer("Projects").contains("Move me") && !onServer("INBOX").contains("Move me")), "moved on the server");
		assertTrue(waitUntil(() -> listed(target).contains("Move me") && !subjects(0, imapInbox().getFolderCode()).contains("Move me")));

		assertTrue(waitUntil(() -> session.getUndoManager().canUndo()));
		SwingUtilities.invokeAndWait(session.getUndoManager()::undo);
		assertTrue(waitUntil(() -> onServer("INBOX").contains("Move me") && !onServer("Projects").contains("Move me")), "moved back on the server");
		assertTrue(waitUntil(() -> subjects(0, imapInbox().getFolderCode()).contains("Move me") && !listed(target).contains("Move me")), "listed in the INBOX again");

		MessageData copied = receivedOnImap("Copy me");
		SwingUtilities.invokeAndWait(() -> controller.moveMessages(new MessageData[]{copied}, inbox, target, true));
		assertTrue(waitUntil(() -> onServer("Projects").contains("Copy me") && onServer("INBOX").contains("Copy me")), "copied on the server");
		// the receives that follow (the second starts once the first is done) keep both in the INBOX
		receivedOnImap("Later");
		receivedOnImap("Later again");
		assertTrue(subjects(0, imapInbox().getFolderCode()).containsAll(java.util.List.of("Move me", "Copy me")), "still listed in the INBOX");
	}

	@Test
	void anImapMessageDeletedIsGoneFromTheServersInboxAndUndoPutsItBack() throws Exception{
		MessageData message = receivedOnImap("Delete me");
		assertTrue(onServer("INBOX").contains("Delete me"));
		SwingUtilities.invokeAndWait(() -> controller.delete(message));
		assertTrue(waitUntil(() -> !onServer("INBOX").contains("Delete me") && subjects(5).contains("Delete me")), "gone from the server, in the trash");
		// Undo puts it back on the server, whose INBOX the next receive lists it from, once
		SwingUtilities.invokeAndWait(session.getUndoManager()::undo);
		assertTrue(waitUntil(() -> onServer("INBOX").contains("Delete me")), "back on the server");
		receivedOnImap("After undo");
		assertTrue(waitUntil(() -> subjects(0, imapInbox().getFolderCode()).contains("Delete me") && !subjects(5).contains("Delete me") && !subjects(0).contains("Delete me")));
	}

	/** A mail to carol received into her IMAP account's INBOX: the message as the INBOX list reads it. */
	static MessageData receivedOnImap(String subject) throws Exception{
		GreenMailUtil.sendTextEmail("carol@localhost", "friend@localhost", subject, "Body in", mail.getSmtp().getServerSetup());
		assertTrue(receiveUntil(() -> imapInbox() != null && subjects(0, imapInbox().getFolderCode()).contains(subject)));
		for(Object message : controller.getMessages(imapInbox(), true)){
			if(subject.equals(((MessageData) message).getSubject())){
				return (MessageData) message;
			}
		}
		throw new AssertionError(subject);
	}

	/** The subjects that the list of folder shows. */
	static ArrayList listed(FolderNode folder){
		ArrayList subjects = new ArrayList();
		for(Object message : controller.getMessages(folder.getFolderData(), false)){
			subjects.add(((MessageData) message).getSubject());
		}
		return subjects;
	}

	/** The subjects of carol's mails in folder on her IMAP server. */
	static ArrayList onServer(String folder){
		ArrayList subjects = new ArrayList();
		try{
			for(StoredMessage stored : mail.getManagers().getImapHostManager().getFolder(carol, folder).getMessages()){
				subjects.add(stored.getMimeMessage().getSubject());
			}
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
		return subjects;
	}

	/** The INBOX folder of the IMAP account, once its folders are read. */
	static GroupFolderData imapInbox(){
		return imapFolder("INBOX");
	}

	/** The folder of the IMAP account with path, once its folders are read. */
	static GroupFolderData imapFolder(String path){
		GroupFolderData[] folders = controller.getAccountFolders(imap);
		for(int i = 0; i < folders.length; i++){
			if(folders[i].getRelativePath().equals(path)){
				return folders[i];
			}
		}
		return null;
	}

	/** Runs Receive All (again every 5 s, should a run still be busy) until condition holds. */
	static boolean receiveUntil(BooleanSupplier condition) throws Exception{
		return repeatUntil(() -> controller.actionPerformed(new ActionEvent(controller, 0, "ReceiveAllAction")), condition);
	}

	/** Runs action on the event thread (again every 5 s, should its work still be busy) until condition holds. */
	static boolean repeatUntil(Runnable action, BooleanSupplier condition) throws Exception{
		for(int i = 0; i < 6 && !condition.getAsBoolean(); i++){
			SwingUtilities.invokeAndWait(action);
			for(int j = 0; j < 50 && !condition.getAsBoolean(); j++){
				Thread.sleep(100);
			}
		}
		return condition.getAsBoolean();
	}

	static boolean waitUntil(BooleanSupplier condition) throws InterruptedException{
		for(int i = 0; i < 300 && !condition.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** Whether the Send/Receive window holds a failure line of account. */
	static boolean failureShown(EmailAccount account){
		boolean shown = false;
		for(int a = 0; a < SendRecvSummaryPanel.accountEntries.length; a++){
			if(SendRecvSummaryPanel.accountEntries[a].account.equals(account)){
				synchronized(SendRecvSummaryPanel.accountEntries[a].folders){
					for(Iterator it = SendRecvSummaryPanel.accountEntries[a].folders.iterator(); it.hasNext();){
						FolderStatus folder = (FolderStatus) it.next();
						synchronized(folder.messages){
							for(Iterator m = folder.messages.iterator(); m.hasNext();){
								shown |= ((StatusMessage) m.next()).error;
							}
						}
					}
				}
			}
		}
		return shown;
	}
}
