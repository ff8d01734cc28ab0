/*
 * Drives pairs of real clients, all signed in to one in-process GroupwareServer shared by the
 * class, through four jobs: editing access rights, answering an access request, removing a contact
 * and receiving a broadcast. Each test checks both the Swing state and the packets each client
 * receives. Every Swing read or write goes through onEdt. Every asynchronous result is awaited
 * with waitFor, waitForWindow or MessengerClient.next rather than assumed. Each test uses its own
 * pair of accounts and closes both clients in a finally block, so a failed assertion still signs
 * them out.
 */
package app.messenger;

import static app.messenger.MessengerClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.gui.dialog.RequestDialog;
import com.uvc.utils.LocaleUtils;

import app.chat.ChatLinePanel;

import client.core.GlobalPool;
import client.query.GroupFolderQuery;

import groupware.server.GroupwareServer;

import messenger.dialog.ChatConnection;

import protocol.MessageBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Access rights, access requests, removing a contact and receiving a broadcast, with users signed
 * in to the server stand-in, each in its own client as the program's start builds it.
 */
class AccessRightsTest {

	/**
	 * Started once before all tests and stopped after them; every client in the class signs in
	 * against it.
	 */
	static GroupwareServer server;
	/**
	 * host:port the clients connect to, built from the port the server actually bound rather than
	 * a fixed one.
	 */
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		// Port 0 lets the server pick a free port; each entry is name:password for one account,
		// and no two tests here share an account.
		server = new GroupwareServer(0, new String[]{"amy:a", "bob:b", "cid:c", "deb:d", "eli:e", "flo:f", "gus:g", "hal:h", "ivy:i", "jon:j"});
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	/** a opens the access-rights dialog of contact b from its menu, and it has loaded. */
	static RequestDialog openAccessRights(MessengerClient a, MessengerClient b) throws Exception{
		// b's node is selected first; the action itself is passed only null.
		a.select(b.code());
		// Queued with invokeLater so the test thread is not held while the dialog opens and can go
		// on to look for it.
		SwingUtilities.invokeLater(() -> a.controller.editAccessRights(null));
		// The owner check keeps this apart from windows of the other client running in the same
		// JVM.
		RequestDialog dialog = waitForWindow(RequestDialog.class, d -> d.getOwner() == a.session.getMainWindow());
		// No control is touched until the panel's editable flag reads true on the EDT.
		waitFor(() -> onEdt(() -> ((ContactPermissionsPanel) dialog.getDetailPanel()).editable));
		return dialog;
	}

