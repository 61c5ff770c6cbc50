/*
 * Runs a master and a relay, with u1 logged in through the relay, and checks that requests sent to
 * the relay bring the master's replies back to the right client. The requests cover buddy lookups,
 * a 1500 echo, the button list and a button image whose raw bytes follow the header. The last test
 * checks that a key with a quote and a password with a dollar sign reach button URLs and queries
 * as plain text.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.TestClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Plain requests forwarded to the master and their replies routed back by user key; button images over the uplink. */
public class RelayRequestTest
{
	static final int MASTER = 22080, RELAY = 22081;
	/**
	 * The image has zero bytes inside it and ends in 9. A reader that stopped at a zero or
	 * miscounted the length would fail the byte comparison and misread the next framed reply.
	 */
	static final byte[] IMAGE = {1, 2, 3, 4, 5, 0, 0, 0, 9};
	static TestClient u1;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22083);
		RelayTestServer.addUser("u1", "pw");
		RelayTestServer.addUser("b1", "pw");
		// A prepared statement lets the image go into the last column as bytes.
		try (Connection db = DriverManager.getConnection(MessengerServer.DB_URL);
			PreparedStatement insert = db.prepareStatement("INSERT INTO SP_BUTTON VALUES ('btn', '0', '0', 'http://x', '', NULL, '1', '7', ?)"))
		{
			insert.setBytes(1, IMAGE);
			insert.executeUpdate();
		}
		RelayTestServer.start(RELAY, MASTER, true);
		u1 = RelayTestServer.login("u1");
	}

	@AfterClass
	public static void stop()
	{
		u1.close();
	}

	@Test
	public void requestsAreForwardedAndRepliesRoutedBack() throws Exception
	{
		u1.send(1198, "key", "b1");
		assertEquals("[b1][B1][resource]", u1.expect(1199).returnString());
		u1.send(1198, "key", "nobody");
		assertEquals("[key][nobody][Buddy not found]", u1.expect(1197).returnString());
		u1.send(1500, "u1");
		assertEquals("[u1]", u1.expect(1501).returnString());
		u1.send(1015, "u1");
		assertEquals("[u1][btn][0][0][http://x][btn-7]", u1.expect(1016).returnString());
	}

	@Test
	public void buttonImageCrossesTheUplink() throws Exception
	{
		u1.send(1019, "u1", "btn");
		assertEquals("[u1][btn][9]", u1.expect(1020).returnString());
		assertArrayEquals(IMAGE, u1.readBytes(IMAGE.length));
		u1.send(1019, "u1", "none");
		// The reply for an unknown button is read with read() instead of expect, since only its
		// first two fields are checked.
		assertTrue(u1.read().returnString().startsWith("[u1][none]"));
		u1.send(1500, "u1");
		assertEquals("[u1]", u1.read().returnString()); // the uplink still frames packets right
	}

	@Test
	public void buttonKeyAndPasswordTakenAsText() throws Exception
	{
		RelayTestServer.addUser("o'hara", "p$1");
		TestClient user = RelayTestServer.login("o'hara");
		// The URL holds the <%userid%> and <%pass%> placeholders. The 1016 reply shows them filled
		// with the key and the password exactly as given.
		MessengerServer.db_manager.executeUpdate("UPDATE SP_BUTTON SET URL = 'http://x/?u=<%userid%>&p=<%pass%>' WHERE NAME = 'btn'");
		// The query puts the key inside SQL quotes. A 1017 count of 1 shows the quote in o'hara
		// did not break it.
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_BUTTON VALUES ('cnt', '1', '0', 'http://y', "
			+ "'SELECT COUNT(*) FROM SP_USER WHERE USER_ID = ''<%userid%>''', '1', '2', '8', NULL)");
		try
		{
			user.send(1015, "o'hara");
			assertEquals("[o'hara][btn][0][0][http://x/?u=o'hara&p=p$1][btn-7][cnt][1][0][http://y][cnt-8]", user.expect(1016).returnString());
			assertEquals("[o'hara][cnt][1]", user.expect(1017).returnString());
		}
		finally
		{
			// Restores both rows, because the other tests in this class expect the original button
			// list.
			MessengerServer.db_manager.executeUpdate("UPDATE SP_BUTTON SET URL = 'http://x' WHERE NAME = 'btn'");
			MessengerServer.db_manager.executeUpdate("DELETE FROM SP_BUTTON WHERE NAME = 'cnt'");
			user.close();
		}
	}
}
