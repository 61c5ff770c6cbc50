/*
 * Runs a full proxy with digest authentication, stateful forwarding and a softswitch UA on 25090,
 * and drives it with small UDP user agents. register performs the 401 challenge round, keeps the
 * nonce in a static field and bumps the shared seq counter. invite reuses that nonce to build
 * Proxy-Authorization, so each caller registers before it invites. The tests cover bindings and
 * their NAT parameters, keep-alives and expiry, relayed media, challenges, the softswitch fallback
 * and loose routing.
 */
package gov.nist.sip.proxy;

import static gov.nist.sip.proxy.SipTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.nat.NatManager;

import gov.nist.sip.proxy.registrar.Registrar;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.sip.header.ContactHeader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real proxy (digest auth on, stateful forwarding, Record-Route, softswitch on a local socket)
 * on 127.0.0.1:25060 with its relay (25100-25103) and monitor port 25004.
 */
public class ProxyTest
{
	/**
	 * SSW is the port of the UA standing in for the softswitch, named by ssw.sip.
	 */
	static final int SIP = 25060, SSW = 25090;
	static final String PROXY = "sip:127.0.0.1:" + SIP;
	static Proxy proxy;
	static UA ssw;
	/**
	 * The nonce from the latest 401, read by invite and by the MESSAGE digest.
	 */
	static String nonce;
	/**
	 * Shared across tests and advanced on every register call, so each REGISTER carries a new CSeq
	 * and call id. For example, user 1001 at seq 4 uses call id "reg10014", and its credentialed
	 * retry has CSeq 5.
	 */
	static int seq = 1;

	@BeforeClass
	public static void start() throws Exception
	{
		// Relay ports start at 25100 and the monitor listens on 25004.
		proxy = SipTestSupport.start(SIP, 25004, 25100, "proxy.enableAuthentication=true\nssw.sip=sip:127.0.0.1:" + SSW + "\n");
		ssw = new UA("ssw", SSW, SIP);
		// Each provisioned user's password is "pw" followed by the number.
		for (String user : new String[] { "1001", "1002", "1003", "1005", "1009" })
			addUser(user, "pw" + user);
	}

	/** REGISTER answered 401, then again with credentials made with this password: the answer. */
	static String register(UA ua, String password, int expires) throws Exception
	{
		String call = "reg" + ua.user + seq;
		ua.send(ua.request("REGISTER", PROXY, ua.user, call, seq, call + seq, "Expires: " + expires + "\r\n", null));
		// The first REGISTER carries no credentials; the nonce is cut from the 401 challenge.
		nonce = group(ua.expect("SIP/2.0 401"), "nonce=\"([^\"]+)\"");
		seq++;
		ua.send(ua.request("REGISTER", PROXY, ua.user, call, seq, call + seq, "Expires: " + expires + "\r\nAuthorization: "
			+ digest("REGISTER", PROXY, ua.user, password, nonce) + "\r\n", null));
		// Returns the first final answer, which may be 200 or another 401.
		return ua.expect("SIP/2.0 ");
	}

	/**
	 * Signs with "pw" + user and the last stored nonce, so a REGISTER must come first.
	 */
	static String invite(UA ua, String to, String call, String body) throws Exception
	{
		String uri = "sip:" + to + "@127.0.0.1";
		return ua.request("INVITE", uri, to, call, 1, call, "Proxy-Authorization: " + digest("INVITE", uri, ua.user, "pw" + ua.user, nonce) + "\r\n", body);
	}

	@Test
	public void startListensOnSipMonitorAndRelayPorts() throws Exception
	{
		new Socket("127.0.0.1", SIP).close();
		new Socket("127.0.0.1", 25004).close();
		// The relay range 25100 to 25103 yields two free ports; the test probes 25100 and 25102.
		assertEquals(2, NatManager.mediaPortsQueue.size());
		for (int port : new int[] { SIP, 25100, 25102 })
		{
			try
			{
				// A bind that succeeds means the proxy does not hold that port, so it fails the
				// test; BindException is the expected result.
				new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
				throw new AssertionError(port + " not bound");
			}
			catch (java.net.BindException expected)
			{
			}
		}
	}

