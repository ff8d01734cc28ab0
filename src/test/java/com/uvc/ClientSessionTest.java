package com.uvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.core.GlobalPool;
import client.core.RealtimeConnection;

import groupware.server.GroupwareServer;

import protocol.MessageBuffer;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientSessionTest {

	static GroupwareServer server;
	static String address;

	@BeforeAll
	static void startServer() throws Exception{
		server = new GroupwareServer(0, new String[]{"alice:secret", "bob:hidden"});
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() throws Exception{
		server.stop();
	}

	@Test
	void theStartSignsInAndShowsTheMainWindowWithBothModules() throws Exception{
		ClientSession session = new ClientSession("alice");
		session.signIn(address, "alice", "secret");
		assertEquals(1001, session.getGlobalPool().getUserIDCode());
		SwingUtilities.invokeAndWait(session::showMainWindow);
		try{
			assertTrue(session.getMainWindow().isShowing());
			assertEquals(2, session.modulePane.getTabCount());
			assertTrue(session.menuBar.getMenuCount() > 0);
		}finally{
			SwingUtilities.invokeAndWait(session.getMainWindow()::dispose);
			((GlobalPool) session.getGlobalPool()).signOut();
		}
	}

	@Test
	void aWrongPasswordOrNoServerEndsTheSignInWithAMessage(){
		IOException refused = assertThrows(IOException.class, () -> new ClientSession("alice").signIn(address, "alice", "wrong"));
		assertTrue(refused.getMessage().contains("refused"));
		IOException missing = assertThrows(IOException.class, () -> new ClientSession("alice").signIn("127.0.0.1:1", "alice", "secret"));
		assertTrue(missing.getMessage().contains("No groupware server"));
	}

	@Test
	void aPacketReachesTheOtherUserThroughTheRelayAndTheMailServiceAnswersAFailure() throws Exception{
		GlobalPool alice = new GlobalPool();
		GlobalPool bob = new GlobalPool();
		alice.signIn(address, "alice", "secret", null);
		bob.signIn(address, "bob", "hidden", null);
		BlockingQueue toBob = new ArrayBlockingQueue(1);
		BlockingQueue toAlice = new ArrayBlockingQueue(1);
		bob.getConnection().addListener(toBob::add);
		alice.getConnection().addListener(toAlice::add);
		try{
			MessageBuffer packet = new MessageBuffer("Hello", "Alice", 0, bob.getUserIDCode(), 90, 0, (byte) 0, (byte) 0, 0, 16);
			assertTrue(alice.getConnection().sendMessage(200, "V2\rhi", false, packet, true));
			MessageBuffer received = (MessageBuffer) toBob.poll(5, TimeUnit.SECONDS);
			assertEquals(alice.getUserIDCode(), received.srcUserIdCode);
			assertEquals("V2\rhi", received.text);
			assertEquals("Hello", received.subject);

			MessageBuffer request = new MessageBuffer("", "", 0, GroupwareServer.MAIL_SERVICE_USER, 305, 0, (byte) 0, (byte) 0, 0, 16);
			alice.getConnection().sendMessage(200, "V1\r7", false, request, true);
			MessageBuffer reply = (MessageBuffer) toAlice.poll(5, TimeUnit.SECONDS);
			assertEquals(305, reply.cmd);
			assertTrue(reply.text.startsWith("V1\r-1\r"));
		}finally{
			alice.signOut();
			bob.signOut();
		}
	}
}
