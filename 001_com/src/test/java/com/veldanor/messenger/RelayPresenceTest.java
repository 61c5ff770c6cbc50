/*
 * Runs a master and a relay, loading an organisation tree with two groups, and checks presence
 * across them. A relay user's subscribe is answered with the tree wrapped in a messenger element
 * together with presence data. Status changes from a relay user, a direct user and a user of a
 * second raw relay reach the others. Closing a direct client shows it as offline to the rest.
 * Other tests check that buddy and phonebook replies arrive without that wrapper, that another
 * 1009 event from the master reaches the relayed user unchanged, and that a logout reaches local
 * users while the uplink field is cleared.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.database.DBOrganization;

import org.junit.BeforeClass;
import org.junit.Test;

/** Relayed presence: SUBSCRIBE wrapped with the relay's organisation copy, PUBLISH to local users, the master, its clients and other relays. */
public class RelayPresenceTest
{
	static final int MASTER = 22040, RELAY = 22041, OTHER = 22042;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22043);
		// as the shipped messenger.ini, with a tree that has groups under its root
		MessengerServer.single_host = true;
		DBOrganization.loadXML("<?xml version=\"1.0\"?>\n<organization name=\"top group\"><group name=\"Sales\"><resource key=\"u1\"/>"
			+ "<resource key=\"u2\"/></group><group name=\"HQ\"><resource key=\"d1\"/></group></organization>");
		// b1 gets a row so that u3 can add it as a buddy in the second test.
		RelayTestServer.addUser("b1", "pw");
		RelayTestServer.start(RELAY, MASTER, true);
	}

	/**
	 * Builds the status XML that a client publishes and that the others should receive unchanged.
	 */
	static String status(String user, String status)
	{
		return "<presence><resource key=\"" + user + "\" status=\"" + status + "\"/></presence>";
	}

	/**
	 * Subscribes a user to its own presence and checks that the first three fields of the 1009
	 * reply echo the request. It returns the fourth field.
	 */
	static String subscribe(TestClient client, String user) throws Exception
	{
		client.send(1008, "presence", user, user);
		PacketHandler reply = client.expect(1009);
		assertEquals("presence", reply.getString());
		assertEquals(user, reply.getString());
		assertEquals(user, reply.getString());
		return reply.getString();
	}

	@Test
	public void presenceCrossesRelayMasterAndOtherRelays() throws Exception
	{
		TestClient u1 = RelayTestServer.login("u1"), u2 = RelayTestServer.login("u2"), d1 = RelayTestServer.direct("d1");
		TestClient other = RelayTestServer.rawRelay(OTHER);
		RelayTestServer.rawLogin(OTHER, "x1");
		String tree = subscribe(u1, "u1");
		// u1's reply is checked for the XML declaration, the messenger wrapper around the named
		// root group and presence data.
		assertTrue(tree, tree.startsWith("<?xml") && tree.contains("<messenger><organization name=\"top group\">") && tree.contains("<presence"));
		subscribe(u2, "u2");
		subscribe(d1, "d1");
		subscribe(other, "x1");

		u1.send(1010, "u1", status("u1", "online"));
		assertEquals("[presence][u2][u1][" + status("u1", "online") + "]", u2.expect(1009).returnString());
		assertEquals("[presence][d1][u1][" + status("u1", "online") + "]", d1.expect(1009).returnString());
		// The other relay is addressed by its proxy key in the second field, not by x1.
		assertEquals("[presence][proxy:127.0.0.1:" + OTHER + "][u1][" + status("u1", "online") + "]", other.expect(1009).returnString());

		other.send(1010, "x1", status("x1", "busy"));
		assertEquals("[presence][u1][x1][" + status("x1", "busy") + "]", u1.expect(1009).returnString());
		assertEquals("[presence][u2][x1][" + status("x1", "busy") + "]", u2.expect(1009).returnString());

		d1.send(1010, "d1", status("d1", "away"));
		assertEquals("[presence][u1][d1][" + status("d1", "away") + "]", u1.expect(1009).returnString());
		assertEquals("[presence][u2][d1][" + status("d1", "away") + "]", u2.expect(1009).returnString());
		d1.close();
		// Closing d1 without a logout still brings u2 a 1009 that marks d1 offline.
		PacketHandler offline = u2.expect(1009);
		assertEquals("presence", offline.getString());
		assertEquals("u2", offline.getString());
		assertEquals("d1", offline.getString());
		assertTrue(offline.getString().contains("status=\"offline\""));
		u1.close();
		u2.close();
		other.close();
	}

	@Test
	public void buddyAndPhoneBookNoticesGoOnUnwrappedAndTheQueryIsAnswered() throws Exception
	{
		TestClient u3 = RelayTestServer.login("u3");
		u3.send(1200, "u3", "b1", "Friends");
		PacketHandler buddy = u3.expect(1009);
		// The buddy reply's XML names b1 alone, with no status and no messenger wrapper.
		assertEquals("[presence][u3][b1][<?xml version=\"1.0\"?>\n<presence><resource key=\"b1\"/></presence>]", buddy.returnString());
		u3.send(1300, "u3", "<phonebook name=\"Bob\" group=\"Friends\" home=\"1\"/>");
		PacketHandler phonebook = u3.expect(1009);
		// Skips the first three fields to reach the XML.
		for (int i = 0; i < 3; i++) phonebook.getString();
		String xml = phonebook.getString();
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<phonebook") && xml.contains("name=\"Bob\"") && !xml.contains("<messenger>"));
		// the query gets the same empty 1306 as a direct client's
		u3.send(1305, "u3", "private");
		u3.expect(1306, (String) null);
		u3.close();
	}

	@Test
	public void aNoticeOfAnotherEventGoesOnToTheRelayedUser() throws Exception
	{
		TestClient u5 = RelayTestServer.login("u5");
		PacketHandler notice = new PacketHandler();
		notice.setCommand(1009);
		for (String field : new String[] {"conference", "u5", "u5", "<list/>", "true"}) notice.putString(field);
		// The notice is sent from the master's end of the uplink, so it reaches the relay as if
		// the master had sent it.
		RelayTestServer.acceptor().sendPacket(notice);
		assertEquals("[conference][u5][u5][<list/>][true]", u5.expect(1009).returnString());
		u5.close();
	}

	@Test
	public void logoutWhileTheUplinkIsDownStillReachesLocalUsers() throws Exception
	{
		TestClient u6 = RelayTestServer.login("u6"), u7 = RelayTestServer.login("u7");
		u6.send(1010, "u6", status("u6", "online"));
		ProxyConnector uplink = ProxyServer.proxyChannel;
		// Clearing the uplink field makes the relay act as if the uplink were down. The finally
		// block restores it so later tests keep their uplink.
		ProxyServer.proxyChannel = null;
		try
		{
			u6.send(1003);
			// The XML declaration is stripped before the comparison, so the check passes with or
			// without it.
			assertEquals("[presence][u7][u6][" + status("u6", "offline") + "]", u7.expect(1009).returnString().replace("<?xml version=\"1.0\"?>\n", ""));
		}
		finally
		{
			ProxyServer.proxyChannel = uplink;
		}
		u7.close();
	}
}