	@Test
	public void registerWithDigestStoresTheBindingWithItsNatSource() throws Exception
	{
		UA ua = new UA("1009", 25069, SIP);
		ua.contactPort = 5999;
		String ok = register(ua, "pw1009", 60);
		assertTrue(ok, ok.startsWith("SIP/2.0 200"));
		// Accepts 59 because a second may pass before the answer is built.
		assertHeader(ok, "Contact: <sip:1009@127.0.0.1:5999>;expires=(60|59)");
		ContactHeader binding = Registrar.getContactHeader("1009");
		assertEquals("127.0.0.1", binding.getParameter("source"));
		assertEquals("25069", binding.getParameter("sport"));
		assertEquals(String.valueOf(SIP), binding.getParameter("lport"));
		// The stored contact URI uses the source port 25069, not the advertised 5999.
		assertEquals("sip:1009@127.0.0.1:25069", Registrar.getContactURI("1009").toString());

		// errors: a wrong password and a user the database does not know are challenged again
		assertTrue(register(ua, "wrong", 60).startsWith("SIP/2.0 401"));
		ua.user = "4242";
		// User 4242 is not in the database, so it is challenged again and no binding is stored.
		assertTrue(register(ua, "pw4242", 60).startsWith("SIP/2.0 401"));
		assertNull(Registrar.getContactHeader("4242"));
		ua.close();
	}

	@Test
	public void bindingExpiresAndNatBindingIsKeptOpen() throws Exception
	{
		UA ua = new UA("1005", 25065, SIP);
		ua.contactPort = 5998;
		// Expires 1 lets the binding lapse during the 1.5 s sleep below.
		assertTrue(register(ua, "pw1005", 1).startsWith("SIP/2.0 200"));
		// the keep-alive round (RegistrationsTable runs it every 20 s) sends CRLFCRLF from the proxy's port
		java.lang.reflect.Constructor<?> c = Class.forName("gov.nist.sip.proxy.registrar.NatTimerTask")
			.getDeclaredConstructor(gov.nist.sip.proxy.registrar.RegistrationsTable.class);
		c.setAccessible(true);
		((Runnable) c.newInstance(proxy.registrar.getRegistrationsTable())).run();
		byte[] b = new byte[100];
		DatagramPacket p = new DatagramPacket(b, b.length);
		ua.socket.receive(p);
		assertEquals("\r\n\r\n", new String(b, 0, p.getLength()));
		// The CRLFCRLF keep-alive must come from the proxy's SIP port to refresh the NAT binding.
		assertEquals(SIP, p.getPort());
		Thread.sleep(1500);
		assertNull(Registrar.getContactHeader("1005"));
		ua.close();
	}

	@Test
	public void pingIsAnswered200() throws Exception
	{
		UA ua = new UA("1008", 25068, SIP);
		ua.send(ua.request("PING", PROXY, "1008", "ping1", 1, "ping1", "", null));
		assertHeader(ua.expect("SIP/2.0 200"), "CSeq: 1 PING");
		ua.close();
	}

