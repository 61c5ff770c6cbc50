/*
 * Starts a master messenger server and a relay pointed at it once for the whole class, then checks
 * the relay from both sides. It covers the uplink connection the master accepts, the conference
 * data the relay caches with its own address swapped in, and logins whose replies the test writes
 * itself on the master's end of the uplink. It also covers the packets the relay answers by
 * itself. All tests share the static server state set up in start, so the polling test puts
 * ProxyServer.CONFERENCE_PORT back in a finally block after changing it.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.conference.ConferenceDefinition;

import java.io.EOFException;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The relay's uplink, its cached organisation tree and conference list, a relayed session and the relay's local answers. */
public class RelayUplinkTest
{
	/**
	 * MASTER is the master's client port and RELAY the relay's; start hands MASTER to the relay as
	 * the server to connect up to.
	 */
	static final int MASTER = 22000, RELAY = 22001;
	/**
	 * Conference c1 as stored on the master; localAnswers expects the relay's 2031 reply to carry
	 * this exact string, so the two must match character for character.
	 */
	static final String ROOM = "<conference type=\"conference\"><name>Room</name><creator key=\"u1\" name=\"U1\"/>"
		+ "<members><member key=\"u1\" mode=\"manager\" name=\"U1\"/></members></conference>";

	@BeforeClass
	public static void start() throws Exception
	{
		// The second port given to the master, 22002, is the address the polling test later
		// expects the master to hand back.
		MessengerTestServer.start(MASTER, 22002);
		// The uplink test expects single_host to reach the relay, and the 1006 answer carries the
		// two URLs set here.
		MessengerServer.single_host = true;
		MessengerServer.DOWNLOAD_URL = "http://d";
		MessengerServer.HOME_URL = "http://h";
		ConferenceDefinition room = ConferenceDefinition.getInstance("c1", ROOM);
		room.server_ip = "10.0.0.1";
		room.server_port = "8003";
		ConferenceHandler.getConferenceTable().put("c1", room);
		ProxyServer.CONFERENCE_IP = "127.0.0.1";
		ProxyServer.CONFERENCE_PORT = 22003;
		// Started after the master's state is in place, since the relay's cached tree and
		// conference list come from the master.
		RelayTestServer.start(RELAY, MASTER, true);
	}

	@Test
	public void uplinkCachesTreeAndConferences() throws Exception
	{
		assertNotNull(RelayTestServer.acceptor());
		assertEquals("proxy:127.0.0.1:" + RELAY, ProxyServer.proxyChannel.key);
		assertTrue(ProxyServer.single_host);
		ConferenceDefinition room = ProxyConnector.getConference("c1");
		assertEquals("127.0.0.1", room.server_ip);
		assertEquals("22003", room.server_port);
	}

	@Test
	public void uplinkReopensWhenTheMasterDropsIt() throws Exception
	{
		ProxyConnector old = ProxyServer.proxyChannel;
		// Closing the master's end of the uplink must make the relay connect again. Waiting for a
		// channel other than the old one, plus a new acceptor on the master, shows both sides
		// reconnected before the login below relies on them.
		RelayTestServer.acceptor().close();
		RelayTestServer.waitFor(() -> ProxyServer.proxyChannel != null && ProxyServer.proxyChannel != old && RelayTestServer.acceptor() != null);
		TestClient client = RelayTestServer.login("r1");
		client.send(1006, "r1");
		// The URLs are the ones set on MessengerServer in start.
		assertEquals("[http://d][http://h]", client.expect(1007).returnString());
		client.close();
	}

	@Test
	public void loginIsRebuiltWithTheRelaysKeys() throws Exception
	{
		TestClient client = new TestClient(RELAY);
		client.send(998);
		// The 999 reply carries the nonce the relay keeps in waitingUsers; the 1001 written below
		// must quote it to be matched to this client.
		String nounce = client.expect(999).getString();
		RelayTestServer.waitFor(() -> ProxyServer.waitingUsers.containsKey(nounce));
		PacketHandler p = new PacketHandler();
		p.setCommand(1001);
		for (String field : new String[] {nounce, "u9", "U9", "2.0", "master", "sip:master", "u9", "10.1.1.1", "9", "h", "o", "p", "m", "20", "7"})
			p.putString(field);
		// Sent from the master's accepting side, so the relay receives it on its uplink.
		RelayTestServer.acceptor().sendPacket(p);
		PacketHandler reply = client.expect(1001);
		assertEquals("[u9][U9][2.0][relay][sip:127.0.0.1:5070][u9][127.0.0.1][" + client.socket.getLocalPort() + "][h][o][p][m][20][7]",
			reply.returnString());
		RelayTestServer.waitFor(() -> ProxyServer.userTable.containsKey("u9"));
		// A successful login moves the session out of waitingUsers into ProxyServer.userTable.
		assertFalse(ProxyServer.waitingUsers.containsKey(nounce));

		// logout: the master's relayed session goes too
		MessengerServer.userTable.put("u9", new SessionManager("u9", RelayTestServer.acceptor()));
		client.send(1003);
		RelayTestServer.waitFor(() -> !MessengerServer.userTable.containsKey("u9") && !ProxyServer.userTable.containsKey("u9"));
		client.close();
	}

