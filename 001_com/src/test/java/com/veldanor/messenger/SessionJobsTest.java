/*
 * Starts a messenger server, adds alice and logs her in once for the class. It then checks the
 * TURN address (5000), the portal button list, its event polling and images (1015 to 1021), and a
 * relay server connecting as a proxy. The button test writes SP_BUTTON and SP_FILE rows straight
 * through db_manager and reads replies with ServerJobs.field, which skips to the field at a given
 * index.
 */
package com.veldanor.messenger;

import static com.veldanor.messenger.ServerJobs.field;
import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.database.DBUser;

import org.junit.BeforeClass;
import org.junit.Test;

/** TURN address, portal buttons, and accepting a relay server (handshake). */
public class SessionJobsTest
{
	static final int PORT = 21540;
	/**
	 * One logged-in session shared by the tests of this class.
	 */
	static TestClient alice;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(PORT, 21541);
		ServerJobs.addUser("alice");
		alice = TestLogin.login(PORT, "alice");
	}

	@Test
	public void turnAddress() throws Exception
	{
		alice.send(5000, "alice");
		PacketHandler turn = alice.expect(5001);
		assertEquals("alice", turn.getString());
		assertEquals("127.0.0.1", turn.getString());
		assertEquals("8004", turn.getString());
	}

	@Test
	public void buttonsListEventAndImage() throws Exception
	{
		// The mail button has no event SQL and a three-byte image; the files button's SQL counts
		// the user's SP_FILE rows, with <%userid%> filled in.
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_BUTTON VALUES ('mail', '0', 'top', 'http://h/?u=<%userid%>', NULL, NULL, '1', 'k1', X'010203')");
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_BUTTON VALUES ('files', '1', 'top', 'http://h/f', "
			+ "'SELECT COUNT(*) FROM SP_FILE WHERE FILE_USER = ''<%userid%>''', '1', '2', 'k2', NULL)");
		alice.send(1015, "alice");
		PacketHandler list = alice.expect(1016);
		assertEquals("alice", list.getString());
		assertEquals("mail", list.getString());
		// Two fields are skipped, so this is the button's URL with <%userid%> replaced by alice.
		assertEquals("http://h/?u=alice", field(list, 2));
		// The key arrives as button name and key joined by '-', here mail-k1.
		assertEquals("mail-k1", list.getString());
		assertEquals("files", list.getString());

		// the event button's SQL runs 3 s after the list, then every second: 1017 on change
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_FILE VALUES ('alice', 't', 'n', '1', 'p')");
		// The count goes from 0 to 1 after the insert, which brings a 1017 with the button name
		// and the new value.
		PacketHandler event = alice.expect(1017);
		assertEquals("files", field(event, 1));
		assertEquals("1", event.getString());

		alice.send(1019, "alice", "mail");
		PacketHandler image = alice.expect(1020);
		// 1020 gives the image length, 3, and the raw bytes follow outside the packet, read with
		// readBytes.
		assertEquals("3", field(image, 2));
		assertArrayEquals(new byte[] { 1, 2, 3 }, alice.readBytes(3));
		alice.send(1019, "alice", "files");	// no image
		assertEquals("files", field(alice.expect(1021), 1));

		// a key with a quote and a password with a dollar sign are taken as text in the URL and the SQL
		MessengerServer.db_manager.executeUpdate("UPDATE SP_BUTTON SET URL = 'http://h/?u=<%userid%>&p=<%pass%>' WHERE NAME = 'mail'");
		DBUser user = new DBUser();
		user.user = "o'neil";
		user.password = "p$1";
		MessengerServer.db_manager.insertDBUser(user);
		TestClient oneil = TestLogin.login(PORT, "o'neil");
		oneil.send(1015, "o'neil");
		assertEquals("http://h/?u=o'neil&p=p$1", field(oneil.expect(1016), 4));
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_FILE VALUES ('o''neil', 't', 'n', '1', 'p')");
		// The insert doubles the quote for SQL, and the button's count for o'neil reaches 1.
		assertEquals("1", field(oneil.expect(1017), 2));
		oneil.close();
	}

	@Test
	public void relayServerHandshake() throws Exception
	{
		TestClient relay = new TestClient(PORT);
		// Command 2 names the cipher and two proxy keys; 2999 gives the relay's address and 2998
		// acknowledges it.
		relay.send(2, "AES128", "proxy:127.0.0.1:21599", "proxy:127.0.0.1:" + PORT);
		relay.send(2999, "127.0.0.1", "21599");
		relay.expect(2998);
		relay.send(9204);
		PacketHandler tree = relay.expect(9205);
		// 9205 carries the single_host flag and the organisation tree, the data a relay caches.
		assertEquals(String.valueOf(MessengerServer.single_host), tree.getString());
		assertTrue(tree.getString().contains("<organization"));
		relay.send(8200);
		assertNull(relay.expect(8201).getString());	// no conference
		// Polls up to 200 times at 10 ms, about two seconds, for the proxy to be registered.
		for (int i = 0; i < 200 && MessengerServer.proxyTable.isEmpty(); i++) Thread.sleep(10);
		assertTrue(MessengerServer.proxyTable.containsKey("proxy:127.0.0.1:21599"));	// the key the relay uses
		relay.close();
	}
}
