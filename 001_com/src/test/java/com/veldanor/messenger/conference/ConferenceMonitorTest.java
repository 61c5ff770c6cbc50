/*
 * Drives the manager monitor session against a server on port 23031 whose database gets one
 * manager row; conferences are created over a web-portal link. A session opens with 9000 and gets
 * a nonce in 998. It answers 999 with the manager name and the MD5 of "name:password:nonce"; the
 * server accepts with 9001 or refuses with 9002. The tests cover the refusal, the conference and
 * member lists, live monitor reports, settings, trace lines and alarms.
 */
package com.veldanor.messenger.conference;

import static com.veldanor.messenger.conference.Conf.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.TestClient;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The manager GUI's monitor session (9000), with no messenger linked; conferences come over the web-portal link. */
public class ConferenceMonitorTest
{
	static final int PORT = 23031;
	static TestClient portal;

	@BeforeClass
	public static void start() throws Exception
	{
		Conf.start(PORT, "");
		// login() later hashes 'secret' with the nonce, which matches this row.
		ConferenceServer.db_manager.executeUpdate("INSERT INTO SP_MANAGER VALUES ('admin', 'secret', 'Admin', 'MANAGER', '', '', 'NO ALARM')");
		portal = link(PORT, 8002);
	}

	static TestClient login(String password) throws Exception
	{
		TestClient m = new TestClient(PORT);
		m.send(9000);
		String nonce = m.expect(998).getString();
		m.send(999, "admin", MD5Hash.hash("admin:" + password + ":" + nonce));
		return m;
	}

	static TestClient manager() throws Exception
	{
		TestClient m = login("secret");
		m.expect(9001);
		return m;
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		TestClient m = login("wrong");
		assertEquals("[" + ErrorMsg.PASSWD_ERROR + "]", m.expect(9002).returnString());
		// -1 means the server closed the connection after the refusal.
		assertEquals(-1, m.socket.getInputStream().read());
		m.close();
	}

	@Test
	public void conferenceListInTheGuiColumnOrderAndMembers() throws Exception
	{
		TestClient m = manager();
		String key = create(portal, xml("conference", false, "", "a:manager"));
		String audioOnly = create(portal, xml("conference", true, "<media><audio codec=\"g.711\" kbps=\"64\"/></media>"));
		TestClient a = join(PORT, "a", key);
		m.send(9400);
		List<String> list = fields(m.expect(9401));
		int i = list.indexOf(key);
		// The columns after the key are type, name, creator and "1" once a has joined; the column
		// after those is not checked.
		assertEquals(Arrays.asList(key, "conference", "Test", "c", "1"), list.subList(i, i + 5));
		assertEquals(Arrays.asList("0", "0"), list.subList(i + 6, i + 8));
		assertTrue(list.get(i + 8).contains("<media>"));
		i = list.indexOf(audioOnly);
		// Cutting everything through the last conference start tag and the end tag must leave just
		// the given audio media. The default video media that xml() adds when no media is given
		// must not appear.
		assertEquals("<media><audio codec=\"g.711\" kbps=\"64\"/></media>", list.get(i + 8).replaceAll("(?s).*<conference[^>]*>|</conference>", ""));
		m.send(9410, key);
		List<String> members = fields(m.expect(9411));
		assertEquals(Arrays.asList("a", "manager"), members.subList(0, 2));
		assertEquals("127.0.0.1", members.get(3));
		m.close();
		a.close();
	}

	@Test
	public void liveMonitorOfOneSessionOutlivesAnotherAndEndsWithTheConference() throws Exception
	{
		String key = create(portal, xml("conference", false, "", "a:manager"));
		TestClient a = join(PORT, "a", key);
		TestClient m1 = manager(), m2 = manager();
		m1.send(9413, key, "1");
		m2.send(9413, key, "5");
		// m2 starts with 5 and then sends 9416 with 1, so its reports must keep coming after m1 is
		// closed.
		m2.send(9416, key, "1");
		Thread.sleep(200);
		m1.close();
		Thread.sleep(200);
		List<String> report = until(m2, 9415, key);
		// a has sent no media, so its counters are all zero, followed by the Total row.
		assertEquals(Arrays.asList("a", "0", "0", "0", "0", "Total"), report.subList(2, 8));
		a.close();
		// a was the only member joined, so its leaving ends the conference, and m2's monitor ends
		// with 9414.
		until(m2, 9414, key);
		m2.close();
	}

	@Test
	public void monitorKeepsCountingWhenAnotherSessionStops() throws Exception
	{
		String key = create(portal, xml("conference", false, "", "a:manager"));
		TestClient a = join(PORT, "a", key);
		long ssrc = Long.parseLong(lastJoin.get(4));
		TestClient m1 = manager(), m2 = manager();
		m1.send(9413, key, "1");
		m2.send(9413, key, "1");
		until(m2, 9415, key);
		m1.send(9414, key);
		Thread.sleep(200);
		DatagramSocket udp = udp();
		char[] payload = new char[500];
		Arrays.fill(payload, 'x');
		boolean counted = false;
		// Counting may lag by a report period, so up to three 500-byte packets are sent, each
		// followed by the next report for the key, until field 3 is no longer "0".
		for (int i = 0; i < 3 && !counted; i++)
		{
			udp.send(rtp(PORT, ssrc, new String(payload)));
			counted = !until(m2, 9415, key).get(3).equals("0");
		}
		assertTrue(counted);
		udp.close();
		for (TestClient t : new TestClient[] { a, m1, m2 }) t.close();
	}

	@Test
	public void settingsTraceAndAlarms() throws Exception
	{
		TestClient m = manager();
		m.send(9003);
		String ini = fields(m.expect(9004)).get(0);
		assertTrue(ini.contains("conference.port=" + PORT));
		// The ini text is written back with a new vnc.port; field 8 of the next join reply shows
		// it was applied without a restart.
		m.send(9006, ini + "\nvnc.port=5901\n");
		m.send(9500);
		TestClient a = join(PORT, "a", create(portal, xml("conference", true, "")));
		assertEquals("5901", lastJoin.get(8));
		while (!fields(m.expect(9502)).get(0).contains(" join a:visitor")) ;
		m.send(9501);
		AlarmManager.putEvent(Alarm.getInstance(Alarm.Minor, Alarm.CONFERENCE, "test alarm", "detail"));
		List<String> alarm = fields(m.expect(9505));
		// An alarm raised in this JVM reaches the session with level Minor shown as "2", and it is
		// also stored in SP_ALARM.
		assertEquals(Arrays.asList("2", "Conference"), alarm.subList(1, 3));
		assertEquals(Arrays.asList("test alarm", "detail"), alarm.subList(4, 6));
		expectCount(1, PORT, "SELECT COUNT(*) FROM SP_ALARM WHERE MSG = 'test alarm'");
		m.close();
		a.close();
	}
}