	@Test
	public void loginErrorFromTheMasterReachesTheClient() throws Exception
	{
		TestClient client = new TestClient(RELAY);
		client.send(998);
		String nounce = client.expect(999).getString();
		RelayTestServer.waitFor(() -> ProxyServer.waitingUsers.containsKey(nounce));
		PacketHandler p = new PacketHandler();
		p.setCommand(1002);
		p.putString(nounce);
		p.putString("u8");
		// A 1002 carries nonce, user and reason; the client receives only user and reason.
		p.putString("Wrong password");
		RelayTestServer.acceptor().sendPacket(p);
		assertEquals("[u8][Wrong password]", client.expect(1002).returnString());
		client.close();
	}

	@Test
	public void duplicateLoginAtTheMasterKicksTheRelayedClient() throws Exception
	{
		TestClient client = RelayTestServer.login("u7");
		((SessionManager) MessengerServer.userTable.get("u7")).send_MessengerLogoutIndication();
		assertEquals("[u7][Logged in from another place]", client.expect(1003).returnString());
		assertClosed(client);
		RelayTestServer.waitFor(() -> !ProxyServer.userTable.containsKey("u7"));
	}

	@Test
	public void localAnswers() throws Exception
	{
		TestClient client = RelayTestServer.login("u1");
		client.send(1004, "1");
		client.expect(1005);
		client.send(5000, "u1");
		assertEquals("[u1][127.0.0.1][8005]", client.expect(5001).returnString());
		// 2030 returns the cached XML and 2040 the name with the relay's conference address; an
		// unknown key gets 2032 or 2042 with Conference not found.
		client.send(2030, "u1", "c1");
		assertEquals("[u1][c1][" + ROOM + "]", client.expect(2031).returnString());
		client.send(2030, "u1", "nope");
		assertEquals("[u1][nope][Conference not found]", client.expect(2032).returnString());
		client.send(2040, "u1", "c1");
		assertEquals("[u1][c1][Room][127.0.0.1][22003]", client.expect(2041).returnString());
		client.send(2040, "u1", "nope");
		assertEquals("[u1][nope][Conference not found]", client.expect(2042).returnString());
		// The 1009 reply holds the kind, two further fields skipped here, the list XML and a final
		// true.
		client.send(1008, "conference", "u1", "u1");
		PacketHandler list = client.expect(1009);
		assertEquals("conference", list.getString());
		list.getString();
		list.getString();
		assertTrue(list.getString().contains("key=\"c1\""));
		assertEquals("true", list.getString());
		client.close();
	}

	@Test
	public void pollingAddressWithoutLocalConferenceServerComesFromTheMaster() throws Exception
	{
		TestClient client = RelayTestServer.login("u2");
		// With CONFERENCE_PORT at -1 the relay has no local conference server, so the polling
		// address must come from the master.
		ProxyServer.CONFERENCE_PORT = -1;
		try
		{
			client.send(2040, "u2", "polling");
			// read rather than expect, so any stray packet arriving first fails the equality;
			// 22002 is the master's second port.
			assertEquals("[u2][polling][polling][127.0.0.1][22002]", client.read().returnString());
			client.send(5000, "u2");
			// Had the relay also answered with 2042, that packet would be read here instead of
			// 5001.
			assertEquals(5001, client.read().getCommand()); // no 2042 came in between
		}
		finally
		{
			ProxyServer.CONFERENCE_PORT = 22003;
		}
		client.close();
	}

	/**
	 * Reads until the server closes the connection; EOFException is the expected end, and any
	 * other IOException propagates to the test.
	 */
	static void assertClosed(TestClient client) throws IOException
	{
		try
		{
			while (true) client.read();
		}
		catch (EOFException ex)
		{
		}
	}
}
