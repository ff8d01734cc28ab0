/*
 * Exercises MessageRuleQuery against a GroupwareServer started in-process for each test:
 * signatures and trusted sources are written through its static save and delete methods, then read
 * back both with queryRemote and with queryType. Before each test signIn builds a fresh home
 * directory, server and session with the LocalCaching property set to 1, and signOut tears them
 * down afterwards, so no test sees rows stored by another.
 */
package app.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MessageSignature;
import app.messenger.ui.TrustedSource;

import client.core.GlobalPool;

import com.uvc.ClientSession;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;

import groupware.server.GroupwareServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageRuleQueryTest {

	GroupwareServer server;
	ClientSession session;

	/** alice signs in with the local cache on */
	@BeforeEach
	void signIn() throws Exception{
		// A new temporary directory as user.home means anything the client writes under the home
		// directory starts empty for each test.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// Port 0 is passed, and the port actually in use is read back with getPort when signing
		// in; the array holds the single known user as name:password.
		server = new GroupwareServer(0, new String[]{"alice:secret"});
		session = new ClientSession("alice");
		// The property is written to the local store before signIn, so the session is already set
		// up with LocalCaching at 1 when it signs in.
		session.getUserPreferenceData().getUserProperties(StoreType.LOCALSTORE).setInt(null, "LocalCaching", 1);
		session.signIn("127.0.0.1:" + server.getPort(), "alice", "secret");
	}

	@AfterEach
	void signOut() throws Exception{
		((GlobalPool) session.getGlobalPool()).signOut();
		server.stop();
	}

	/**
	 * Drains rs into a raw list of MessageSignature objects and closes it; an empty result gives
	 * an empty list, which the tests use to check that nothing is stored.
	 */
	static List signatures(ResultSetInterface rs){
		List list = new ArrayList();
		while(rs.moveNext()){
			list.add(MessageSignature.fromResultSet(rs));
		}
		rs.close();
		return list;
	}

	@Test
	void aSavedSignatureReadsBackFromTheServerAndFromTheCache(){
		MessageRuleQuery cached = new MessageRuleQuery(MessageRuleQuery.TYPE_SIGNATURES, 1001, session);
		assertEquals(0, signatures(cached.queryType()).size());

		MessageSignature sig = new MessageSignature(0, 0, 0, "Work", "Regards, Alice", 0, 3);
		MessageRuleQuery.saveSignature(sig, session);
		// saveSignature writes the generated id back into the object, so a nonzero signatureId
		// shows the insert happened; the later save and delete reuse that id.
		assertTrue(sig.signatureId != 0);

		// The same three checks run once on the server's result and once on queryType's result.
		for(ResultSetInterface rs : new ResultSetInterface[]{
				new MessageRuleQuery(MessageRuleQuery.TYPE_SIGNATURES, 1001, session).queryRemote(),
				new MessageRuleQuery(MessageRuleQuery.TYPE_SIGNATURES, 1001, session).queryType()}){
			MessageSignature read = (MessageSignature) signatures(rs).get(0);
			assertEquals(sig.signatureId, read.signatureId);
			assertEquals("Regards, Alice", read.signatureText);
			assertEquals(3, read.flags);
		}

		sig.signatureText = "Alice";
		MessageRuleQuery.saveSignature(sig, session);
		assertEquals("Alice", ((MessageSignature) signatures(new MessageRuleQuery(0, 1001, session).queryType()).get(0)).signatureText);

		// After deleteSignature both read paths must come back empty.
		MessageRuleQuery.deleteSignature(sig, session);
		assertEquals(0, signatures(new MessageRuleQuery(0, 1001, session).queryType()).size());
		assertEquals(0, signatures(new MessageRuleQuery(0, 1001, session).queryRemote()).size());
	}

	@Test
	void aTrustedSourceIsSavedAndUpdatedOnTheServer(){
		TrustedSource source = new TrustedSource(0, 0, 0, 0, "bob@example.org", 1);
		MessageRuleQuery.saveTrustedSource(source, session);
		ResultSetInterface rs = new MessageRuleQuery(MessageRuleQuery.TYPE_TRUSTED_SOURCES, 1001, session).queryRemote();
		assertTrue(rs.moveNext());
		TrustedSource read = TrustedSource.fromResultSet(rs);
		rs.close();
		assertEquals("bob@example.org", read.name);
		assertEquals(1, read.sortOrder);

		read.name = "carol@example.org";
		MessageRuleQuery.saveTrustedSource(read, session);
		rs = new MessageRuleQuery(MessageRuleQuery.TYPE_TRUSTED_SOURCES, 1001, session).queryType();
		assertTrue(rs.moveNext());
		assertEquals("carol@example.org", TrustedSource.fromResultSet(rs).name);
		// A single row means the second save changed the existing trusted source, whose id came
		// back from the server, instead of adding one.
		assertTrue(!rs.moveNext());
		rs.close();
	}

	@Test
	void aFailedRemoteQueryGivesNull() throws Exception{
		// With the server stopped, queryRemote reports the failure by returning null rather than
		// throwing.
		server.stop();
		assertNull(new MessageRuleQuery(MessageRuleQuery.TYPE_SIGNATURES, 1001, session).queryRemote());
	}
}
