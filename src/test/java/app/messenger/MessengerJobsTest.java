package app.messenger;

import static app.messenger.MessengerClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.utils.LocaleUtils;

import groupware.server.GroupwareServer;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The messenger's jobs with users signed in to the server stand-in, each in its own client as
 * the program's start builds it.
 */
class MessengerJobsTest {

	static GroupwareServer server;
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		server = new GroupwareServer(0, new String[]{"ann:a", "ben:b", "cat:c", "dan:d", "eve:e", "fay:f", "gus:g", "hal:h", "ivy:i", "jon:j"});
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	@Test
	void twoSignedInUsersSeeEachOtherWithTheirPresence() throws Exception{
		MessengerClient ann = new MessengerClient(address, "ann", "a");
		MessengerClient ben = new MessengerClient(address, "ben", "b");
		try{
			addAndAccept(ann, ben);
			waitFor(() -> ann.contact(ben.code()).getStatusCode() == 55 && ben.contact(ann.code()).getStatusCode() == 55);
			assertEquals("ben", ann.contact(ben.code()).getHandle());
			assertEquals("ann", ben.contact(ann.code()).getHandle());
		}finally{
			ben.close();
		}
		waitFor(() -> ann.contact(ben.code()).getStatusCode() == 51);
		ann.close();
	}

	@Test
	void aContactIsAddedRenamedAndMovedToAnotherGroup() throws Exception{
		MessengerClient cat = new MessengerClient(address, "cat", "c");
		MessengerClient dan = new MessengerClient(address, "dan", "d");
		try{
			addAndAccept(cat, dan);

			// Renamed in place.
			onEdt(() -> {
				TreePath path = new TreePath(cat.controller.findUserNode(dan.code()).getPath());
				cat.controller.tree.setSelectionPath(path);
				cat.controller.tree.startEditingAtPath(path);
				findComponent(cat.controller.tree, JTextField.class, f -> true).setText("Danny");
				cat.controller.tree.stopEditing();
				return null;
			});
			assertEquals("Danny", cat.contact(dan.code()).getPreferredValue());

			// A new group, then the contact is dropped on it.
			onEdt(() -> {
				cat.controller.tree.setSelectionRow(0);
				return null;
			});
			SwingUtilities.invokeLater(() -> cat.controller.createGroup(null));
			answerInput(cat, "Friends");
			AtomicReference<ContactTreeNode> friends = new AtomicReference<>();
			waitFor(() -> onEdt(() -> {
				ContactTreeNode account = (ContactTreeNode) cat.controller.rootNode.getChildAt(0);
				friends.set(cat.controller.findChildNode(account, 6, null));
				for(int i = 0; i < account.getChildCount(); i++){
					Contact group = (Contact) ((ContactTreeNode) account.getChildAt(i)).getUserObject();
					if(group.getStatus() == 6 && "Friends".equals(group.getHandle())){
						friends.set((ContactTreeNode) account.getChildAt(i));
						return cat.controller.findUserNode(dan.code()) != null;
					}
				}
				return false;
			}));
			onEdt(() -> {
				ContactTreeNode drag = cat.controller.findUserNode(dan.code());
				cat.controller.tree.setSelectionPath(new TreePath(drag.getPath()));
				cat.controller.moveContact(drag, friends.get(), false, false);
				return null;
			});

			// Read again from the server: the name and the group are kept.
			cat.command("RefreshAction");
			waitFor(() -> onEdt(() -> {
				ContactTreeNode node = cat.controller.findUserNode(dan.code());
				return node != null && node.getParent() != friends.get() && "Friends".equals(((Contact) ((ContactTreeNode) node.getParent()).getUserObject()).getHandle());
			}));
			assertEquals("Danny", cat.contact(dan.code()).getPreferredValue());
		}finally{
			cat.close();
			dan.close();
		}
	}

	@Test
	void aStatusChangeIsSeenByTheOther() throws Exception{
		MessengerClient eve = new MessengerClient(address, "eve", "e");
		MessengerClient fay = new MessengerClient(address, "fay", "f");
		try{
			addAndAccept(eve, fay);
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 55);
			fay.command("Status57");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 57);
			fay.command("Status56");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 56);
			// Invisible: the others see me offline.
			fay.command("Status58");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 51);
			fay.command("Status55");
			waitFor(() -> eve.contact(fay.code()).getStatusCode() == 55);
		}finally{
			eve.close();
			fay.close();
		}
	}

	@Test
	void aNotificationIsRaisedWhenTheOtherComesOnline() throws Exception{
		MessengerClient gus = new MessengerClient(address, "gus", "g");
		MessengerClient hal = new MessengerClient(address, "hal", "h");
		addAndAccept(gus, hal);
		hal.close();
		try{
			waitFor(() -> gus.contact(hal.code()).getStatusCode() == 51);
			MessengerClient halAgain = new MessengerClient(address, "hal", "h");
			try{
				waitFor(() -> gus.contact(hal.code()).getStatusCode() == 55);
				AtomicReference<JWindow> popup = new AtomicReference<>();
				waitFor(() -> onEdt(() -> {
					popup.set(findWindow(JWindow.class, w -> findComponent(w, JLabel.class, label -> label.getText() != null && label.getText().contains("hal") && label.getText().contains(LocaleUtils.getString(BUNDLE, "Has_just_come_Online..."))) != null));
					return popup.get() != null;
				}));
				assertNotNull(popup.get());
			}finally{
				halAgain.close();
			}
		}finally{
			gus.close();
		}
	}

	@Test
	void renamingAContactToAnEmptyNameKeepsTheOldName() throws Exception{
		MessengerClient ivy = new MessengerClient(address, "ivy", "i");
		MessengerClient jon = new MessengerClient(address, "jon", "j");
		try{
			addAndAccept(ivy, jon);
			for(String name : new String[]{"Johnny", ""}){
				onEdt(() -> {
					TreePath path = new TreePath(ivy.controller.findUserNode(jon.code()).getPath());
					ivy.controller.tree.setSelectionPath(path);
					ivy.controller.tree.startEditingAtPath(path);
					findComponent(ivy.controller.tree, JTextField.class, f -> true).setText(name);
					ivy.controller.tree.stopEditing();
					return null;
				});
			}
			assertEquals("Johnny", ivy.contact(jon.code()).getPreferredValue());
			ivy.command("RefreshAction");
			Thread.sleep(1000);
			waitFor(() -> ivy.contact(jon.code()) != null);
			assertEquals("Johnny", ivy.contact(jon.code()).getPreferredValue());
			assertTrue(ivy.contact(jon.code()).getStatus() < 2);
		}finally{
			ivy.close();
			jon.close();
		}
	}
}
