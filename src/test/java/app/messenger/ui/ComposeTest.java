/*
 * Drives alice's mail module end to end against an in-process GroupwareServer. A shared setup
 * signs alice in, adds one mail account and opens the main window. The tests then open compose,
 * reply, forward, read and template windows through the client's commands, and check what shows in
 * those windows and in the server's stored messages. All Swing work goes through call and onEdt,
 * which run it on the event thread with invokeAndWait, while waitUntil and waitFor poll from the
 * test thread every 100 ms for up to 15 seconds. The server, session, pool and module are static
 * and shared by every test, so messages stored by one test stay in the database for the later
 * ones.
 */
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.MessageQuery;
import app.filters.ui.AccountManager;
import app.messenger.print.MessagePrintPanel;

import client.core.GlobalPool;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.EmailAccount;

import groupware.server.GroupwareServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Compose and send, reply, print and view source through alice's mail module:
 * the commands of the main window open the compose window, whose Send button stores the message.
 */
class ComposeTest {

	static GroupwareServer server;
	static ClientSession alice;
	static GlobalPool pool;
	/**
	 * Read from the session only after showMainWindow has run in start; the tests use it for
	 * commands, folder nodes and the list of open message windows.
	 */
	static MessageController mail;

	@BeforeAll
	static void start() throws Exception{
		// Points user.home at a fresh temporary directory before the server or session is created,
		// so whatever the client derives from user.home starts empty on each run.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// Port 0 is passed in and the port actually used is read back through getPort on the
		// sign-in line; the array lists the two user:password logins the server accepts.
		server = new GroupwareServer(0, new String[]{"alice:secret", "bob:hidden"});
		alice = new ClientSession("alice");
		alice.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		pool = (GlobalPool) alice.getGlobalPool();
		// The account is stored on the server before the main window exists, so the mail module
		// can load it when it starts up; the wait at the end of start checks for it.
		addAccount();
		// showMainWindow is not public, so it is reached by reflection and invoked inside
		// invokeAndWait because it builds Swing windows; a checked failure is wrapped so the
		// lambda can rethrow it.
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
		// Blocks until the module lists exactly the one account stored above; without this wait,
		// the first test could issue commands before any sending account is loaded.
		waitUntil(() -> mail.getEmailAccounts().length == 1);
	}

	@AfterAll
	static void stop() throws Exception{
		// Disposed on the event thread before signing out, so no Swing work is left running
		// against a closed pool.
		SwingUtilities.invokeAndWait(alice.getMainWindow()::dispose);
		pool.signOut();
		server.stop();
		// the messages whose remote images were allowed are kept by code for the whole program: a
		// later test's server hands out the same codes
		Field remembered = MessengerPanel.class.getDeclaredField("recentDbCodes");
		// The field is static and private; clearing it by reflection keeps codes remembered here
		// from carrying over to a later server that reuses them.
		remembered.setAccessible(true);
		((List) remembered.get(null)).clear();
	}

	/** An account of alice@localhost whose outgoing server is set (sending is not tried here). */
	static void addAccount(){
		EmailAccount account = new EmailAccount();
		account.userCode = pool.getUserIDCode();
		account.accountName = "Alice";
		account.accountType = EmailAccount.TYPE_POP3;
		account.address = "alice@localhost";
		account.serverName = "127.0.0.1";
		account.port = 9;
		account.loginName = "alice";
		account.password = "secret";
		account.smtpServer = "127.0.0.1";
		account.smtpPort = 9;
		// The procedure's parameter 0 is set to zero before AccountManager fills in the rest, and
		// executeSqlWithPKey must return a positive key or setup fails here.
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
		proc.setParamValue(0, (short) 0);
		AccountManager.setProcedureParams(proc, account);
		assertTrue(proc.executeSqlWithPKey() > 0);
		proc.close();
	}

