/*
 * Runs an origin ConferenceServer on port 23041 in this JVM and a ProxyServer process on 23042,
 * which has its own copy of the settings and its own in-memory database. Members join at either
 * end. The tests check that manager logins at the relay are refused and that joins, chat, RTP and
 * leaves cross between the two ends. They also check that two first joins at the relay land in one
 * conference and that files move in both directions.
 */
package com.veldanor.messenger.conference;

import static com.veldanor.messenger.conference.Conf.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.TestClient;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The conference relay: a ProxyServer process in front of the origin ConferenceServer (no messenger linked). */
public class ConferenceProxyTest
{
	static final int PORT = 23041, PROXY = 23042;
	static TestClient portal;
	static Process proxy;

	@BeforeClass
	public static void start() throws Exception
	{
		Conf.start(PORT, "");
		portal = link(PORT, 8002);
		proxy = startProxy(PROXY);
	}

	@AfterClass
	public static void stop()
	{
		// The relay is a separate process, so it has to be destroyed to stop it.
		proxy.destroy();
	}

	@Test
	public void monitorRefusesAManagerNotInTheRelaysDatabase() throws Exception
	{
		TestClient m = new TestClient(PROXY);
		m.send(9000);
		String nonce = m.expect(998).getString();
		m.send(999, "admin", MD5Hash.hash("admin:secret:" + nonce));
		// No manager row is inserted for this class, so the 9002 refusal names an unknown user
		// rather than a wrong password.
		assertEquals("[" + ErrorMsg.USER_FIND_ERROR + "]", m.expect(9002).returnString());
		m.close();
	}

	@Test
	public void joinChatMediaAndLeaveThroughTheRelay() throws Exception
	{
		String key = create(portal, xml("conference", false, "", "a:manager", "p:member", "q:member"));
		TestClient a = join(PORT, "a", key);
		long ssrcA = Long.parseLong(lastJoin.get(4));
		TestClient p = join(PROXY, "p", key);
		// The relay's join reply carries the conference as held at the origin, with a as manager.
		assertEquals(Arrays.asList("p", key, "a", "a"), lastJoin.subList(0, 4));
		long ssrcP = Long.parseLong(lastJoin.get(4));
		// a, at the origin, is told of p's join through the relay.
		assertTrue(until(a, 3003, "a", key).get(2).contains("key=\"p\""));
		TestClient q = join(PROXY, "q", key);
		assertTrue(lastMembers.get(2).contains("key=\"q\""));

		p.send(3200, "p", "a", "hello a");
		assertEquals("hello a", fields(a.expect(3200)).get(2));
		a.send(3200, "a", "", "hello all");
		assertEquals("hello all", fields(p.expect(3200)).get(2));
		assertEquals("hello all", fields(q.expect(3200)).get(2));

		DatagramSocket udpA = udp(), udpP = udp();
		// An empty packet first makes a's UDP address known to the origin, and the pause gives it
		// time before p's media has to reach a.
		udpA.send(rtp(PORT, ssrcA, ""));
		Thread.sleep(100);
		udpP.send(rtp(PROXY, ssrcP, "from p"));
		assertEquals("from p", payload(udpA));
		udpA.send(rtp(PORT, ssrcA, "from a"));
		assertEquals("from a", payload(udpP));
		udpA.close();
		udpP.close();

		// Both a leave packet and a dropped connection at the relay are told to the members at the
		// other end.
		q.send(3004, "q");
		assertEquals(Arrays.asList("q"), fields(a.expect(3004)));
		assertEquals(Arrays.asList("q"), fields(p.expect(3004)));
		p.close();
		assertEquals(Arrays.asList("p"), fields(a.expect(3004)));
		a.close();
		q.close();
	}

	@Test
	public void twoFirstJoinsAtOnceShareOneRelayedConference() throws Exception
	{
		String key = create(portal, xml("conference", false, "", "a:manager", "p:member", "q:member"));
		TestClient p = new TestClient(PROXY), q = new TestClient(PROXY);
		p.send(3000, "p", "P", "sip:p", key, "TRUE", "TRUE");
		q.send(3000, "q", "Q", "sip:q", key, "TRUE", "TRUE");
		// Both joins go out before either reply is read, so the relay meets this conference for
		// the first time twice at once.
		for (TestClient c : new TestClient[] { p, q })
		{
			c.expect(3001);
			c.expect(3003);
		}
		for (String user : new String[] { "p", "q" })
		{
			// Each member then opens a file channel at the relay and asks for a missing file. A
			// 4102 refusal that echoes user, key and name shows the relay found the conference for
			// both members.
			TestClient f = channel(PROXY, user, key, 4);
			f.send(4100, user, key, "none.txt");
			f.expect(4102, user, key, "none.txt");
			f.close();
		}
		p.close();
		q.close();
	}

	@Test
	public void filesUploadAndDownloadThroughTheRelay() throws Exception
	{
		String key = create(portal, xml("conference", false, "", "a:manager", "p:member"));
		TestClient a = join(PORT, "a", key);
		TestClient fa = channel(PORT, "a", key, 4);
		fa.send(4000, "a", key, "early.txt", "5");
		fa.expect(4001);
		// The body goes as raw bytes on the file channel, with no framing, right after the 4001
		// grant.
		fa.socket.getOutputStream().write("early".getBytes(StandardCharsets.UTF_8));
		fa.send(4003, "a", key, "early.txt", "1");
		fa.expect(4003);
		// Announcing on the join connection is what makes the file listed and downloadable.
		a.send(4003, "a", key, "early.txt", "1");
		a.send(4300, "a", key);
		assertEquals(Arrays.asList("a", key, "early.txt"), fields(a.expect(4301)));

		// the relay has no copy of a file announced before it joined: it fetches it from the origin
		TestClient p = join(PROXY, "p", key);
		TestClient fp = channel(PROXY, "p", key, 4);
		fp.send(4100, "p", key, "early.txt");
		// The reply gives the file's fields ending with size 5, and then the raw body follows.
		assertEquals(Arrays.asList("p", key, "early.txt", "1", "5"), fields(fp.expect(4101)));
		assertEquals("early", new String(fp.readBytes(5), StandardCharsets.UTF_8));

		// an upload at the relay is granted once and its body reaches the origin
		fp.send(4000, "p", key, "late.txt", "4");
		assertEquals(Arrays.asList("p", key, "late.txt"), fields(fp.expect(4001)));
		fp.socket.getOutputStream().write("late".getBytes(StandardCharsets.UTF_8));
		fp.send(4003, "p", key, "late.txt", "1");
		assertEquals(4003, fp.read().getCommand());
		File atOrigin = new File("document/" + key + "/late.txt");
		// The origin may still be writing after it replies, so this waits up to a second for all 4
		// bytes.
		for (int i = 0; i < 50 && atOrigin.length() < 4; i++) Thread.sleep(20);
		assertEquals("late", new String(Files.readAllBytes(atOrigin.toPath()), StandardCharsets.UTF_8));
		assertEquals("late", new String(Files.readAllBytes(new File("target/proxy-" + PROXY + "/document/" + key + "/late.txt").toPath()),
				StandardCharsets.UTF_8));
		for (TestClient t : new TestClient[] { a, fa, p, fp }) t.close();
	}
}