	@Test
	public void callToRegisteredUserGoesThroughTheRelay() throws Exception
	{
		UA caller = new UA("1001", 25061, SIP), callee = new UA("1002", 25062, SIP);
		caller.contactPort = 5997;		// behind a NAT
		assertTrue(register(caller, "pw1001", 60).startsWith("SIP/2.0 200"));
		assertTrue(register(callee, "pw1002", 60).startsWith("SIP/2.0 200"));
		DatagramSocket rtpA = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25070));
		DatagramSocket rtpB = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25072));
		rtpA.setSoTimeout(3000);
		rtpB.setSoTimeout(3000);

		caller.send(invite(caller, "1002", "call1", sdp(25070)));
		String invite = callee.expect("INVITE");
		assertTrue(invite, invite.startsWith("INVITE sip:1002@127.0.0.1:25062 SIP/2.0"));
		// The INVITE goes to the callee's registered address, and the proxy inserts itself with
		// Record-Route.
		assertHeader(invite, "Record-Route: <sip:127.0.0.1:" + SIP + ";lr>");
		// The Contact is rewritten to the caller's real source port 25061 instead of 5997.
		assertHeader(invite, "Contact: <sip:1001@127.0.0.1:25061>");
		assertHeader(invite, "c=IN IP4 127.0.0.1");
		int relay = Integer.parseInt(group(invite, "m=audio (\\d+) RTP/AVP"));
		assertTrue(relay == 25100 || relay == 25102);

		callee.send(callee.answer(invite, "180 Ringing", null));
		caller.expect("SIP/2.0 180");
		callee.send(callee.answer(invite, "200 OK", sdp(25072)));
		String ok = caller.expect("SIP/2.0 200");
		// The 200's SDP carries the same relay port, so both sides send to one relay.
		assertEquals(String.valueOf(relay), group(ok, "m=audio (\\d+) RTP/AVP"));

		// the relay latches both parties and passes RTP between them
		InetSocketAddress relayAddress = new InetSocketAddress("127.0.0.1", relay);
		// A sends first and is latched; B's first packet is then forwarded to A, and A's next one
		// to B.
		rtpA.send(new DatagramPacket("a1".getBytes(), 2, relayAddress));
		Thread.sleep(100);
		rtpB.send(new DatagramPacket("b1".getBytes(), 2, relayAddress));
		assertEquals("b1", receive(rtpA));
		rtpA.send(new DatagramPacket("a2".getBytes(), 2, relayAddress));
		assertEquals("a2", receive(rtpB));

		String route = "Route: <sip:127.0.0.1:" + SIP + ";lr>\r\n";
		String toTag = "To: <sip:1002@127.0.0.1>;tag=a1002";
		caller.send(caller.request("ACK", "sip:1002@127.0.0.1:25062", "1002", "call1", 1, "ack1", route, null)
			.replace("To: <sip:1002@127.0.0.1>", toTag));
		callee.expect("ACK sip:1002@127.0.0.1:25062");
		caller.send(caller.request("BYE", "sip:1002@127.0.0.1:25062", "1002", "call1", 2, "bye1", route, null)
			.replace("To: <sip:1002@127.0.0.1>", toTag));
		String bye = callee.expect("BYE");
		// When the callee sees the BYE, the mapping is gone and both ports are back in the pool.
		assertTrue(NatManager.dialogMappingTable.isEmpty());
		assertEquals(2, NatManager.mediaPortsQueue.size());
		callee.send(callee.answer(bye, "200 OK", null));
		assertHeader(caller.expect("SIP/2.0 200"), "CSeq: 2 BYE");
		rtpA.close();
		rtpB.close();
		caller.close();
		callee.close();
	}

	static String receive(DatagramSocket s) throws Exception
	{
		// Blocks until a datagram arrives or the socket's timeout expires, and returns its bytes
		// as text.
		byte[] b = new byte[100];
		DatagramPacket p = new DatagramPacket(b, b.length);
		s.receive(p);
		return new String(b, 0, p.getLength());
	}

	@Test
	public void inviteWithBadDigestIsChallenged407() throws Exception
	{
		UA ua = new UA("1003", 25063, SIP);
		// The wrong password matters only for the nonce it leaves behind.
		register(ua, "nothing", 60);	// only for the nonce
		// Swapping the username breaks the digest, so the proxy must answer 407.
		ua.send(invite(ua, "1002", "bad1", null).replace("username=\"1003\"", "username=\"1001\""));
		assertHeader(ua.expect("SIP/2.0 407"), "Proxy-Authenticate: Digest");
		ua.close();
	}

	@Test
	public void provisionedUserNotRegisteredGets480() throws Exception
	{
		UA ua = new UA("1001", 25064, SIP);
		register(ua, "pw1001", 60);
		// 1003 is provisioned but has no binding, so the INVITE gets 480.
		ua.send(invite(ua, "1003", "na1", null));
		ua.expect("SIP/2.0 480");
		ua.close();
	}

	@Test
	public void unknownNumberGoesToTheSoftswitchOr404FromIt() throws Exception
	{
		UA ua = new UA("1001", 25066, SIP);
		register(ua, "pw1001", 60);
		// A number unknown to the proxy is forwarded to the softswitch, and its 486 is relayed
		// back.
		ua.send(invite(ua, "5550100", "ssw1", null));
		String invite = ssw.expect("INVITE");
		assertTrue(invite, invite.startsWith("INVITE sip:5550100@127.0.0.1:" + SSW + " SIP/2.0"));
		ssw.send(ssw.answer(invite, "486 Busy Here", null));
		ua.expect("SIP/2.0 486");

		// a request from the softswitch itself (its Via is 127.0.0.1) for an unknown number: 404
		ssw.send(ssw.request("INVITE", "sip:5550101@127.0.0.1", "5550101", "ssw2", 1, "ssw2", "", null)
			.replace("ua.invalid", "127.0.0.1"));
		ssw.expect("SIP/2.0 404");
		ua.close();
	}

	@Test
	public void looseRoutingDropsOwnRouteAndFollowsTheNext() throws Exception
	{
		UA ua = new UA("1001", 25067, SIP);
		register(ua, "pw1001", 60);
		// The first Route entry is the proxy's own and is dropped; the request follows the
		// softswitch entry with its Request-URI unchanged.
		ua.send(ua.request("MESSAGE", "sip:7777@example.invalid", "7777", "lr1", 1, "lr1", "Route: <sip:127.0.0.1:" + SIP
			+ ";lr>,<sip:127.0.0.1:" + SSW + ";lr>\r\nProxy-Authorization: " + digest("MESSAGE", "sip:7777@example.invalid", "1001", "pw1001", nonce) + "\r\n", null));
		String m = ssw.expect("MESSAGE");
		assertTrue(m, m.startsWith("MESSAGE sip:7777@example.invalid SIP/2.0"));
		assertHeader(m, "Route: <sip:127.0.0.1:" + SSW + ";lr>");
		assertFalse(m, m.contains("\nRoute: <sip:127.0.0.1:" + SIP));
		ssw.send(ssw.answer(m, "200 OK", null));
		ua.expect("SIP/2.0 200");
		ua.close();
	}
}