	/**
	 * Sends a new message and checks that it leaves the Drafts folder (type 3) for folder type 1,
	 * with its body and both recipient rows stored.
	 */
	@Test
	void aNewMessageWithARecipientAndSubjectSentLandsInTheOutbox() throws Exception{
		// the Outbox's list was read before
		FolderNode outbox = call(() -> mail.findNode(new GroupFolderData(0, pool.getUserIDCode(), 1, "", 0, GroupFolderData.RecordType.DEFAULT)));
		// Both nodes are found with the same GroupFolderData shape and differ only in folder type:
		// 1 for the node the test treats as the Outbox and 0 for the Inbox.
		FolderNode inbox = call(() -> mail.findNode(new GroupFolderData(0, pool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT)));
		onEdt(() -> mail.selectFolder(outbox));
		// getItems becomes non-null once the folder's list has loaded; selecting the Inbox
		// afterwards means the later reselection of the Outbox has to list the message again.
		waitUntil(() -> call(() -> outbox.getItems() != null));
		onEdt(() -> mail.selectFolder(inbox));
		MessageDetailPanel panel = openCompose(() -> mail.actionPerformed(new ActionEvent(mail, 0, "NewAction")));
		onEdt(() -> {
			panel.toRecipientField.setText("carol@example.com");
			panel.ccRecipientField.setText("frank@localhost");
			subjectField(panel).setText("Quarterly report");
			panel.bodyEditor.replaceSelection("The report is attached.");
		});
		// saved as a draft first: the window stays open (a refused recipient would stop it with a prompt)
		SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SaveAction")));
		waitUntil(() -> subjects(3).contains("Quarterly report"));
		// Send is pressed only once the send action is enabled again after the save, and while the
		// window is still showing.
		waitUntil(() -> call(() -> panel.sendAction.isEnabled()));
		assertTrue(call(() -> panel.isShowing()));
		onEdt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SendAction")));
		waitUntil(() -> subjects(1).contains("Quarterly report"));
		// the draft became the sent message
		assertFalse(subjects(3).contains("Quarterly report"));
		assertTrue(body("Quarterly report").contains("The report is attached."));
		assertTrue(recipients("Quarterly report").contains("carol@example.com"));
		assertTrue(recipients("Quarterly report").contains("frank@localhost"));
		// The compose window closes itself after a successful send; the test waits for that before
		// it reselects the Outbox.
		waitUntil(() -> !call(() -> panel.isShowing()));
		// chosen again, the Outbox lists the message waiting to be sent
		onEdt(() -> mail.selectFolder(outbox));
		waitUntil(() -> call(() -> {
			boolean listed = false;
			// ORs a match over every row of the table model, so the wait ends as soon as any row
			// carries the subject.
			for(int i = 0; i < mail.tableModel.getRowCount(); i++){
				listed |= "Quarterly report".equals(mail.tableModel.getMessage(i).getSubject());
			}
			return listed;
		}));
	}

	/**
	 * The file is attached through the attachment panel, and after sending it is read back the
	 * same way the outbox reads a queued message.
	 */
	@Test
	void aFileAttachedToASentMessageIsReadBackReadyForTheOutboxToSend() throws Exception{
		java.io.File file = Files.createTempFile("figures", ".txt").toFile();
		Files.write(file.toPath(), "1, 2, 3".getBytes());
		MessageDetailPanel panel = openCompose(() -> mail.actionPerformed(new ActionEvent(mail, 0, "NewAction")));
		onEdt(() -> {
			panel.toRecipientField.setText("gail@example.com");
			subjectField(panel).setText("Figures");
			panel.attachmentPanel.addFile(file);
		});
		onEdt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SendAction")));
		waitUntil(() -> !call(() -> panel.isShowing()));
		// as the outbox reads the message before it goes out over SMTP
		MessageData queued = MessageData.loadMessage(mail, code("Figures"), pool.getUserIDCode());
		mail.refreshAttachments(queued, null);
		assertEquals(1, queued.getFileAttachments().length);
		assertEquals(file.getAbsolutePath(), queued.getFileAttachments()[0].getLocalLink());
	}

	/**
	 * Saves a draft, closes its window, reopens the stored draft and sends it, then checks that
	 * folder type 1 holds the subject and folder type 3 no longer does.
	 */
	@Test
	void aDraftOpenedFromTheDraftsFolderIsSentInItsPlace() throws Exception{
		MessageDetailPanel panel = openCompose(() -> mail.actionPerformed(new ActionEvent(mail, 0, "NewAction")));
		onEdt(() -> {
			panel.toRecipientField.setText("lena@example.com");
			subjectField(panel).setText("Budget draft");
			panel.bodyEditor.replaceSelection("Numbers follow.");
		});
		onEdt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SaveAction")));
		waitUntil(() -> subjects(3).contains("Budget draft"));
		onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());

