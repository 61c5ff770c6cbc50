/*
 * Starts a server on port 23001 whose database already holds two scheduled conferences, one
 * running and one past its end, and links to it as the messenger with 8000. Replies use the
 * request command plus 1 for success and plus 2 for a refusal, and status pushes come as 8100 with
 * the key and a state. The tests cover restoring at start, create, update, info, member lists,
 * delete, unique keys and refusals. They also cover deletes and scheduled ends of running
 * conferences, and the same administration over the web-portal and HTTP links.
 */
package com.veldanor.messenger.conference;

import static com.veldanor.messenger.conference.Conf.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.TestClient;

import java.io.EOFException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server's start and the messenger / web-portal links: conference create, update, info, delete and the schedule. */
public class ConferenceServerTest
{
	static final int PORT = 23001;
	/**
	 * Hand-made keys in the form "n@address#port" for rows written before the server starts.
	 */
	static final String KEEP = "1@127.0.0.1#" + PORT, EXPIRED = "2@127.0.0.1#" + PORT;
	static TestClient msgr;

	static String times(long start, long end)
	{
		return "<start_time>" + start + "</start_time><end_time>" + end + "</end_time>";
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// The database is opened before the server starts so the rows are there when it reads
		// them. DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes,
		// and INIT creates the schema first.
		try (Connection c = DriverManager.getConnection(dbUrl(PORT)))
		{
			long now = System.currentTimeMillis();
			c.createStatement().executeUpdate("INSERT INTO SP_CONFERENCE VALUES ('" + KEEP + "', '127.0.0.1', '" + PORT + "', '"
					+ xml("conference", false, times(now, now + 3600000), "a:manager") + "')");
			c.createStatement().executeUpdate("INSERT INTO SP_CONFERENCE VALUES ('" + EXPIRED + "', '127.0.0.1', '" + PORT + "', '"
					+ xml("conference", false, times(now - 7200000, now - 3600000), "a:manager") + "')");
		}
		Conf.start(PORT, "");
		msgr = link(PORT, 8000);
	}