	@Test
	void rightsSavedForAContactAreReadBackAndTheContactIsNotified() throws Exception{
		MessengerClient amy = new MessengerClient(address, "amy", "a");
		MessengerClient bob = new MessengerClient(address, "bob", "b");
		try{
			// Makes bob an accepted contact of amy, so a node for him exists to select.
			addAndAccept(amy, bob);
			// The later comparison with folder.getFolderCode() relies on this object holding the
			// code the save gave it.
			GroupFolderData folder = new GroupFolderData(0, amy.code(), 0, "Shared", 0, RecordType.INBOX);
			assertTrue(GroupFolderQuery.saveFolder(amy.session.getGlobalPool(), folder, false, false));
			// The mail module reads its folders again, as after a folder is made on its page.
			amy.session.getMailModule().refreshFolders(false);

			RequestDialog dialog = openAccessRights(amy, bob);
			ContactPermissionsPanel panel = (ContactPermissionsPanel) dialog.getDetailPanel();
			// These choices are what the read-back below checks: personalAccess 0, homeAccess 1,
			// businessAccess 2 and description Colleague.
			onEdt(() -> {
				findComponent(panel, JRadioButton.class, radio -> "Only_The_Following".equals(radio.getText())).doClick();
				findComponent(panel, JCheckBox.class, box -> "Name".equals(box.getText())).setSelected(false);
				findComponent(panel, JCheckBox.class, box -> "Home_Phone".equals(box.getText())).setSelected(true);
				findComponent(panel, JCheckBox.class, box -> "Business_Email".equals(box.getText())).setSelected(true);
				// The description field is told apart from the panel's other text fields only by
				// its 30 columns.
				findComponent(panel, JTextField.class, field -> field.getColumns() == 30).setText("Colleague");
				return null;
			});
			// The Add button's dialog offers the Inbox module's default folder and amy's folder.
			click(dialog, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add"));
			// Any AddFolderShareDialog is accepted, since only one is open at this point.
			AddFolderShareDialog add = waitForWindow(AddFolderShareDialog.class, d -> true);
			JList folders = onEdt(() -> {
				// Index 5 depends on the combo's fixed item order; a reordered combo would change
				// the list asserted below.
				findComponent(add, JComboBox.class, box -> true).setSelectedIndex(5);
				return findComponent(add, JList.class, list -> true);
			});
			// The model's items are copied out so the whole list can be compared as one string.
			assertEquals("[Default_INBOX, Shared]", onEdt(() -> {
				ArrayList<Object> offered = new ArrayList<>();
				for(int i = 0; i < folders.getModel().getSize(); i++){
					offered.add(folders.getModel().getElementAt(i));
				}
				return offered.toString();
			}));
			onEdt(() -> {
				// Index 1 is the Shared folder saved above, expected back as the row's folder.
				folders.setSelectedIndex(1);
				return null;
			});
			click(add, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
			click(dialog, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
			// Waiting until the outer dialog hides means its OK handling has finished before bob's
			// packets are checked.
			waitFor(() -> onEdt(() -> !dialog.isShowing()));

			// The contact hears that an inbox is shared with it, directly and through the server's
			// notice service.
			String me = "\r" + amy.code() + "\r";
			// next drops every packet it skips, so this command-100 check must run first; if the
			// command-36 notice arrived earlier, it would be lost here. The text must contain
			// amy's code between carriage returns.
			assertNotNull(bob.next(150, text -> text.startsWith("V2\r100\r0") && text.contains(me) && text.endsWith("\r00000010\r")));
			MessageBuffer notice = bob.next(150, text -> text.equals("V2\r36\r0\t0\t0\t0\r" + bob.code() + "\r"));
			assertNotNull(notice);
			// The notice's text names only bob, so srcUserIdCode is what ties it to amy.
			assertEquals(amy.code(), notice.srcUserIdCode);

			// A new dialog reads the rights back from the server.
			ContactPermissionsPanel again = onEdt(() -> new ContactPermissionsPanel(amy.session, bob.code(), 0, false, true, true));
			assertEquals(0, again.contact.personalAccess);
			assertEquals(1, again.contact.homeAccess);
			assertEquals(2, again.contact.businessAccess);
			assertEquals("Colleague", again.contact.description);
			// One row, because only the Shared folder was added.
			assertEquals(1, again.recordTypePanel.model.getRowCount());
			PermissionRow row = again.recordTypePanel.model.getRow(0);
			assertEquals(folder.getFolderCode(), row.folderCode);
			assertEquals("Shared", row.name);
			// Only a non-zero access level is required; its exact value is not pinned.
			assertEquals(1, row.flags);
			assertTrue(row.accessLevel != 0);
		}finally{
			amy.close();
			bob.close();
		}
	}

	@Test
	void anAccessRequestDeclinedChangesNothingAndAcceptedMakesBothUsersContacts() throws Exception{
		MessengerClient cid = new MessengerClient(address, "cid", "c");
		MessengerClient deb = new MessengerClient(address, "deb", "d");
		try{
			// ask leaves deb's request popup open.
			ask(cid, deb);
			// The popup is matched by deb's controller, so cid's windows are not picked up;
			// disposing it leaves the request unanswered.
			LoginDialog popup = waitForWindow(LoginDialog.class, d -> d.controller == deb.controller);
			onEdt(() -> {
				popup.dispose();
				return null;
			});

			// Declined: both stay where they were.
			RequestDialog dialog = openAccessRights(deb, cid);
			ContactPermissionsPanel panel = (ContactPermissionsPanel) dialog.getDetailPanel();
			// These defaults are what OK would apply; Cancel must leave them unapplied.
			assertTrue(panel.getFullAccess());
			assertTrue(onEdt(() -> panel.addToContactsCheck.isShowing() && panel.addToContactsCheck.isSelected()));
			click(dialog, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
			waitFor(() -> onEdt(() -> !dialog.isShowing()));
			assertFalse(dialog.isAccepted());
			// Nothing signals that nothing changed, so a fixed pause comes before the statuses are
			// read.
			Thread.sleep(500);
			// The values the pending request leaves on each side; an accept would bring both below
			// 2, which addAndAccept waits for.
			assertEquals(3, deb.contact(cid.code()).getStatus());
			assertEquals(2, cid.contact(deb.code()).getStatus());

			// Accepted with "add to my contacts": both are contacts of each other.
			RequestDialog second = openAccessRights(deb, cid);
			click(second, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
			waitFor(() -> onEdt(() -> !second.isShowing()));
			assertTrue(second.isAccepted());
			// Each side is null-checked before getStatus, since contact returns null while no node
			// for that code is listed.
			waitFor(() -> deb.contact(cid.code()) != null && deb.contact(cid.code()).getStatus() < 2 && cid.contact(deb.code()) != null && cid.contact(deb.code()).getStatus() < 2);
		}finally{
			cid.close();
			deb.close();
		}
	}

	@Test
	void aRemovedContactLeavesBothLists() throws Exception{
		MessengerClient eli = new MessengerClient(address, "eli", "e");
		MessengerClient flo = new MessengerClient(address, "flo", "f");
		try{
			addAndAccept(eli, flo);
			// flo is also copied into a group of eli's, so that two nodes show flo.
			onEdt(() -> {
				// Row 0 is selected before createGroup, the same order addGroup follows.
				eli.controller.tree.setSelectionRow(0);
				return null;
			});
			// invokeLater because createGroup shows an input dialog that answerInput fills in from
			// this thread.
			SwingUtilities.invokeLater(() -> eli.controller.createGroup(null));
			answerInput(eli, "Team");
			AtomicReference<ContactTreeNode> team = new AtomicReference<>();
			waitFor(() -> onEdt(() -> {
				// A group is the account child with status 6 and the typed handle; the wait also
				// needs flo's node to be listed again.
				ContactTreeNode account = (ContactTreeNode) eli.controller.rootNode.getChildAt(0);
				for(int i = 0; i < account.getChildCount(); i++){
					Contact group = (Contact) ((ContactTreeNode) account.getChildAt(i)).getUserObject();
					if(group.getStatus() == 6 && "Team".equals(group.getHandle())){
						team.set((ContactTreeNode) account.getChildAt(i));
						return eli.controller.findUserNode(flo.code()) != null;
					}
				}
				return false;
			}));
			onEdt(() -> {
				// The last two arguments are false, true here, against false, false for the plain
				// move in MessengerJobsTest.
				eli.controller.moveContact(eli.controller.findUserNode(flo.code()), team.get(), false, true);
				return null;
			});

			// Removed from one node; asked whether to remove flo everywhere, yes.
			eli.select(flo.code());
			eli.command("RemoveMessengerContactAction");
			JDialog confirm = waitForWindow(JDialog.class, d -> d.getOwner() == eli.session.getMainWindow() && findComponent(d, JOptionPane.class, p -> true) != null);
			// The answer opens the next question from within this one: clicked without waiting.
			SwingUtilities.invokeLater(() -> findComponent(confirm, AbstractButton.class, button -> UIManager.getString("OptionPane.yesButtonText").equals(button.getText())).doClick());
			// The second question is told apart from the first by identity and by its
			// RemoveAllSharedUserFolders message.
			JDialog sharedFolders = waitForWindow(JDialog.class, d -> d != confirm && d.getOwner() == eli.session.getMainWindow() && findComponent(d, JOptionPane.class, p -> "RemoveAllSharedUserFolders".equals(p.getMessage())) != null);
			click(sharedFolders, UIManager.getString("OptionPane.yesButtonText"));
			// Both lists must lose the contact, eli's directly and flo's once the removal reaches
			// flo's client.
			waitFor(() -> eli.contact(flo.code()) == null && flo.contact(eli.code()) == null);
			eli.command("RefreshAction");
			Thread.sleep(1000);
			// Checked after a server refresh and a pause, so the removal was stored and not only
			// applied locally.
			assertNull(eli.contact(flo.code()));
		}finally{
			eli.close();
			flo.close();
		}
	}

	@Test
	void aBroadcastIsReceivedFromAHostOnLoopbackThroughThePortsTheServerReported() throws Exception{
		MessengerClient gus = new MessengerClient(address, "gus", "g");
		MessengerClient hal = new MessengerClient(address, "hal", "h");
		try{
			addAndAccept(gus, hal);
			// hal's media device (which this client lacks) registers the broadcast with the server
			// and announces one video and one audio stream.
			try(PreparedStatement insert = ((GlobalPool) hal.session.getGlobalPool()).getRemoteConnection().prepareStatement("INSERT INTO User_BroadcastInfo (UserCode, Host, RouterType, VideoStreams, AudioStreams) VALUES (?, 'localhost', 1, 1, 1)")){
				insert.setInt(1, hal.code());
				insert.executeUpdate();
			}
			// gus's copy of hal gets video and audio on, on the EDT, before the receive action
			// reads them.
			Contact broadcaster = gus.contact(hal.code());
			onEdt(() -> {
				broadcaster.setVideoState(1);
				broadcaster.setAudioState(1);
				return null;
			});

			AtomicBoolean connectingShown = new AtomicBoolean();
			// If the dialog never shows, waitForWindow throws an AssertionError; catch(Exception)
			// does not catch it, so the thread ends and the flag stays false.
			Thread watcher = new Thread(() -> {
				try{
					waitForWindow(ChatConnection.class, d -> d.getOwner() == gus.session.getMainWindow() && LocaleUtils.getString(BUNDLE, "Connecting...").equals(d.getTitle()));
					connectingShown.set(true);
				}catch(Exception e){
					// not seen
				}
			});
			// Started before the command, so a short-lived Connecting... dialog is not missed.
			watcher.start();
			gus.select(hal.code());
			gus.command("ReceiveBroadcastAction");

			// The port line reaches the broadcaster: gus's address, then the ports that the server's
			// answers to the probes reported, video first.
			MessageBuffer line = hal.next(72, text -> true);
			assertNotNull(line);
			assertEquals(gus.code(), line.srcUserIdCode);
			// Split on tabs; fields[1] and fields[2] are the ports compared with task.ids[0] and
			// task.ids[1].
			String[] fields = line.text.split("\t");
			assertEquals(3, fields.length);
			GroupMessageTask task = onEdt(() -> gus.controller.findLine(hal.code()));
			assertNotNull(task);
			// Expected index 1 and both stream flags set, matching the one video and one audio
			// stream inserted above.
			assertEquals(1, task.index);
			assertTrue(task.flags[0] && task.flags[1]);
			assertEquals(task.ids[0], Integer.parseInt(fields[1]));
			assertEquals(task.ids[1], Integer.parseInt(fields[2]));
			// Up to 20 s, the same limit as waitForWindow's, so the watcher has finished before
			// its flag is read.
			watcher.join(20000);
			assertTrue(connectingShown.get());

			// The broadcaster sends to the video port; the stand-in receiver takes it and the
			// "Connecting..." dialog goes.
			try(DatagramSocket sender = new DatagramSocket()){
				byte[] data = "frame".getBytes();
				// Five bytes to fields[1] on loopback; the receiver dialog is then found by a
				// label ending ": 1 packets".
				sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Integer.parseInt(fields[1])));
			}
			JDialog receiver = waitForWindow(JDialog.class, d -> d.getOwner() == gus.session.getMainWindow() && findComponent(d, JLabel.class, label -> label.getText() != null && label.getText().endsWith(": 1 packets")) != null);
			assertNotNull(receiver);
			// The same task object is polled until its connection field is null.
			waitFor(() -> onEdt(() -> task.connection == null));

			// Closing the receiver ends the receive and tells the broadcaster (command 73).
			click(receiver, "Close");
			// The command-73 packet must carry exactly the command-72 line's text.
			assertNotNull(hal.next(73, text -> text.equals(line.text)));
			// No receive task for hal remains after the close.
			assertNull(onEdt(() -> gus.controller.findLine(hal.code())));
		}finally{
			gus.close();
			hal.close();
		}
	}

	@Test
	void aBroadcastStartedFromAChatIsReceivedByItsMemberUntilItIsClosed() throws Exception{
		MessengerClient ivy = new MessengerClient(address, "ivy", "i");
		MessengerClient jon = new MessengerClient(address, "jon", "j");
		try{
			addAndAccept(ivy, jon);
			Contact member = ivy.contact(jon.code());
			// The chat line is opened on ivy's side, with jon's contact as its member.
			ChatLinePanel line = onEdt(() -> ivy.controller.openChatLine(ivy.code(), 0, null, member, false));
			// The chat window's Start_Audio_or_Video... item: the member's list then shows ivy's streams.
			onEdt(() -> {
				line.sendBroadcast();
				return null;
			});
			// Polled on jon's copy of ivy until it reports audio or video.
			waitFor(() -> jon.contact(ivy.code()).hasAudioOrVideo());

			jon.select(ivy.code());
			jon.command("ReceiveBroadcastAction");
			// The label must read "ivy: " followed by a positive count, so at least one packet has
			// arrived.
			JDialog receiver = waitForWindow(JDialog.class, d -> d.getOwner() == jon.session.getMainWindow() && findComponent(d, JLabel.class, label -> String.valueOf(label.getText()).matches("ivy: [1-9][0-9]* packets")) != null);
			jon.command("AttendeeListAction");
			// The attendee list is a message dialog whose message is exactly "jon".
			assertNotNull(waitForWindow(JDialog.class, d -> d.getOwner() == jon.session.getMainWindow() && findComponent(d, JOptionPane.class, pane -> "jon".equals(pane.getMessage())) != null));

			// Closing the broadcast ends the receive, and the member's list no longer shows streams.
			JDialog sender = waitForWindow(JDialog.class, d -> d.getOwner() == ivy.session.getMainWindow() && "Start_Audio_or_Video...".equals(d.getTitle()));
			click(sender, "Close");
			// One poll covers all three results: jon's receiver hidden, no task left for ivy, and
			// no streams shown for ivy.
			waitFor(() -> onEdt(() -> !receiver.isShowing() && jon.controller.findLine(ivy.code()) == null) && !jon.contact(ivy.code()).hasAudioOrVideo());
		}finally{
			ivy.close();
			jon.close();
		}
	}
}
