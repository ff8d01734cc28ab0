/*
 * Starts a server with two users, shows alice's full client, and signs bob in as a bare GlobalPool
 * whose incoming packets collect in toBob. Tests write message, appointment and chatline rows
 * directly through alice's remote database connection with insert, then build the UI under test on
 * the event thread. They check both the packets that reach bob, via answer, and the rows left in
 * the database, via count. The static state is shared by every test: rows inserted by one stay for
 * the others, and a packet left in toBob can be seen by a later poll.
 */
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.core.GlobalPool;

import com.uvc.ClientSession;

import groupware.server.GroupwareServer;

import model.UserPreferences;

import protocol.MessageBuffer;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A contact or appointment request read in a message, and the history with a contact:
 * alice runs the program, bob only a signed-in connection that receives her answers.
 */
class RequestsAndHistoryTest {

	static GroupwareServer server;
	static ClientSession alice;
	static GlobalPool bob;
	static Connection database;
	/**
	 * Filled by the listener on bob's connection and drained by the test thread through answer and
	 * poll. Its blocking timeouts are what let the tests wait for a packet.
	 */
	static final BlockingQueue toBob = new LinkedBlockingQueue();

	@BeforeAll
	static void start() throws Exception{
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// Two users, in name:password form, matching the two sign-ins below.
		server = new GroupwareServer(0, new String[]{"alice:secret", "bob:hidden"});
		String address = "127.0.0.1:" + server.getPort();
		alice = new ClientSession("alice");
		alice.signIn(address, "alice", "secret");
		Method show = ClientSession.class.getDeclaredMethod("showMainWindow");
		show.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try{
				show.invoke(alice);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		});
		// bob has no window: only his GlobalPool is signed in, with null as the last argument.
		bob = new GlobalPool();
		bob.signIn(address, "bob", "hidden", null);
		bob.getConnection().addListener(toBob::add);
		// alice's database login may change the stand-in's tables: the test puts in what bob's
		// client and calendar would have stored
		database = ((GlobalPool) alice.getGlobalPool()).getRemoteConnection();
	}

	@AfterAll
	static void stop() throws Exception{
		// Shutdown order: alice's window is disposed on the event thread, both users sign out, and
		// the server stops last.
		SwingUtilities.invokeAndWait(alice.getMainWindow()::dispose);
		((GlobalPool) alice.getGlobalPool()).signOut();
		bob.signOut();
		server.stop();
	}

	/**
	 * Binds values in order to the 1-based ? placeholders, runs the update and returns the first
	 * generated key. The table must generate a key; otherwise keys.next() is false and getInt
	 * throws.
	 */
	static int insert(String sql, Object... values) throws Exception{
		PreparedStatement stmt = database.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for(int i = 0; i < values.length; i++){
			stmt.setObject(i + 1, values[i]);
		}
		stmt.executeUpdate();
		ResultSet keys = stmt.getGeneratedKeys();
		keys.next();
		return keys.getInt(1);
	}

	/**
	 * Returns the int in the first column of the first row, used both for COUNT(*) and to read
	 * StatusFlags. If the query finds no row, next() is false and getInt throws an SQLException.
	 */
	static int count(String sql, Object... values) throws Exception{
		PreparedStatement stmt = database.prepareStatement(sql);
		for(int i = 0; i < values.length; i++){
			stmt.setObject(i + 1, values[i]);
		}
		ResultSet rs = stmt.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * Unlike a plain poll, this asserts on its own; it allows 100 tries at 100 ms, about 10
	 * seconds.
	 */
	static void waitUntil(BooleanSupplier condition) throws Exception{
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A message of bob in alice's inbox. */
	static int message(int command, String subject, String senderNames, String body) throws Exception{
		// One timestamp serves as both SentDate and LastModifiedDate.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The six bound values fill, in order, Command, SentDate, Subject, SenderNames,
		// MessageBody and LastModifiedDate; the three user codes are fixed in the SQL. Returns the
		// new message's key.
		return insert("INSERT INTO User_Messages (UserCode, FromUserCode, ToUserCode, Command, SentDate, Subject, SenderNames, MessageBody, LastModifiedDate) "
				+ "VALUES (1001, 1002, 1001, ?, ?, ?, ?, ?, ?)", command, now, subject, senderNames, body, now);
	}

	/** bob invites alice to his appointment "Planning"; the request message is read in a pane. */
	static MessageDetailPane appointmentRequest(JTextPane[] textPane) throws Exception{
		// The appointment lasts exactly one hour: 3600000 ms are added to the start for EndDate.
		Timestamp start = Timestamp.valueOf("2027-01-11 10:00:00");
		int appointment = insert("INSERT INTO User_Appointments (Subject, Location, StartDate, EndDate, UserCode, Organizer) VALUES ('Planning', 'Room 2', ?, ?, 1002, 'bob')",
				start, new Timestamp(start.getTime() + 3600000));
		// The message is inserted with an empty body because its body must quote the invitation
		// key, which exists only after the invitation row below refers to this message.
		int request = message(101, "Appointment", "bob", "");
		int invitation = insert("INSERT INTO User_AppointmentInvitations (UserCode, UserMessageCode, AppointmentCode) VALUES (1001, ?, ?)", request, appointment);
		// The body is rewritten as V2.0, the appointment key, an empty line, InvitationCodes: with
		// the invitation key, and the note. For example, appointment 5 and invitation 7 give
		// "V2.0\n5\n\nInvitationCodes:7\nLet us plan".
		database.createStatement().executeUpdate("UPDATE User_Messages SET MessageBody = 'V2.0\n" + appointment + "\n\nInvitationCodes:" + invitation
				+ "\nLet us plan' WHERE Code = " + request);
		// The message is read back from the database, so the pane sees exactly what was stored.
		MessageData message = MessageData.loadMessage(null, request, 1001);
		MessageDetailPane[] pane = new MessageDetailPane[1];
		SwingUtilities.invokeAndWait(() -> {
			textPane[0] = new JTextPane();
			// The pane is built on the event thread, but its text fills in later; the
			// <AcceptButton> marker in the document shows the request has been rendered.
			pane[0] = new MessageDetailPane(textPane[0], alice.getGlobalPool(), message, alice, alice.getMailModule());
		});
		waitUntil(() -> text(textPane[0]).contains("<AcceptButton>"));
		return pane[0];
	}

	/**
	 * Returns the whole document text, or an empty string if reading fails, so a polling condition
	 * simply stays false.
	 */
	static String text(JTextPane textPane){
		try{
			return textPane.getDocument().getText(0, textPane.getDocument().getLength());
		}catch(Exception e){
			return "";
		}
	}

	/** The next message from alice that reaches bob, or null. */
	static MessageBuffer answer() throws Exception{
		// Waits up to 10 seconds for each packet and skips any whose source code is not 1001 or
		// whose text does not start with Request_. It returns null only after 10 seconds pass with
		// no packet at all.
		for(MessageBuffer packet; (packet = (MessageBuffer) toBob.poll(10, TimeUnit.SECONDS)) != null; ){
			if(packet.srcUserIdCode == 1001 && packet.text != null && packet.text.startsWith("Request_")){
				return packet;
			}
		}
		return null;
	}

	@Test
	void anApprovedAppointmentLandsInTheCalendarAndADeclineSendsItsComment() throws Exception{
		JTextPane[] textPane = new JTextPane[1];
		MessageDetailPane pane = appointmentRequest(textPane);
		assertTrue(text(textPane[0]).contains("Planning"));
		// the fields after the time zone, down to the invite notes
		assertTrue(text(textPane[0]).contains("InviteNotes: Let us plan"));
		// AcceptAction is dispatched on the event thread, as a button press in the pane would be.
		SwingUtilities.invokeAndWait(() -> pane.actionPerformed(new ActionEvent(textPane[0], 0, "AcceptAction")));
		MessageBuffer approved = answer();
		assertEquals("Request_Approved", approved.subject);
		assertTrue(approved.text.contains("Planning"));
		// Accepting writes one appointment row under user code 1001. The same count at the end,
		// after a decline, shows the decline adds none.
		assertEquals(1, count("SELECT COUNT(*) FROM User_Appointments WHERE UserCode = 1001 AND Subject = 'Planning'"));
		// The stored StatusFlags are 16 after accepting and 32 after declining, so the check also
		// tells the two outcomes apart.
		assertEquals(16, count("SELECT StatusFlags FROM User_Messages WHERE Code = ?", pane.message.getDBCode()));

		MessageDetailPane declined = appointmentRequest(textPane);
		JTextArea comment = new JTextArea("Not this week");
		// buttonClicked(0, 0) sends the decline with the comment; the last test passes (0, 1) and
		// expects nothing to happen.
		SwingUtilities.invokeAndWait(() -> new CommentDeclineListener(declined, comment).buttonClicked(0, 0));
		MessageBuffer denied = answer();
		assertEquals("Request_Denied", denied.subject);
		assertTrue(denied.text.endsWith("Not this week"));
		assertEquals(32, count("SELECT StatusFlags FROM User_Messages WHERE Code = ?", declined.message.getDBCode()));
		assertEquals(1, count("SELECT COUNT(*) FROM User_Appointments WHERE UserCode = 1001 AND Subject = 'Planning'"));
	}

	@Test
	void theAnswerToARequestIsShownWithItsComment() throws Exception{
		// bob answers a request of alice as RequestResponseTask sends it
		app.im.ChatGroup.sendPacket(new MessageBuffer("Request_Denied", "bob", 1002, 1001, 0), "Request_Denied\nPlanning\nNot this week", false, bob.getConnection());
		waitUntil(() -> answerShown("Request_Denied") != null);
		javax.swing.JDialog answer = answerShown("Request_Denied");
		// The dialog's title is the answer type; the first component of its content pane is a
		// JOptionPane whose message is the packet text unchanged.
		assertEquals("Request_Denied\nPlanning\nNot this week", ((javax.swing.JOptionPane) answer.getContentPane().getComponent(0)).getMessage());
		// Disposed so that later lookups of showing windows do not find it.
		SwingUtilities.invokeAndWait(answer::dispose);
	}

	/** The message box titled title that alice's client shows, or null. */
	static javax.swing.JDialog answerShown(String title){
		// Unlike the search in the preferences test, this returns the first match in getWindows
		// order.
		for(java.awt.Window window : java.awt.Window.getWindows()){
			if(window instanceof javax.swing.JDialog && window.isShowing() && title.equals(((javax.swing.JDialog) window).getTitle())){
				return (javax.swing.JDialog) window;
			}
		}
		return null;
	}

	@Test
	void closingTheDeclineCommentDialogOtherwiseLeavesTheRequestOpen() throws Exception{
		JTextPane[] textPane = new JTextPane[1];
		MessageDetailPane pane = appointmentRequest(textPane);
		SwingUtilities.invokeAndWait(() -> new CommentDeclineListener(pane, new JTextArea("Maybe")).buttonClicked(0, 1));
		// Nothing may reach bob within one second: no answer is sent.
		assertNull(toBob.poll(1, TimeUnit.SECONDS));
		// StatusFlags stays 0, and the pane still shows its accept marker, so the request remains
		// open.
		assertEquals(0, count("SELECT StatusFlags FROM User_Messages WHERE Code = ?", pane.message.getDBCode()));
		assertTrue(text(textPane[0]).contains("<AcceptButton>"));
	}

	@Test
	void theHistoryListsTheMessagesWithAContactFindsOneByAWordAndDeletesAChatline() throws Exception{
		// Two messages carry bob's address in SenderNames; the third mentions bob only in its
		// body. The dialog for bob@localhost is expected to list exactly two rows.
		message(0, "Quarterly report", "Bob <bob@localhost>", "The numbers");
		message(0, "Lunch plans", "Bob <bob@localhost>", "Noon?");
		message(0, "Elsewhere", "carol@localhost", "Not with bob");
		UserPreferences settings = (UserPreferences) alice.getUserPreferenceData();
		MessageHistoryDialog[] dialog = new MessageHistoryDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new MessageHistoryDialog(1, -1, null, "bob@localhost", false, alice.getMailModule(), settings, alice));
		waitUntil(() -> dialog[0].tableModel.getRowCount() == 2);

		// searchField is private, so the test reads it reflectively to type the search word.
		Field searchField = MessageHistoryDialog.class.getDeclaredField("searchField");
		searchField.setAccessible(true);
		JTextField search = (JTextField) searchField.get(dialog[0]);
		SwingUtilities.invokeAndWait(() -> {
			search.setText("report");
			// QuickFindAction filters the list by the search text; only the subject containing
			// report is expected to remain.
			dialog[0].actionPerformed(new ActionEvent(search, 0, "QuickFindAction"));
		});
		waitUntil(() -> dialog[0].tableModel.getRowCount() == 1);
		assertEquals("Quarterly report", ((MessageHistoryRow) dialog[0].tableModel.rowAt(0)).message.getSubject());

		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The generated keys are kept so the test can tell the two chatline rows apart whatever
		// order the table shows them in.
		int first = insert("INSERT INTO User_ChatLineHistory (UserCode, CreatedDate, LastMessageDate, ChatText) VALUES (1001, ?, ?, 'hello bob')", now, now);
		int second = insert("INSERT INTO User_ChatLineHistory (UserCode, CreatedDate, LastMessageDate, ChatText) VALUES (1001, ?, ?, 'see you')", now, now);
		MessageHistoryDialog[] chatlines = new MessageHistoryDialog[1];
		SwingUtilities.invokeAndWait(() -> chatlines[0] = new MessageHistoryDialog(0, 1002, null, null, true, alice.getMailModule(), settings, alice));
		waitUntil(() -> chatlines[0].tableModel.getRowCount() == 2);
		SwingUtilities.invokeAndWait(() -> {
			for(int i = 0; i < 2; i++){
				// Only the row whose chatlineId equals first is ticked in column 0; the other row
				// is left as it is.
				if(((ChatlineRow) chatlines[0].tableModel.rowAt(i)).chatlineId == first){
					chatlines[0].tableModel.setValueAt(Boolean.TRUE, i, 0);
				}
			}
			// onStateChanged(0, 0) is what makes the dialog act on the ticked row: the first
			// chatline's database row is then expected to be deleted.
			chatlines[0].onStateChanged(0, 0);
		});
		waitUntil(() -> {
			try{
				// A failed query counts as not deleted yet, so polling just continues.
				return count("SELECT COUNT(*) FROM User_ChatLineHistory WHERE Code = ?", first) == 0;
			}catch(Exception e){
				return false;
			}
		});
		// The unticked chatline must survive the deletion.
		assertEquals(1, count("SELECT COUNT(*) FROM User_ChatLineHistory WHERE Code = ?", second));
	}
}
