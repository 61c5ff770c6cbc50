/*
 * Runs client jobs against one messenger test server, started once on port 21000 with 21001 as its
 * second port and a fixed set of users. Each test sends numbered packets through TestClient and
 * checks the numbered replies in the order the server writes them. The tests share static server
 * state: MessengerServer.userTable, proxyTable, the URL fields and the conference table. A
 * session's end is checked by waiting for EOFException on read. Where the call log is written
 * after the socket closes, the test polls the database for it.
 */
package com.veldanor.messenger;

import static com.veldanor.messenger.TestLogin.*;
import static org.junit.Assert.*;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.conference.ConferenceDefinition;

import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session, presence, search and message jobs of a client through the messenger's own accept loop. */
public class ClientSessionJobsTest
{
	static final int PORT = 21000;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The users are added after the server is up, so every test can log in as any of them;
		// carol's third field, 5551234, is what the tel search further down finds.
		MessengerTestServer.start(PORT, 21001);
		user("alice", "Alice", "", "alice@example.com");
		user("bob", "Bob", "", "");
		user("carol", "Carol", "5551234", "");
		user("dave", "Dave", "", "");
		user("erin", "Erin", "", "");
		user("frank", "Frank", "", "");
		user("rita", "Rita", "", "");
	}

	@Test
	public void sessionKeepAliveAndUrls() throws Exception
	{
		TestClient client = new TestClient(PORT);
		// A connection that has not logged in can still ask 998; the nounce in the 999 reply must
		// be the one the server keeps on the session that find(client) returns.
		client.send(998);
		String nounce = client.expect(999).getString();
		assertEquals(nounce, find(client).nounce);
		client.send(1004, "1");
		client.expect(1005);
		// These static fields are read when the 1007 reply is built, so setting them just before
		// 1006 decides its two strings; they are left set for later tests.
		MessengerServer.DOWNLOAD_URL = "http://127.0.0.1/download";
		MessengerServer.HOME_URL = "http://127.0.0.1/";
		client.send(1006);
		client.expect(1007, "http://127.0.0.1/download", "http://127.0.0.1/");
		client.close();
	}

	@Test
	public void presenceConferenceListAndPublish() throws Exception
	{
		// Alice is only the creator and the members element is empty; she is shown this conference
		// and bob is not.
		ConferenceHandler.getConferenceTable().put("c1", ConferenceDefinition.getInstance("c1",
			"<conference type=\"conference\"><name>Weekly</name><creator key=\"alice\" name=\"Alice\"/><members/></conference>"));
		TestClient alice = login(PORT, "alice"), bob = login(PORT, "bob");
		alice.send(1008, "conference", "alice", "");
		// expect checks the leading fields and hands back the packet with those consumed, so the
		// following getString calls read the list XML and then the flag "true".
		PacketHandler conference = alice.expect(1009, "conference", "alice", "");
		String list = conference.getString();
		assertTrue(list, list.contains("<list>") && list.contains("key=\"c1\"") && list.contains("Weekly"));
		assertEquals("true", conference.getString());
		bob.send(1008, "conference", "bob", "");
		// Bob's 1008 for conferences and his 1006 are answered in order, so if the very next
		// packet is 1007 then no conference list was sent to him.
		bob.send(1006);
		assertEquals("a conference bob is not in stays hidden", 1007, bob.read().getCommand());

		alice.send(1008, "presence", "alice", "alice");
		String tree = alice.expect(1009, "presence", "alice", "alice").getString();
		assertTrue(tree, tree.contains("<messenger>") && tree.contains("<organization name=\"top group\">") && tree.contains("<group name=\"Friends\" default=\"true\">"));
		bob.send(1008, "presence", "bob", "bob");
		// Bob must have asked for presence before alice publishes, or the push at 1010 would not
		// reach him.
		bob.expect(1009);
		String online = "<presence><resource key=\"alice\" status=\"online\"/></presence>";
		alice.send(1010, "alice", online);
		bob.expect(1009, "presence", "bob", "alice", online);
		// The server keeps the published status on alice's SessionManager, read here straight from
		// userTable.
		assertEquals("online", MessengerServer.userTable.get("alice") == null ? null : ((SessionManager) MessengerServer.userTable.get("alice")).getStatus());
		// Cleared so later tests start with no conferences.
		ConferenceHandler.getConferenceTable().clear();
		alice.close();
		bob.close();
	}

	@Test
	public void logoutTellsWatchersAndClosesTheCallLog() throws Exception
	{
		TestClient dave = login(PORT, "dave"), erin = login(PORT, "erin");
		// Both ask for presence first, so each one is a watcher of the other before dave's status
		// changes.
		dave.send(1008, "presence", "dave", "dave");
		erin.send(1008, "presence", "erin", "erin");
		dave.expect(1009);
		erin.expect(1009);
		dave.send(1010, "dave", "<presence><resource key=\"dave\" status=\"online\"/></presence>");
		erin.expect(1009);
		// Opens the call entry from dave to erin that the logout must write; the query below
		// expects it as dave|erin|5.
		dave.send(1400, "dave", "0", "M", "0", "dave", "erin", "Erin");
		// Logging out both tells erin that dave is offline and closes dave's socket.
		dave.send(1003);
		String offline = erin.expect(1009, "presence", "erin", "dave").getString();
		assertTrue(offline, offline.contains("key=\"dave\" status=\"offline\""));
		try
		{
			dave.read();
			fail("session not closed");
		}
		catch (EOFException ex)
		{
		}
		assertNull(MessengerServer.userTable.get("dave"));
		String log = "";		// close() writes the call log after the socket is closed
		// Polls up to 50 times, 100 ms apart, which is about 5 seconds, because the row is written
		// only after the socket has closed.
		for (int i = 0; i < 50 && !log.equals("dave|erin|5"); i++, Thread.sleep(100))
			log = query("SELECT CALLING_NUMBER, CALLED_NUMBER, CFR_CODE FROM SP_USER_LOG WHERE USER_ID = 'dave'");
		assertEquals("dave|erin|5", log);
		erin.close();
	}

	@Test
	public void duplicateSessionToldAndClosed() throws Exception
	{
		TestClient first = login(PORT, "frank");
		// A second login under the same key replaces the first. The old client is sent 1003 with
		// the duplicate error and is then disconnected.
		TestClient second = login(PORT, "frank");
		first.expect(1003, "frank", ErrorMsg.DUPLICATE_USER_LOGIN_ERROR);
		try
		{
			first.read();
			fail("old session not closed");
		}
		catch (EOFException ex)
		{
		}
		assertSame(find(second), MessengerServer.userTable.get("frank"));
		second.close();
	}

	@Test
	public void searchByKeyTelAndNameOrFindNobody() throws Exception
	{
		TestClient client = login(PORT, "erin");
		// A key search for the partial "alic" still finds alice; "Bo" finds bob by name in the
		// same way.
		client.send(1198, "key", "alic");
		client.expect(1199, "alice", "Alice", "resource", null);
		client.send(1198, "tel", "5551234");
		client.expect(1199, "carol", "Carol", "resource", null);
		client.send(1198, "name", "Bo");
		client.expect(1199, "bob", "Bob", "resource", null);
		client.send(1198, "key", "nobody");
		// A miss answers 1197 and echoes the search type and the text along with the error.
		client.expect(1197, "key", "nobody", ErrorMsg.BUDDY_FIND_ERROR);
		client.close();
	}

	@Test
	public void messagesAndInvitationsToOnlineAndOfflineUsers() throws Exception
	{
		TestClient alice = login(PORT, "alice"), bob = login(PORT, "bob");
		// The recipient field holds a comma-separated list. Bob, who is online, gets the message.
		// Ghost is no user, so the whole message comes back to alice as 1014 naming only ghost.
		alice.send(1013, "alice", "bob,ghost", "1", "100", "hello");
		bob.expect(1013, "alice", "bob,ghost", "1", "100", "hello", null);
		alice.expect(1014, "alice", "ghost", "1", "100", "hello", null);
		alice.send(1013, "alice", "bob", "1", "3400", "share");
		// With 3400 in the fourth field the relayed message gains an address and port, followed by
		// a session number.
		PacketHandler invitation = bob.expect(1013, "alice", "bob", "1", "3400", "share", "127.0.0.1", "5900");
		assertTrue(Integer.parseInt(invitation.getString()) >= MessengerServer.session_base);
		alice.close();
		bob.close();
	}

	@Test
	public void relayedSessionRecordsItsOpenCallLogOnLogout() throws Exception
	{
		TestClient relay = new TestClient(PORT);
		// The connection goes through the three exchanges that turn it into a relay before any
		// session is put on it.
		relay.send(2999, "127.0.0.1", "9");
		relay.expect(2998);
		relay.send(9204);
		relay.expect(9205);
		relay.send(8200);
		relay.expect(8201);
		while (MessengerServer.proxyTable.isEmpty()) Thread.sleep(10);
		ProxyAcceptor acceptor = (ProxyAcceptor) MessengerServer.proxyTable.elements().nextElement();
		// what ProxyAcceptor.handle_MessengerLoginRequest sets after the licence check
		SessionManager session = new SessionManager("rita", acceptor);
		session.db_user = acceptor.db_manager.getActiveDBUser("rita");
		// Registering the session by hand puts it where logout will look for it, without a licence
		// check.
		MessengerServer.userTable.put("rita", session);
		relay.send(1400, "rita", "0", "M", "0", "rita", "bob", "Bob");
		relay.send(1003, "rita");
		// The 1007 answer to 1006 shows the 1003 before it was handled; unlike a direct session,
		// the call log is already in the database here, so no polling is needed.
		relay.send(1006, "rita");
		relay.expect(1007);
		assertNull(MessengerServer.userTable.get("rita"));
		assertEquals("rita|bob|5", query("SELECT CALLING_NUMBER, CALLED_NUMBER, CFR_CODE FROM SP_USER_LOG WHERE USER_ID = 'rita'"));
		relay.close();
	}
}
