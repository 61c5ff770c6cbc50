/*
 * Tests the messenger's link to a real conference server that runs in-process on 127.0.0.1. The
 * methods run in name order (a_ to f_) and share the clients logged in once, the link in
 * MessengerServer.conferenceHandler and the conference server's static state. The first test sees
 * the errors given while no link exists. Later tests start the server, wait for the link and
 * create, read, update and delete a conference through alice while bob and carol receive the
 * pushes. The last tests feed an unreadable definition from the server side and drop the link to
 * see it reopen.
 */
package com.veldanor.messenger;

import static com.veldanor.messenger.ServerJobs.field;
import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.conference.ConferenceServer;
import com.veldanor.messenger.conference.FileFolder;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The link to the real conference server (started here on 127.0.0.1 as its main
 * would, without ini/conference.ini): 8000/8200 link, create/update/delete, info/address/members,
 * status and invitations pushed to the members; the dead link and the reconnect.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConferenceLinkTest
{
	/**
	 * CONF is both the port the messenger dials for its conference link and the port the
	 * conference server is bound to here.
	 */
	static final int PORT = 21520, CONF = 21521;
	/**
	 * Logged in once in start and kept for every test, so a packet one test leaves unread would be
	 * met by the next test's expect.
	 */
	static TestClient alice, bob, carol;

	/**
	 * Alice is manager and bob is member, and only the name varies, so the string can be compared
	 * whole with what 2031 returns.
	 */
	static String xml(String name)
	{
		return "<conference type=\"conference\"><name>" + name + "</name><creator key=\"alice\" name=\"Alice\"/>"
			+ "<members><member key=\"alice\" name=\"Alice\" mode=\"manager\"/><member key=\"bob\" name=\"Bob\" mode=\"member\"/></members>"
			+ "<media><audio codec=\"g.723\" kbps=\"5.3\"/><video codec=\"h.263\"><manager transport=\"udp\" size=\"176x144\" frame_rate=\"15\" kbps=\"64\"/>"
			+ "<member transport=\"udp\" size=\"176x144\" frame_rate=\"15\" kbps=\"64\"/></video></media></conference>";
	}

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(PORT, CONF);
		for (String user : new String[] { "alice", "bob", "carol" }) ServerJobs.addUser(user);
		alice = TestLogin.login(PORT, "alice");
		bob = TestLogin.login(PORT, "bob");
		carol = TestLogin.login(PORT, "carol");
	}

	/** What ConferenceServer.main sets up, bound to 127.0.0.1, with a conference already there. */
	static void startConferenceServer() throws Exception
	{
		ConferenceServer.SERVER_IP = "127.0.0.1";
		ConferenceServer.SERVER_PORT = CONF;
		// Each conference port gets its own document folder under target.
		FileFolder.FILE_ROOT = "target/document-" + CONF + "/";
		ConferenceServer server = new ConferenceServer();
		ServerSocketChannel channel = ServerSocketChannel.open();
		channel.socket().bind(new InetSocketAddress("127.0.0.1", CONF));
		// The channel is bound first and then set into the private field, because run uses that
		// channel rather than binding one itself.
		Field field = ConferenceServer.class.getDeclaredField("server_channel");
		field.setAccessible(true);
		field.set(server, channel);
		// The key has the form name@ip#port. This conference already exists when the link opens,
		// so its list must reach bob as a member.
		ConferenceDefinition old = ConferenceDefinition.getInstance("old@127.0.0.1#" + CONF, xml("old"));
		old.server_ip = "127.0.0.1";
		old.server_port = String.valueOf(CONF);
		ConferenceServer.putConference(old);
		Thread thread = new Thread(server::run, "ConferenceServer-" + CONF);
		// Daemon, so the accept loop does not keep the JVM alive once the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Polls up to 300 times, 10 ms apart, which is about 3 seconds, for a handler that is set and
	 * differs from old; passing null accepts the first one.
	 */
	static ConferenceHandler awaitLink(ConferenceHandler old) throws Exception
	{
		for (int i = 0; i < 300; i++, Thread.sleep(10))
		{
			ConferenceHandler link = MessengerServer.conferenceHandler;
			if (link != null && link != old) return link;
		}
		throw new AssertionError("conference link not open");
	}

	@Test
	public void a_deadLinkAnswersSessionError() throws Exception
	{
		MessengerServer.openConferenceHandler();	// nothing listens yet: retried in 10 s
		Thread.sleep(200);
		// With nothing listening the attempt fails and leaves the handler null.
		assertNull(MessengerServer.conferenceHandler);
		// Every conference request is still answered, as its error code: create echoes the user
		// and name with the reason, while delete and update give back the key.
		alice.send(2000, "alice", "room", xml("room"));
		PacketHandler error = alice.expect(2002);
		assertEquals("alice", error.getString());
		assertEquals("room", error.getString());
		assertEquals("Conference server not connected", error.getString());
		alice.send(2010, "alice", "k");
		assertEquals("k", field(alice.expect(2012), 1));
		alice.send(2020, "alice", "k", "<conference/>");
		assertEquals("k", field(alice.expect(2022), 1));
	}

	@Test
	public void b_linkOpensAndLoadsTheList() throws Exception
	{
		startConferenceServer();
		MessengerServer.openConferenceHandler();
		// The conference server sends its list as soon as the link opens; bob, a member of "old",
		// gets it as 1009.
		awaitLink(null);
		assertTrue(field(bob.expect(1009), 3).contains("old@127.0.0.1#" + CONF));	// 8201 list, bob a member
		assertNotNull(ConferenceHandler.getConference("old@127.0.0.1#" + CONF));
	}

	@Test
	public void c_createInfoAddressMembersUpdateDelete() throws Exception
	{
		alice.send(2000, "alice", "room", xml("room"));
		PacketHandler created = alice.expect(2001);
		assertEquals("alice", created.getString());
		assertEquals("room", created.getString());
		// The key is made by the conference server and is learnt only from this reply; the
		// following tests use it.
		String key = created.getString();
		assertEquals("127.0.0.1", created.getString());
		// Creating a conference pushes the updated list to bob, a member; the third field is
		// skipped and the fourth holds the list.
		PacketHandler notify = bob.expect(1009);
		assertEquals("conference", notify.getString());
		assertEquals("bob", notify.getString());
		notify.getString();
		assertTrue(notify.getString().contains(key));
		assertEquals("true", notify.getString());
		assertTrue(field(bob.expect(1009), 3).contains("<status>ready</status>"));	// 8100 status push

		alice.send(2030, "alice", key);
		assertEquals(xml("room"), field(alice.expect(2031), 2));
		alice.send(2040, "alice", key);
		PacketHandler address = alice.expect(2041);
		assertEquals("room", field(address, 2));
		assertEquals(String.valueOf(CONF), field(address, 1));	// name, ip, port
		alice.send(9410, "alice", key);
		PacketHandler members = alice.expect(9411);
		assertEquals("alice", field(members, 2));
		assertEquals("bob", field(members, 3));	// key, name, mode, joined

		alice.send(2020, "alice", key, xml("renamed"));
		assertEquals(key, field(alice.expect(2021), 1));
		while (!field(bob.expect(1009), 3).contains("renamed")) ;	// table updated
		alice.send(2040, "alice", key);
		assertEquals("renamed", field(alice.expect(2041), 2));

		alice.send(2010, "alice", key);
		assertEquals(key, field(alice.expect(2011), 1));
		// After the delete, an info request for the same key is answered 2032.
		alice.send(2030, "alice", key);
		assertEquals(key, field(alice.expect(2032), 1));
	}

	@Test
	public void d_invitationFromTheConferenceReachesTheInvitee() throws Exception
	{
		String key = "old@127.0.0.1#" + CONF;
		// Connects straight to the conference server as a member would, not through the messenger.
		TestClient member = new TestClient(CONF);
		member.send(3000, "alice", "Alice", "sip:alice", key, "1", "1");
		member.expect(3001);
		member.send(3006, "alice", "Alice", key, "old", "carol", "Carol", "member");
		// The invitation reaches carol through the link. Carol then gets a list that now holds the
		// conference, and the messenger's copy counts her as a member.
		PacketHandler invite = carol.expect(3006);
		assertEquals("alice", invite.getString());
		assertEquals(key, field(invite, 1));
		assertEquals("carol", field(invite, 1));
		PacketHandler list = carol.expect(1009);
		assertTrue(field(list, 3).contains(key));
		assertTrue(ConferenceHandler.getConference(key).hasMember("carol"));
		member.close();
	}

	@Test
	public void e_unreadableDefinitionIsAnswered() throws Exception
	{
		PacketHandler bad = new PacketHandler();
		bad.setCommand(2001);
		// The last field is cut-off XML, so the messenger cannot read the definition; it answers
		// alice 2002 with the conference name.
		for (String s : new String[] { "alice", "broken", "k@127.0.0.1#1", "127.0.0.1", "1", "0", "<conference" }) bad.putString(s);
		// Sent from the conference server's side of the link, as though the server itself had
		// answered.
		ConferenceServer.socketHandler.sendPacket(bad);
		PacketHandler error = alice.expect(2002);
		assertEquals("alice", error.getString());
		assertEquals("broken", error.getString());
	}

	@Test
	public void f_droppedLinkReconnects() throws Exception
	{
		ConferenceHandler old = MessengerServer.conferenceHandler;
		// Closing the server's side ends the messenger's handler; the test passes only once a new
		// handler, different from old, is in place.
		ConferenceServer.socketHandler.close();
		awaitLink(old);
	}
}