		MessageData draft = MessageData.loadMessage(mail, code("Budget draft"), pool.getUserIDCode());
		// The draft is loaded back from the server and opened with mode 0, which must give a
		// compose-mode panel, since openCompose waits for isComposeMode.
		MessageDetailPanel reopened = openCompose(() -> mail.openMessage(draft, 0, false));
		assertEquals("Budget draft", call(() -> subjectField(reopened).getText()));
		assertTrue(call(() -> reopened.toRecipientField.getTextPane().getText()).contains("lena@example.com"));
		// The body is polled rather than read once, because the reopened draft's text may arrive
		// after the window is showing.
		waitUntil(() -> call(() -> bodyText(reopened)).contains("Numbers follow."));
		onEdt(() -> reopened.actionPerformed(new ActionEvent(reopened, 0, "SendAction")));
		waitUntil(() -> subjects(1).contains("Budget draft"));
		assertFalse(subjects(3).contains("Budget draft"));
	}

	/**
	 * Replies to a stored inbox message and checks the prefilled subject, recipient and quoted
	 * body, then waits for bit 8 of the original's stored BitFlags once the reply is sent.
	 */
	@Test
	void aReplyOpensFilledFromTheOriginalAndOnceSentMarksItReplied() throws Exception{
		MessageData original = store("Lunch on Friday", "dave@example.com", "Shall we meet at noon?");
		MessageDetailPanel panel = openCompose(() -> mail.reply(original, false, null, true));
		String subject = call(() -> subjectField(panel).getText());
		// The prefix is read from the same locale resource the client uses, so the check holds
		// whatever the "Re:" entry translates to; the subject is passed as the failure message.
		assertTrue(subject.startsWith(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Re:")) && subject.endsWith("Lunch on Friday"), subject);
		assertTrue(call(() -> panel.toRecipientField.getTextPane().getText()).contains("dave@example.com"));
		// the original is quoted below the reply
		waitUntil(() -> call(() -> bodyText(panel)).contains("Shall we meet at noon?"));
		onEdt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SendAction")));
		waitUntil(() -> subjects(1).contains(subject));
		assertTrue(recipients(subject).contains("dave@example.com"));
		waitUntil(() -> (bitFlags(original.getDBCode()) & 8) != 0);
	}

	/**
	 * Only the in-memory copy of the original gets the extra recipients; reply-all must keep dave
	 * (the sender) and jack but drop alice@localhost, the address of the account added in setup.
	 */
	@Test
	void replyAllLeavesOutTheUsersOwnAddress() throws Exception{
		MessageData original = store("Team lunch", "dave@example.com", "Who comes?");
		original.setRecipients(new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, "alice@localhost"), new MessageRecipientData(6, 0, 0, "jack@example.com")});
		MessageDetailPanel panel = openCompose(() -> mail.reply(original, true, null, true));
		// To and Cc are joined with ';' so that a single string check covers both fields.
		String recipients = call(() -> panel.toRecipientField.getTextPane().getText() + ";" + panel.ccRecipientField.getTextPane().getText());
		assertTrue(recipients.contains("dave@example.com") && recipients.contains("jack@example.com"), recipients);
		assertFalse(recipients.contains("alice@localhost"), recipients);
		onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());
	}

	/**
	 * Opens a stored message in a read window, checks View Source and Print, and disposes each
	 * dialog it opened.
	 */
	@Test
	void printPreparesTheHeaderLinesAndViewSourceShowsTheStoredHeadersAndText() throws Exception{
		MessageData original = store("Minutes", "erin@example.com", "The minutes of the meeting.");
		// View Source of the message as read from the server: its header lines, then its text
		MessageDetailPanel panel = openRead(MessageData.loadMessage(mail, original.getDBCode(), pool.getUserIDCode()));
		onEdt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "ViewDetailsAction")));
		TextViewDialog source = (TextViewDialog) waitForWindow(w -> w instanceof TextViewDialog);
		// (?s) lets the pattern span lines, and \s+ absorbs the "\r\n" that store puts after the
		// From header, so the text must be that header, whitespace, then the body.
		assertTrue(call(() -> text(source)).matches("(?s)From: erin@example.com\\s+The minutes of the meeting."), call(() -> text(source)));
		onEdt(source::dispose);

		// Print: the shell's print dialog holds the message's print page
		SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, 0, "PrintAction")));
		MessagePrintPanel page = (MessagePrintPanel) waitFor(() -> find(Window.getWindows(), MessagePrintPanel.class));
		PageFormat format = new PageFormat();
		Printable printable = (Printable) page.prepareDocument(PrinterJob.getPrinterJob(), format);
		assertNotNull(printable);
		// Page 0 is rendered onto an image the size of a default PageFormat; PAGE_EXISTS shows
		// that the prepared document has a first page.
		BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, printable.print(image.createGraphics(), format, 0));
		// header is a private field of ResizeablePrintContext, read by reflection from the
		// printable to check the prepared header lines for subject and sender.
		Field header = com.uvc.gui.ResizeablePrintContext.class.getDeclaredField("header");
		header.setAccessible(true);
		String lines = ((JTextComponent) header.get(printable)).getText();
		assertTrue(lines.contains("Minutes") && lines.contains("erin@example.com"), lines);
		Window dialog = SwingUtilities.getWindowAncestor(page);
		onEdt(dialog::dispose);
		onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());
	}

	/**
	 * Sending with only a subject set must raise the localized prompt, store nothing in folder
	 * type 1 or 2, and leave the compose window open.
	 */
	@Test
	void sendingWithNoRecipientIsRefusedWithAPrompt() throws Exception{
		MessageDetailPanel panel = openCompose(() -> mail.actionPerformed(new ActionEvent(mail, 0, "NewAction")));
		onEdt(() -> subjectField(panel).setText("Nobody"));
		// The prompt is modal, so Send is queued with invokeLater; invokeAndWait would not return
		// until someone closed the prompt.
		SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SendAction")));
		// The dialog must be showing and contain a JOptionPane, so that other open JDialogs are
		// not picked up by mistake.
		JDialog prompt = (JDialog) waitForWindow(w -> w instanceof JDialog && w.isShowing() && find(new Window[]{w}, JOptionPane.class) != null);
		JOptionPane pane = (JOptionPane) find(new Window[]{prompt}, JOptionPane.class);
		assertEquals(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Please_select_a_recipient_first..."), pane.getMessage());
		onEdt(prompt::dispose);
		assertFalse(subjects(1).contains("Nobody"));
		assertFalse(subjects(2).contains("Nobody"));
		assertTrue(call(() -> panel.isShowing()));
		onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());
	}

	/**
	 * Forwards a stored message twice: once quoted, after which bit 32 of the original's BitFlags
	 * is awaited, and once as an attachment, which must yield a single .eml file.
	 */
	@Test
	void aForwardQuotesTheOriginalAndMarksItForwardedAndForwardAsAttachmentAttachesIt() throws Exception{
		MessageData original = store("Directions", "hank@example.com", "Take the second left.");
		MessageDetailPanel forward = openCompose(() -> mail.forward(original, null, true));
		String subject = call(() -> subjectField(forward).getText());
		assertTrue(subject.startsWith(com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Fw:")) && subject.endsWith("Directions"), subject);
		// A forward starts with an empty To field; the recipient is typed in only after the quoted
		// body has arrived.
		assertEquals("", call(() -> forward.toRecipientField.getTextPane().getText()).trim());
		waitUntil(() -> call(() -> bodyText(forward)).contains("Take the second left."));
		onEdt(() -> forward.toRecipientField.setText("ivan@example.com"));
		onEdt(() -> forward.actionPerformed(new ActionEvent(forward, 0, "SendAction")));
		waitUntil(() -> subjects(1).contains(subject));
		waitUntil(() -> (bitFlags(original.getDBCode()) & 32) != 0);

		MessageDetailPanel attached = openCompose(() -> mail.forwardAsAttachment(new MessageData[]{original}));
		assertEquals(1, call(() -> attached.attachmentPanel.getAttachmentCount()));
		assertTrue(call(() -> attached.attachmentPanel.getAttachments()[0].getFileName()).endsWith(".eml"));
		onEdt(() -> SwingUtilities.getWindowAncestor(attached).dispose());
	}

	/**
	 * Two messages with the same subject must become two attachment files, each holding its own
	 * body, in the order of the array passed in.
	 */
	@Test
	void twoMessagesOfOneSubjectForwardedAsAttachmentsKeepTheirOwnBodies() throws Exception{
		MessageData first = store("Weekly", "hank@example.com", "first week");
		MessageData second = store("Weekly", "hank@example.com", "second week");
		MessageDetailPanel attached = openCompose(() -> mail.forwardAsAttachment(new MessageData[]{first, second}));
		assertEquals(2, call(() -> attached.attachmentPanel.getAttachmentCount()));
		assertTrue(new String(Files.readAllBytes(Paths.get(call(() -> attached.attachmentPanel.getAttachments()[0].getLocalPath())))).contains("first week"));
		assertTrue(new String(Files.readAllBytes(Paths.get(call(() -> attached.attachmentPanel.getAttachments()[1].getLocalPath())))).contains("second week"));
		onEdt(() -> SwingUtilities.getWindowAncestor(attached).dispose());
	}

	@Test
	void aMessageWithABccRecipientForwardedAsAttachmentKeepsItInTheBccHeader() throws Exception{
		// Built directly with a To array and a Bcc array (the third recipient array), then
		// submitted, so the exported .eml must write both headers ending in CRLF.
		MessageData sent = new MessageData("Board minutes", 0x400, 0, "alice@localhost", null, 7, null, "text/plain", "Minutes", new Date(), null, "",
				new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, "hank@example.com")}, null, new MessageRecipientData[]{new MessageRecipientData(7, 0, 0, "dana@example.com")}, null);
		sent.setFolder(new GroupFolderData(0, pool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT));
		assertTrue(sent.submitToServer(pool, false, true, 0));
		MessageDetailPanel attached = openCompose(() -> mail.forwardAsAttachment(new MessageData[]{sent}));
		String eml = new String(Files.readAllBytes(Paths.get(call(() -> attached.attachmentPanel.getAttachments()[0].getLocalPath()))));
		assertTrue(eml.contains("To: hank@example.com\r\n"), eml);
		assertTrue(eml.contains("Bcc: dana@example.com\r\n"), eml);
		onEdt(() -> SwingUtilities.getWindowAncestor(attached).dispose());
	}

	@Test
	void aForwardOfAMessageWithAFileCarriesTheFileToTheOutbox() throws Exception{
		java.io.File file = Files.createTempFile("agenda", ".txt").toFile();
		Files.write(file.toPath(), "9:00 start".getBytes());
		MessageData original = storeWithFile("Agenda", "kim@example.com", "The agenda is attached.", file);
		MessageDetailPanel forward = openCompose(() -> mail.forward(original, null, true));
		// The original's file is added to the forward after the window opens, so the test waits
		// for exactly one attachment before it sends.
		waitUntil(() -> call(() -> forward.attachmentPanel.getAttachmentCount()) == 1);
		String subject = call(() -> subjectField(forward).getText());
		onEdt(() -> forward.toRecipientField.setText("lou@example.com"));
		onEdt(() -> forward.actionPerformed(new ActionEvent(forward, 0, "SendAction")));
		waitUntil(() -> subjects(1).contains(subject));
		MessageData queued = queued(subject);
		assertEquals(1, queued.getFileAttachments().length);
		assertEquals(file.getAbsolutePath(), queued.getFileAttachments()[0].getLocalLink());
		// The queued attachment must point at the original file on disk, with no stamp mismatch
		// against it.
		assertFalse(queued.getFileAttachments()[0].isStampMismatch());

		// forwarded as an attachment, the message goes with its file inside
		MessageDetailPanel attached = openCompose(() -> mail.forwardAsAttachment(new MessageData[]{original}));
		java.io.InputStream eml = new java.io.FileInputStream(call(() -> attached.attachmentPanel.getAttachments()[0].getLocalPath()));
		// The .eml is parsed back with alice's own parser; its first file attachment must have the
		// original file's name and contents.
		client.attachment.Attachment[] inside = ((MessageData) alice.getParser().parse(eml, 0, "forward", null)).getFileAttachments();
		eml.close();
		assertEquals(file.getName(), inside[0].getFileName());
		assertEquals("9:00 start", new String(inside[0].getData()));
		onEdt(() -> SwingUtilities.getWindowAncestor(attached).dispose());
	}

	@Test
	void aResentMessageWithAFileCarriesTheFileToTheOutbox() throws Exception{
		java.io.File file = Files.createTempFile("minutes", ".txt").toFile();
		Files.write(file.toPath(), "all agreed".getBytes());
		MessageData original = storeWithFile("Minutes", "alice@localhost", "The minutes are attached.", file);
		MessageDetailPanel resend = openCompose(() -> mail.resend(original));
		waitUntil(() -> call(() -> resend.attachmentPanel.getAttachmentCount()) == 1);
		onEdt(() -> {
			resend.toRecipientField.setText("mona@example.com");
			// Cc is cleared so that only the new To recipient is left for the resent copy.
			resend.ccRecipientField.setText("");
		});
		onEdt(() -> resend.actionPerformed(new ActionEvent(resend, 0, "SendAction")));
		waitUntil(() -> subjects(1).contains("Minutes"));
		// the resent copy, the later of the two
		MessageData queued = queued("Minutes");
		assertEquals(1, queued.getFileAttachments().length);
		assertEquals(file.getAbsolutePath(), queued.getFileAttachments()[0].getLocalLink());
	}

	@Test
	void aTemplateSavedFromTheComposeWindowFillsAReplyWithTemplate() throws Exception{
		MessageDetailPanel draft = openCompose(() -> mail.actionPerformed(new ActionEvent(mail, 0, "NewAction")));
		onEdt(() -> {
			subjectField(draft).setText("Away this week");
			draft.bodyEditor.replaceSelection("I am away until Monday.");
		});
		onEdt(() -> draft.actionPerformed(new ActionEvent(draft, 0, "SaveAsTemplateAction")));
		waitUntil(() -> subjects(4).contains("Away this week"));
		onEdt(() -> SwingUtilities.getWindowAncestor(draft).dispose());

		MessageData original = store("Meeting", "gina@example.com", "Can we meet?");
		Object before = call(() -> lastWindow());
		// The template chooser is modal, so the command is queued with invokeLater and the dialog
		// is found by polling the open windows.
		SwingUtilities.invokeLater(() -> mail.replyWithTemplate(original));
		TemplateSelectionDialog chooser = (TemplateSelectionDialog) waitForWindow(w -> w instanceof TemplateSelectionDialog);
		JList list = (JList) find(new Window[]{chooser}, JList.class);
		onEdt(() -> {
			for(int i = 0; i < list.getModel().getSize(); i++){
				// The list is searched by the text of each entry, so the match does not depend on
				// how many templates earlier runs stored.
				if("Away this week".equals(list.getModel().getElementAt(i).toString())){
					list.setSelectedIndex(i);
				}
			}
		});
		// An assertion failure inside onEdt is an Error rather than an Exception, so it escapes
		// call's catch and comes out of invokeAndWait as an InvocationTargetException.
		onEdt(() -> assertTrue(chooser.doOk()));
		waitUntil(() -> call(() -> lastWindow() != before));
		MessageDetailPanel panel = call(() -> (MessageDetailPanel) lastWindow().getDetailPanel());
		waitUntil(() -> call(() -> panel.isShowing()));
		assertEquals("Away this week", call(() -> subjectField(panel).getText()));
		assertTrue(call(() -> panel.toRecipientField.getTextPane().getText()).contains("gina@example.com"));
		waitUntil(() -> call(() -> bodyText(panel)).contains("I am away until Monday."));
		// Same wait as openCompose does: the contacts for recipients must be loaded before Send is
		// pressed.
		waitUntil(() -> panel.userArray != null);
		onEdt(() -> panel.actionPerformed(new ActionEvent(panel, 0, "SendAction")));
		waitUntil(() -> (bitFlags(original.getDBCode()) & 8) != 0);
	}

	@Test
	void aMessageFromTheMessengerHasItsTextAsBodyAndItsFileAttachedAndAFileOverTheLimitIsRefused() throws Exception{
		java.io.File small = Files.createTempFile("notes", ".txt").toFile();
		Files.write(small.toPath(), "short notes".getBytes());
		List files = new ArrayList();
		files.add(new transfer.files.Attachment(small.getName(), small.getAbsolutePath(), 0));
		List to = new ArrayList();
		// a contact of the messenger (bob, user 1002 of the server)
		to.add(new MessageRecipientData(0, alice.getMessengerModule().getUserInfoDataFromCode(1002, "bob")));
		MessageDetailPanel panel = openCompose(() -> ((app.messenger.AppController) alice.getMessengerModule()).openMessage(to, files, "Are you there?", true));
		assertTrue(call(() -> bodyText(panel)).contains("Are you there?"));
		assertEquals("", call(() -> subjectField(panel).getText()));
		assertTrue(call(() -> panel.toRecipientField.getTextPane().getText()).contains("bob"), call(() -> panel.toRecipientField.getTextPane().getText()));
		assertEquals(small.getName(), call(() -> panel.attachmentPanel.getAttachments()[0].getFileName()));

		// a file over the user's size limit is refused with a notice
		com.uvc.services.UserProperties remote = mail.settings.getUserProperties(com.uvc.services.UserPreferenceDataInterface.StoreType.REMOTESTORE);
		// The limit is set to 1000 and the file below is 5000 zero bytes, above it; the finally
		// block removes the property so that later tests see no limit.
		remote.setInt(null, "FileSizeLimit", 1000);
		try{
			java.io.File big = Files.createTempFile("video", ".bin").toFile();
			Files.write(big.toPath(), new byte[5000]);
			// addFile is queued with invokeLater because the refusal notice is modal.
			SwingUtilities.invokeLater(() -> panel.attachmentPanel.addFile(big));
			Window notice = waitForWindow(w -> w instanceof JDialog && find(new Window[]{w}, JOptionPane.class) != null);
			onEdt(notice::dispose);
			// The count stays at 1, the small file from the messenger, so the big file was not
			// added.
			assertEquals(1, call(() -> panel.attachmentPanel.getAttachmentCount()));
		}finally{
			remote.removeProperty(null, "FileSizeLimit");
		}
		onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());
	}

	@Test
	void aSavedSignatureIsInTheSignatureMenuAndChoosingItInsertsItsText() throws Exception{
		// The signature is saved straight to the server; the refresh below is what makes the
		// module reload its list, which must then hold exactly one entry.
		app.data.MessageRuleQuery.saveSignature(new MessageSignature(0, 0, pool.getUserIDCode(), "Formal", "Kind regards, Alice", 0, 0), alice);
		// as the Signatures page does once it has saved
		onEdt(() -> mail.refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.UPDATEPREF2, null));
		waitUntil(() -> mail.getSignatures().length == 1);
		MessageDetailPanel panel = openCompose(() -> mail.actionPerformed(new ActionEvent(mail, 0, "NewAction")));
		// Format > Signature of the window's menu bar
		String title = com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Signature");
		// Walks each menu of the compose window's menu bar for a submenu whose text equals the
		// localized "Signature", and returns that submenu's first item, or null if there is none.
		javax.swing.JMenuItem formal = call(() -> {
			javax.swing.JMenuBar bar = ((javax.swing.JDialog) SwingUtilities.getWindowAncestor(panel)).getJMenuBar();
			for(int i = 0; i < bar.getMenuCount(); i++){
				// getMenu returns null for a menu-bar entry that is not a JMenu, so the null check
				// comes before getItemCount.
				for(int j = 0; bar.getMenu(i) != null && j < bar.getMenu(i).getItemCount(); j++){
					javax.swing.JMenuItem menu = bar.getMenu(i).getItem(j);
					if(menu instanceof javax.swing.JMenu && title.equals(menu.getText())){
						return ((javax.swing.JMenu) menu).getItem(0);
					}
				}
			}
			return null;
		});
		assertEquals("Formal", formal.getText());
		onEdt(formal::doClick);
		// Checked right after the click with no wait, so inserting the text has to finish within
		// doClick on the event thread.
		assertTrue(call(() -> bodyText(panel)).contains("Kind regards, Alice"));
		onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());
	}

	// ---- helpers

	static String bodyText(MessageDetailPanel panel) throws Exception{
		// Reads the whole document from offset 0 to its length, so any quoted or inserted text is
		// included; callers run this on the event thread.
		return panel.bodyEditor.getDocument().getText(0, panel.bodyEditor.getDocument().getLength());
	}

	/** The message window opened last, or null. */
	static NewMessageDialog lastWindow(){
		// mail.windows is treated as opened in order, so its last entry is the newest window;
		// callers compare it by identity with the window that was last before.
		return mail.windows.isEmpty() ? null : (NewMessageDialog) mail.windows.get(mail.windows.size() - 1);
	}

	/** Runs the command and returns the panel of the compose window it opened. */
	static MessageDetailPanel openCompose(EdtAction command) throws Exception{
		// Recorded before the command runs; the wait below ends only when a different window is
		// last, so a command that opens nothing times out after 15 seconds.
		Object before = call(() -> lastWindow());
		onEdt(command);
		waitUntil(() -> call(() -> lastWindow() != before));
		MessageDetailPanel panel = call(() -> (MessageDetailPanel) lastWindow().getDetailPanel());
		// Showing alone is not enough; the panel must be in compose mode before fields are set.
		waitUntil(() -> call(() -> panel.isShowing() && panel.isComposeMode()));
		// the contacts for the recipients are read in the background
		waitUntil(() -> panel.userArray != null);
		return panel;
	}

	/** Opens message in its own read window and returns its panel. */
	static MessageDetailPanel openRead(MessageData message) throws Exception{
		Object before = call(() -> lastWindow());
		// Mode 1 here, unlike the 0 used to reopen a draft; the wait for a non-null currentMessage
		// makes sure the message is loaded before its actions are used.
		onEdt(() -> mail.openMessage(message, 1, false));
		waitUntil(() -> call(() -> lastWindow() != before));
		MessageDetailPanel panel = call(() -> (MessageDetailPanel) lastWindow().getDetailPanel());
		waitUntil(() -> call(() -> panel.isShowing() && panel.currentMessage != null));
		return panel;
	}

	static JTextField subjectField(MessageDetailPanel panel) throws Exception{
		// subjectField is private in MessageDetailPanel, so it is read by reflection each time;
		// callers use it on the event thread.
		Field field = MessageDetailPanel.class.getDeclaredField("subjectField");
		field.setAccessible(true);
		return (JTextField) field.get(panel);
	}

	/** A message with file stored on the server, the file stored with it as a receive stores one. */
	static MessageData storeWithFile(String subject, String from, String body, java.io.File file) throws Exception{
		MessageData message = store(subject, from, body);
		// 0x1000 is ORed into the flags of the message just stored, and the message is submitted
		// again so the server keeps the new flags before the file is stored against its code.
		message.setMessageFlags(message.getMessageFlags() | 0x1000);
		assertTrue(message.submitToServer(pool, false, false, 0));
		String hash = client.attachment.AttachmentStore.computeHash(file);
		// The file's hash is computed once and passed twice, and the file's absolute path is
		// passed as well; a stored record pointing at the original path is what the forward and
		// resend tests then check.
		client.attachment.AttachmentStore.store(new client.attachment.Attachment(0, 100, message.getDBCode(), null, file.getName(), file.length(), hash, 16,
				"text/plain", null, file.getAbsolutePath(), pool.getUserIDCode(), hash, 0, 16), alice, 0, true, true);
		return message;
	}

	/** Stores a mail from an outside sender to alice into her inbox, as a received mail is stored. */
	static MessageData store(String subject, String from, String body){
		// Alice is the single recipient; the header is just "From: " plus the sender and CRLF,
		// which the View Source test matches exactly.
		MessageRecipientData me = new MessageRecipientData(1, alice.getMessengerModule().getUserInfoDataFromCode(pool.getUserIDCode(), "alice"));
		MessageData message = new MessageData(subject, 0x400, 0, from, null, body.length(), null, "text/plain", body, new Date(), null, "From: " + from + "\r\n",
				new MessageRecipientData[]{me}, null, null, null);
		// Folder type 0 is the value the first test uses to find the Inbox node; submitToServer
		// must succeed, and the stored code is then read with getDBCode.
		message.setFolder(new GroupFolderData(0, pool.getUserIDCode(), 0, "", 0, GroupFolderData.RecordType.DEFAULT));
		assertTrue(message.submitToServer(pool, false, true, 0));
		return message;
	}

	/** The subjects of the messages in alice's built-in folder of folderType. */
	static List subjects(int folderType){
		List subjects = new ArrayList();
		// Column 5 of the query's rows holds the subject; a null result set yields an empty list
		// rather than an error.
		ResultSetInterface rs = new MessageQuery(0, folderType, 0, pool.getUserIDCode(), false, null, alice).execute();
		while(rs != null && rs.moveNext()){
			subjects.add(rs.getString(5));
		}
		if(rs != null){
			rs.close();
		}
		return subjects;
	}

	static String body(String subject) throws Exception{
		PreparedStatement stmt = pool.getRemoteConnection().prepareStatement("SELECT MessageBody FROM User_Messages WHERE Subject = ?");
		stmt.setString(1, subject);
		ResultSet rs = stmt.executeQuery();
		// Only the first matching row is read, and "" is returned when no message has this
		// subject.
		return rs.next() ? rs.getString(1) : "";
	}

	static String recipients(String subject) throws Exception{
		PreparedStatement stmt = pool.getRemoteConnection().prepareStatement(
				"SELECT r.Name FROM User_Recipients r JOIN User_Messages m ON r.UserMessageCode = m.Code WHERE m.Subject = ?");
		stmt.setString(1, subject);
		ResultSet rs = stmt.executeQuery();
		StringBuilder names = new StringBuilder();
		while(rs.next()){
			names.append(rs.getString(1)).append(';');
		}
		return names.toString();
	}

	/** The newest message of subject as the outbox reads it before it goes out over SMTP, once its files, stored after it, are there. */
	static MessageData queued(String subject) throws Exception{
		// The load runs on the event thread through waitFor and is repeated until the message has
		// at least one file attachment; null tells waitFor to keep polling.
		return (MessageData) waitFor(() -> {
			MessageData queued = MessageData.loadMessage(mail, code(subject), pool.getUserIDCode());
			mail.refreshAttachments(queued, null);
			return queued.getFileAttachments().length > 0 ? queued : null;
		});
	}

	/** The code of the newest message with subject, 0 for none. */
	static int code(String subject) throws Exception{
		// MAX over no rows still returns one row holding NULL, and getInt returns 0 for SQL NULL,
		// which is how the 0 for none comes about.
		PreparedStatement stmt = pool.getRemoteConnection().prepareStatement("SELECT MAX(Code) FROM User_Messages WHERE Subject = ?");
		stmt.setString(1, subject);
		ResultSet rs = stmt.executeQuery();
		return rs.next() ? rs.getInt(1) : 0;
	}

	static int bitFlags(int code) throws Exception{
		PreparedStatement stmt = pool.getRemoteConnection().prepareStatement("SELECT BitFlags FROM User_Messages WHERE Code = ?");
		stmt.setInt(1, code);
		ResultSet rs = stmt.executeQuery();
		// 0 when no message has this code, so a flag check simply keeps waiting.
		return rs.next() ? rs.getInt(1) : 0;
	}

	/** The text of the first text component in window. */
	static String text(Window window){
		// find skips windows that are not showing, so a hidden window also gives "".
		JTextComponent text = (JTextComponent) find(new Window[]{window}, JTextComponent.class);
		return text == null ? "" : text.getText();
	}

	static Component find(Window[] windows, Class type){
		for(int i = 0; i < windows.length; i++){
			// Windows are searched in array order and only if showing; the first match wins.
			if(windows[i].isShowing()){
				Component found = find(windows[i], type);
				if(found != null){
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth first: the container itself, then each child before that child's own children; for a
	 * JDialog only the content pane is searched, so its menu bar is never reached.
	 */
	static Component find(Container container, Class type){
		if(type.isInstance(container)){
			return container;
		}
		Component[] children = container instanceof JDialog ? new Component[]{((JDialog) container).getContentPane()} : container.getComponents();
		for(int i = 0; i < children.length; i++){
			if(type.isInstance(children[i])){
				return children[i];
			}
			if(children[i] instanceof Container){
				Component found = find((Container) children[i], type);
				if(found != null){
					return found;
				}
			}
		}
		return null;
	}

	interface WindowTest {
		boolean holds(Window window);
	}

	static Window waitForWindow(WindowTest test) throws Exception{
		// Window.getWindows is read on the event thread at every poll, so windows opened after the
		// wait began are also seen.
		return (Window) waitFor(() -> {
			Window[] windows = Window.getWindows();
			for(int i = 0; i < windows.length; i++){
				if(windows[i].isShowing() && test.holds(windows[i])){
					return windows[i];
				}
			}
			return null;
		});
	}

	/**
	 * The callable runs on the event thread at each poll, and its result is kept until it is
	 * non-null; a callable that only ever returns null ends in the 15-second timeout.
	 */
	static Object waitFor(Callable callable) throws Exception{
		AtomicReference found = new AtomicReference();
		waitUntil(() -> {
			found.set(call(callable));
			return found.get() != null;
		});
		return found.get();
	}

	interface EdtAction {
		void run() throws Exception;
	}

	/**
	 * Runs the action on the event thread and waits for it; a checked exception is rethrown here
	 * on the test thread.
	 */
	static void onEdt(EdtAction action) throws Exception{
		call(() -> {
			action.run();
			return null;
		});
	}

	static <T> T call(Callable<T> callable) throws Exception{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// invokeAndWait blocks until the callable has run; an Exception is caught and kept, so
		// only the test thread throws it.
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

	static void waitUntil(Condition condition) throws Exception{
		// The condition runs on the calling thread, not the event thread, so conditions that read
		// Swing state wrap that read in call.
		long end = System.currentTimeMillis() + 15000;
		while(!condition.holds()){
			// Checked only after a failed poll, so a condition that holds at the last poll still
			// passes; with a 100 ms sleep, about 150 polls fit in the 15 seconds.
			assertFalse(System.currentTimeMillis() > end, "timed out");
			Thread.sleep(100);
		}
	}
}
