package app.sendrecv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.MessageQuery;
import app.filters.ui.AccountManager;
import app.messenger.ui.MessageController;
import app.messenger.ui.MessageData;

import client.attachment.Attachment;
import client.core.GlobalPool;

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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Send and receive (M6) against the server stand-in and its GreenMail on free loopback ports:
 * Receive All brings a POP3 account's new mail into the inbox, the outbox goes out over SMTP, and
 * an account with a wrong password shows its failure in the Send/Receive window.
 */
class SendReceiveTest {

	static GroupwareServer server;
	static GreenMail mail;
	static ClientSession session;
	static MessageController controller;
	static EmailAccount good;
	static EmailAccount wrong;

	@BeforeAll
	static void start() throws Exception{
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		mail = server.startMail();
		session = new ClientSession("alice");
		session.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
		int port = mail.getPop3().getPort();
		addAccount("Alice POP3", "secret", port, mail.getSmtp().getPort());
		addAccount("Alice wrong", "wrong", port, 0);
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
		for(int i = 0; i < 100 && controller.getEmailAccounts().length < 2; i++){
			Thread.sleep(100);
		}
		assertEquals(2, controller.getEmailAccounts().length);
		good = controller.getEmailAccounts()[0].accountName.equals("Alice POP3") ? controller.getEmailAccounts()[0] : controller.getEmailAccounts()[1];
		wrong = good == controller.getEmailAccounts()[0] ? controller.getEmailAccounts()[1] : controller.getEmailAccounts()[0];
	}

	/** Stores a POP3 account of alice@localhost through the procedure the account page uses. */
	static void addAccount(String name, String password, int pop3Port, int smtpPort){
		EmailAccount account = new EmailAccount();
		account.userCode = session.getGlobalPool().getUserIDCode();
		account.accountName = name;
		account.accountType = EmailAccount.TYPE_POP3;
		account.address = "alice@localhost";
		account.serverName = "127.0.0.1";
		account.port = pop3Port;
		account.loginName = "alice";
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
		ArrayList subjects = new ArrayList();
		ResultSetInterface rs = new MessageQuery(0, folderType, 0, session.getGlobalPool().getUserIDCode(), false, null, session).execute();
		while(rs != null && rs.moveNext()){
			subjects.add(rs.getString(5));
		}
		if(rs != null){
			rs.close();
		}
		return subjects;
	}

	@Test
	void sendReceiveFetchesNewMailIntoTheInboxAndSendsTheOutboxOverSmtp() throws Exception{
		GreenMailUtil.sendTextEmail("alice@localhost", "friend@localhost", "Hello Alice", "Body in", mail.getSmtp().getServerSetup());
		SwingUtilities.invokeAndWait(() -> controller.actionPerformed(new ActionEvent(controller, 0, "ReceiveAllAction")));
		assertTrue(waitUntil(() -> subjects(0).contains("Hello Alice")), "the mail is stored in the inbox");
		assertTrue(waitUntil(() -> mail.getReceivedMessagesForDomain("alice@localhost").length == 0), "POP3 mail not left on the server is removed");

		MessageData message = new MessageData("Hello friend", 0, 1, "alice@localhost", "", 0, null, "text/plain", "Body out", new Date(), null, "",
				new MessageRecipientData[]{new MessageRecipientData(1, 0, 0, "friend@localhost")}, null, null, new Attachment[0]);
		message.setFolder(new GroupFolderData(0, session.getGlobalPool().getUserIDCode(), 1, "", 0, GroupFolderData.RecordType.DEFAULT));
		message.accountId = good.id;
		assertTrue(message.submitToServer(session.getGlobalPool(), false, false, 0));
		ArrayList outbox = new ArrayList();
		outbox.add(message);
		new OutboxSender(session, controller, controller.getEmailSyncManager(), new ArrayList(), outbox, false).run();
		boolean found = false;
		MimeMessage[] received = mail.getReceivedMessagesForDomain("friend@localhost");
		for(int i = 0; i < received.length; i++){
			found |= "Hello friend".equals(received[i].getSubject()) && GreenMailUtil.getBody(received[i]).contains("Body out");
		}
		assertTrue(found, "the outbox message arrived at the SMTP server");
	}

	@Test
	void aWrongPasswordIsShownAsAFailureInTheSendReceiveWindow() throws Exception{
		SwingUtilities.invokeAndWait(() -> controller.actionPerformed(new ActionEvent(controller, 0, "ReceiveAllAction")));
		assertTrue(waitUntil(() -> failureShown(wrong)), "the wrong password is shown as a failure in the Send/Receive window");
		assertTrue(session.getMainWindow().isShowing());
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
