/*
 * Sets up one master and one relay, with u1 and u2 logged in through the relay and d1 as a direct
 * client of the master. A raw socket plays a second relay with its own user x1. The tests check
 * that chat messages, notes, read receipts, profile changes and an admin system event reach every
 * one of them. The four clients are static and shared by all tests, so each test must read exactly
 * the packets it causes. A packet left unread would be taken by the next test's expect.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.common.XMLBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** Relayed messages, notes, profile updates and system events: delivered at the relay, upstream and to other relays. */
public class RelayMessageTest
{
	static final int MASTER = 22060, RELAY = 22061, OTHER = 22062;
	static TestClient u1, u2, d1, other;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22063);
		// This manager row lets the system-event test log a monitor into the master as admin.
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_MANAGER VALUES ('admin', 'secret', 'Admin', 'MANAGER', '', '', 'NO ALARM')");
		// u1 and d1 get database rows, so their profile updates have a row to change. u2 has no
		// row and logs in with a user the helper builds in memory.
		RelayTestServer.addUser("u1", "pw");
		RelayTestServer.addUser("d1", "pw");
		RelayTestServer.start(RELAY, MASTER, true);
		u1 = RelayTestServer.login("u1");
		u2 = RelayTestServer.login("u2");
		d1 = RelayTestServer.direct("d1");
		other = RelayTestServer.rawRelay(OTHER);
		RelayTestServer.rawLogin(OTHER, "x1");
	}

	@AfterClass
	public static void stop()
	{
		for (TestClient client : new TestClient[] {u1, u2, d1, other}) client.close();
	}

	@Test
	public void messagesReachLocalMasterAndOtherRelayUsers() throws Exception
	{
		u1.send(1013, "u1", "u2,x1,d1", "1", "100", "hello");
		String message = "[u1][u2,x1,d1][1][100][hello]";
		assertEquals(message, u2.expect(1013).returnString());
		assertEquals(message, d1.expect(1013).returnString());
		assertEquals(message, other.expect(1013).returnString());
		other.send(1013, "x1", "u1", "1", "100", "hey");
		assertEquals("[x1][u1][1][100][hey]", u1.expect(1013).returnString());
		// A recipient the server does not know makes the message come back to the sender as 1014.
		u1.send(1013, "u1", "zz", "1", "100", "hi");
		assertEquals("[u1][zz][1][100][hi]", u1.expect(1014).returnString());
		u1.send(1013, "u1", "u2", "1", "3400", "doc");
		PacketHandler share = u2.expect(1013);
		assertTrue(share.returnString(), share.returnString().startsWith("[u1][u2][1][3400][doc][127.0.0.1][5901]["));
	}

	@Test
	public void notesAndReadReceipts() throws Exception
	{
		u1.send(1702, "u1", "t0", "u2,x1,d1", "N", "title", "msg", "");
		String note = "[u1][t0][u2,x1,d1][N][title][msg][]";
		assertEquals(note, u2.expect(1702).returnString());
		assertEquals(note, d1.expect(1702).returnString());
		assertEquals(note, other.expect(1702).returnString());
		// A read receipt from u2 at the relay and one from x1 on the other relay both reach the
		// sender u1 unchanged.
		u2.send(1705, "u1", "u2", "t0", "t1");
		assertEquals("[u1][u2][t0][t1]", u1.expect(1705).returnString());
		other.send(1705, "u1", "x1", "t0", "t2");
		assertEquals("[u1][x1][t0][t2]", u1.expect(1705).returnString());
	}

	/**
	 * Parses the next string field of an update as XML and returns its first resource element.
	 */
	static Element resource(PacketHandler update)
	{
		return (Element) XMLBuilder.parseXML(update.getString()).getElementsByTagName("resource").item(0);
	}

	@Test
	public void profileUpdatesReachRelaysAsOneResource() throws Exception
	{
		u1.send(1209, "u1", "New Name", "pw", "h1", "o1", "p1", "m1");
		PacketHandler local = u2.expect(1009);
		assertTrue(local.returnString(), local.returnString().contains("name=\"New Name\""));
		assertTrue(d1.expect(1009).returnString().contains("name=\"New Name\""));
		// Local and direct users get the change as 1009. The other relay gets 1209, whose XML
		// holds a resource with the key, name and mail.
		Element relayed = resource(other.expect(1209));
		assertEquals("u1", relayed.getAttribute("key"));
		assertEquals("New Name", relayed.getAttribute("name"));
		assertEquals("m1", relayed.getAttribute("mail"));

		d1.send(1209, "d1", "Dee", "pw", "h2", "o2", "p2", "m2");
		relayed = resource(other.expect(1209));
		assertEquals("d1", relayed.getAttribute("key"));
		assertEquals("Dee", relayed.getAttribute("name"));
	}

	@Test
	public void systemEventReachesEachUserOnce() throws Exception
	{
		TestClient monitor = new TestClient(MASTER);
		monitor.send(9000);
		// The monitor proves itself with the MD5 of admin:secret:nounce, where the nounce is the
		// single field of 998.
		String nounce = monitor.expect(998).getString();
		monitor.send(999, "admin", MD5Hash.hash("admin:secret:" + nounce));
		monitor.expect(9001);
		monitor.send(1018, "admin", "Title", "Body");
		for (TestClient client : new TestClient[] {u1, u2, d1, other})
			assertEquals("[admin][Title][Body]", client.expect(1018).returnString());
		// Everything queued for u1 up to the 5001 reply is drained, and none of it may be a second
		// 1018.
		u1.send(5000, "u1");
		PacketHandler next;
		while ((next = u1.read()).getCommand() != 5001) assertNotEquals(1018, next.getCommand());
		monitor.close();
	}

	@Test
	public void aRelayedSessionSendsAndUpdatesOnlyAsItsOwnUser() throws Exception
	{
		// This message names u2 as sender over u1's session. d1's next 1013 is the one sent as u1,
		// so the first one was not delivered.
		u1.send(1013, "u2", "d1", "1", "100", "not mine");
		u1.send(1013, "u1", "d1", "1", "100", "mine");
		assertEquals("[u1][d1][1][100][mine]", d1.expect(1013).returnString());

		u1.send(1209, "d1", "Not Mine", "pw", "h", "o", "p", "m");
		u1.send(1209, "u1", "Mine", "pw", "h", "o", "p", "m");
		assertTrue(u2.expect(1009).returnString().contains("name=\"Mine\""));
		assertTrue(d1.expect(1009).returnString().contains("name=\"Mine\""));
		assertEquals("u1", resource(other.expect(1209)).getAttribute("key"));
		// The name update sent as d1 over u1's session must leave d1's database row unchanged.
		assertNotEquals("Not Mine", MessengerServer.db_manager.getActiveDBUser("d1").name);
	}
}