	@Test
	public void startRestoresScheduledConferencesAndListsThem() throws Exception
	{
		msgr.send(8200);
		List<String> list = fields(msgr.expect(8201));
		assertTrue(list.toString(), list.contains(KEEP));
		assertFalse(list.contains(EXPIRED));
		// The expired row is not only left out of the list but deleted.
		expectCount(0, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE WHERE CONFERENCE_KEY = '" + EXPIRED + "'");
	}

	@Test
	public void createUpdateInfoMembersAndDelete() throws Exception
	{
		long now = System.currentTimeMillis();
		String xml = xml("conference", false, times(now - 1000, now + 3600000), "a:manager", "b:member");
		msgr.send(2000, "c", "Test", xml);
		List<String> created = until(msgr, 2001, "c");
		String key = created.get(2);
		// The 2001 reply holds creator, name, key, address, port, the start time from the
		// definition, and the definition itself.
		assertEquals(Arrays.asList("c", "Test", key, "127.0.0.1", String.valueOf(PORT), String.valueOf(now - 1000), xml), created);
		until(msgr, 8100, key, "ready");
		expectCount(1, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE WHERE CONFERENCE_KEY = '" + key + "'");

		msgr.send(2020, "x", key, xml);
		// Only the creator may update; another user gets PRIVILEGE_ERROR in the 2022 reply.
		assertEquals(ErrorMsg.PRIVILEGE_ERROR, until(msgr, 2022, "x").get(2));
		String xml2 = xml.replace("<name>Test</name>", "<name>Renamed</name>");
		msgr.send(2020, "c", key, xml2);
		assertEquals(Arrays.asList("c", key, xml2, "127.0.0.1", String.valueOf(PORT)), until(msgr, 2021, "c"));
		expectCount(1, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE WHERE XML LIKE '%Renamed%'");

		msgr.send(2030, "c", key);
		assertEquals(xml2, until(msgr, 2031, "c").get(2));
		msgr.send(9410, "c", key);
		// Each member appears as key, name, mode and "FALSE", since no one has joined; the session
		// tests see "TRUE" for joined members.
		assertEquals(Arrays.asList("c", key, "a", "A", "manager", "FALSE", "b", "B", "member", "FALSE"), until(msgr, 9411, "c"));

		msgr.send(2010, "c", key);
		until(msgr, 8100, key, "closed");
		until(msgr, 2011, "c", key);
		expectCount(0, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE WHERE CONFERENCE_KEY = '" + key + "'");
	}

	@Test
	public void keysStayUniqueAndAListedCreatorStartsAtZero() throws Exception
	{
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < 1000; i++) assertTrue(keys.add(ConferenceServer.getConferenceKey()));
		msgr.send(2000, "c", "Now", xml("conference", true, "", "c:manager"));
		// With no start_time in the definition, the start field of the 2001 reply is "0".
		assertEquals("0", until(msgr, 2001, "c", "Now").get(5));
	}

	@Test
	public void unknownKeysAndBadDefinitionsAreRefused() throws Exception
	{
		for (int command : new int[] { 2010, 2020, 2030, 9410 })
		{
			msgr.send(command, "c", "nokey", xml("conference", true, ""));
			assertEquals(ErrorMsg.ROOM_FIND_ERROR, until(msgr, command + 2, "c").get(2));
		}
		msgr.send(2000, "c", "Bad", "<conference");
		// A definition that cannot be parsed is refused with 2002, which echoes the name at field
		// 1.
		assertEquals("Bad", until(msgr, 2002, "c").get(1));
	}

	@Test
	public void deleteOfARunningConferenceWarnsMembersThenCloses() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member"));
		TestClient a = join(PORT, "a", key);
		until(msgr, 8100, key, "open");
		TestClient b = join(PORT, "b", key);
		msgr.send(2020, "c", key, xml("conference", true, ""));
		// A conference with members joined cannot be updated.
		assertEquals(ErrorMsg.ROOM_USE_ERROR, until(msgr, 2022, "c").get(2));
		msgr.send(2010, "c", key);
		until(msgr, 2011, "c");
		// Each member is warned with 3008 and 0 time left before the conference closes.
		assertEquals(Arrays.asList(key, "0"), until(a, 3008, key));
		until(b, 3008, key);
		until(msgr, 8100, key, "closed");
		assertClosed(a);
		expectCount(1, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE_LOG WHERE CONFERENCE_KEY = '" + key + "'");
		b.close();
	}

	/**
	 * Reads until the server closes the socket: readInt throws EOFException at the end of the
	 * stream, while an open but silent socket times out after 5 seconds and fails the test.
	 */
	static void assertClosed(TestClient c) throws Exception
	{
		try
		{
			while (true) c.read();
		}
		catch (EOFException ex)
		{
		}
	}

	@Test
	public void scheduledConferenceTellsTimeLeftIsExtendedAndClosesAtItsEnd() throws Exception
	{
		long now = System.currentTimeMillis();
		String key = create(msgr, xml("conference", false, times(now - 1000, now + 1500), "a:manager"));
		TestClient a = join(PORT, "a", key);
		long left = Long.parseLong(until(a, 3008, key).get(1));
		// The end was 1500 ms after creation, so the time left reported at join lies in (0, 1500].
		assertTrue(left > 0 && left <= 1500);
		a.send(3009, "a", "1000");
		assertEquals(Arrays.asList("a", "1000"), fields(a.expect(3009)));
		until(msgr, 8100, key, "closed");
		// The 1500 ms plus the 1000 ms extension, less some slack for timing, gives 2400 ms;
		// closing no sooner shows the extension took effect.
		assertTrue(System.currentTimeMillis() - now >= 2400);
		assertClosed(a);
		expectCount(0, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE WHERE CONFERENCE_KEY = '" + key + "'");
	}

	@Test
	public void webPortalLinkAdministersConferencesAndTellsTheMessenger() throws Exception
	{
		HttpClient http = new HttpClient("127.0.0.1", 8080);
		assertTrue(http.open("127.0.0.1", PORT));
		String xml = xml("conference", true, "", "c:manager");
		// The HTTP client creates the conference, and the messenger link is told of it with a 2001
		// as for its own creates.
		String key = http.putConference("c", "Web", xml);
		assertEquals(key, until(msgr, 2001, "c").get(2));

		TestClient portal = link(PORT, 8002);
		portal.send(2020, "c", key, xml);
		assertEquals(key, until(portal, 2021, "c").get(1));
		// An update on the portal link is answered there and also pushed to the messenger.
		assertEquals(key, until(msgr, 2021, "c").get(1));
		portal.send(2030, "c", key);
		assertEquals(xml, until(portal, 2031, "c").get(2));
		portal.send(8200);
		assertTrue(fields(portal.expect(8201)).contains(key));
		portal.send(9410, "c", key);
		assertEquals(Arrays.asList("c", key, "c", "C", "manager", "FALSE"), until(portal, 9411, "c"));

		http.removeConference("c", key);
		until(msgr, 8100, key, "closed");
		portal.close();
		http.close();
	}
}
