package com.veldanor.messenger.nat;

import static gov.nist.sip.proxy.SipTestSupport.group;
import static gov.nist.sip.proxy.SipTestSupport.sdp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.SipTestSupport;
import gov.nist.sip.proxy.SipTestSupport.UA;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The relay, TURN and monitor port (25104) of the real proxy (127.0.0.1:25160, no auth, trunk
 * gateway 127.0.0.1, 3 relay ports from 25200), with a call from 2001 to 2002 (behind a NAT) left
 * ringing.
 */
public class NatManagerTest
{
	/**
	 * SIP is the proxy's SIP port; NAT is the second port given to SipTestSupport.start, and both
	 * the monitor protocol and TURN connections use it.
	 */
	static final int SIP = 25160, NAT = 25104;
	/**
	 * Registered once in start and reused by later tests; the callee's socket listens on 25162
	 * while its Contact advertises 5995.
	 */
	static UA caller, callee;
	/**
	 * The audio relay port the proxy wrote into the INVITE forwarded to the callee, parsed in
	 * start.
	 */
	static int relay;
	/**
	 * Holds the nonce from the most recent login, so login() can check that the 9001 reply repeats
	 * it.
	 */
	static String nonce;

	@BeforeClass
	public static void start() throws Exception
	{
		// The third argument, 25200, is the first relay port, and the properties text is the proxy
		// configuration. trunkGatewayGetsTheMediaStraight binds its gateway socket on the caller's
		// offered audio port, 25170.
		SipTestSupport.start(SIP, NAT, 25200, "proxy.enableAuthentication=false\nssw.trunk=127.0.0.1\nnat.max_mapping=3\n");
		// Provisions the manager account admin/secret that login authenticates against.
		Proxy.db_manager.executeUpdate("INSERT INTO SP_MANAGER VALUES ('admin', 'secret', 'Admin', 'MANAGER', '', '', 'NO ALARM')");
		caller = new UA("2001", 25161, SIP);
		callee = new UA("2002", 25162, SIP);
		// A Contact port that differs from the socket's real port makes the binding look like one
		// behind a NAT. The registrations row then shows 5995 in the Contact and sport=25162 among
		// its parameters.
		callee.contactPort = 5995;
		caller.register();
		callee.register();
		// Offers audio at 25170; the proxy rewrites the m=audio port before forwarding, and the
		// rewritten value is parsed into relay.
		caller.send(caller.request("INVITE", "sip:2002@127.0.0.1", "2002", "call9", 1, "call9", "", sdp(25170)));
		String invite = callee.expect("INVITE");
		relay = Integer.parseInt(group(invite, "m=audio (\\d+) RTP/AVP"));
		// Only 180 is sent and no final answer follows, so the call stays in its early dialog for
		// the monitor tests.
		callee.send(callee.answer(invite, "180 Ringing", null));
		caller.expect("SIP/2.0 180");
	}

	/**
	 * Sends 9000, reads the nonce from the 998 reply, then answers 999 with the user name and the
	 * MD5 of "admin:" + password + ":" + nonce, for example "admin:secret:N" for nonce N. It
	 * leaves the outcome unread, so callers can expect either 9001 or 9002.
	 */
	static TestClient login(String password) throws Exception
	{
		TestClient c = new TestClient(NAT);
		c.send(9000);
		nonce = c.expect(998).getString();
		c.send(999, "admin", MD5Hash.hash("admin:" + password + ":" + nonce));
		return c;
	}

	/**
	 * A successful login is answered with 9001 carrying the same nonce the challenge sent.
	 */
	static TestClient login() throws Exception
	{
		TestClient c = login("secret");
		assertEquals(nonce, c.expect(9001).getString());
		return c;
	}

	@Test
	public void monitorRefusesAWrongPassword() throws Exception
	{
		TestClient c = login("wrong");
		// A refused password gets 9002 with PASSWD_ERROR in brackets.
		assertEquals("[" + ErrorMsg.PASSWD_ERROR + "]", c.expect(9002).returnString());
		// read returning -1 means the server closed the connection after refusing.
		assertEquals(-1, c.socket.getInputStream().read());
		c.close();
	}

	/**
	 * Sends ask and expects answer, then collects string fields until getString returns null. A
	 * reply with no fields therefore gives an empty list.
	 */
	static List<String> rows(TestClient c, int ask, int answer) throws Exception
	{
		c.send(ask);
		PacketHandler p = c.expect(answer);
		List<String> fields = new ArrayList<String>();
		for (String f; (f = p.getString()) != null;)
			fields.add(f);
		return fields;
	}

	@Test
	public void trunkGatewayGetsTheMediaStraight() throws Exception
	{
		// Relay ports are allocated from 25200, so the port must fall in 25200 to 25205.
		assertTrue(relay >= 25200 && relay < 25206);
		// The phone's port 25174 appears in no SDP, so the relay can learn its address only from
		// its traffic. The gateway binds 25170, the port the caller offered.
		DatagramSocket phone = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25174));
		DatagramSocket gateway = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25170));
		phone.setSoTimeout(3000);
		gateway.setSoTimeout(3000);
		InetSocketAddress relayAddress = new InetSocketAddress("127.0.0.1", relay);
		phone.send(new DatagramPacket(new byte[] { 1 }, 1, relayAddress));		// latches the phone
		Thread.sleep(100);
		// The second datagram from the phone is relayed straight to the gateway's SDP address,
		// although the gateway has sent nothing yet. The gateway's reply then goes back to the
		// phone's latched address.
		phone.send(new DatagramPacket(new byte[] { 2 }, 1, relayAddress));
		DatagramPacket p = new DatagramPacket(new byte[10], 10);
		gateway.receive(p);
		assertEquals(2, p.getData()[0]);
		gateway.send(new DatagramPacket(new byte[] { 3 }, 1, relayAddress));
		phone.receive(p);
		assertEquals(3, p.getData()[0]);
		phone.close();
		gateway.close();
	}

	@Test
	public void monitorListsRegistrationsDialogsTransactionsAndMappings() throws Exception
	{
		TestClient c = login();
		String registrations = rows(c, 9300, 9301).toString();
		// Each registration row holds the user and its Contact; 2002's Contact keeps the
		// advertised port 5995.
		assertTrue(registrations, registrations.contains("2001, Contact: <sip:2001@127.0.0.1:25161>"));
		assertTrue(registrations, registrations.contains("2002, Contact: <sip:2002@127.0.0.1:5995>;"));
		// These parameters record the real source address, the socket's port 25162 and the proxy
		// port the REGISTER arrived on.
		for (String param : new String[] { "source=127.0.0.1", "sport=25162", "lport=" + SIP })
			assertTrue(registrations, registrations.contains(param));
		// the ringing call: its early dialogs, server and client INVITE transactions
		List<String> dialogs = rows(c, 9310, 9311);
		// Field layout of a dialog row: a positive number first, the method second and the state
		// sixth, which is "Early Dialog" because the call is only ringing.
		assertTrue(dialogs.toString(), Long.parseLong(dialogs.get(0)) > 0);
		assertEquals("INVITE", dialogs.get(1));
		assertEquals("Early Dialog", dialogs.get(5));
		// The forwarded INVITE went to the callee's real port 25162, not its Contact port 5995.
		assertTrue(rows(c, 9320, 9321).toString().contains("sip:2002@127.0.0.1:25162"));
		assertTrue(rows(c, 9330, 9331).toString().contains("INVITE"));
		List<String> mappings = rows(c, 9340, 9341);
		// A mapping key starts with the Call-ID followed by the From and To URIs; the third field
		// is the audio relay port.
		assertTrue(mappings.toString(), mappings.get(0).startsWith("call9:sip:2001@127.0.0.1:sip:2002@127.0.0.1"));
		assertEquals(String.valueOf(relay), mappings.get(2));
		assertEquals("", mappings.get(3));		// no video
		c.close();
	}

	@Test
	public void monitorPropertiesReadAndWrittenTakeEffect() throws Exception
	{
		TestClient c = login();
		// 9003 returns the whole properties text as the first field of 9004.
		String ini = rows(c, 9003, 9004).get(0);
		assertTrue(ini, ini.contains("nat.port=" + NAT));
		// with registrar.sip written, a REGISTER goes to that registrar and its answer comes back
		UA registrar = new UA("reg", 25190, SIP), ua = new UA("2003", 25163, SIP);
		try
		{
			// 9006 writes back the full text with one line appended. The sleep lets the proxy
			// store it before the file is read.
			c.send(9006, ini + "registrar.sip=sip:127.0.0.1:25190\n");
			Thread.sleep(300);
			assertTrue(new String(Files.readAllBytes(Paths.get(Proxy.propertiesPath))).endsWith("registrar.sip=sip:127.0.0.1:25190\n"));
			// With registrar.sip set, the REGISTER from 2003 is forwarded to the registrar UA on
			// 25190.
			ua.send(ua.request("REGISTER", "sip:127.0.0.1:" + SIP, "2003", "r2003", 1, "r2003", "", null));
			String register = registrar.expect("REGISTER sip:127.0.0.1:25190 SIP/2.0");
			// The registrar answers to the proxy's SIP port, and the proxy relays the 200 back to
			// the UA.
			registrar.send(registrar.answer(register, "200 OK", null), SIP);
			ua.expect("SIP/2.0 200");
		}
		finally
		{
			// Restores the original properties text so later tests start from it.
			Files.write(Paths.get(Proxy.propertiesPath), ini.getBytes());
			Proxy.REGISTRAR_URI = null;		// loadParameter sets it only when the key is there
			registrar.close();
			ua.close();
			c.close();
		}
	}

	@Test
	public void sipTraceWithoutFilterUntilStopped() throws Exception
	{
		TestClient c = login();
		c.send(9500);		// as the manager's plain trace panel sends it: no filter fields
		// Waits for a 9004 reply, as the alarm test also does, so the trace is running before the
		// PING is sent.
		rows(c, 9003, 9004);
		UA ua = new UA("2004", 25164, SIP);
		ua.send(ua.request("PING", "sip:127.0.0.1:" + SIP, "2004", "trace1", 1, "trace1", "", null));
		PacketHandler p;
		// Skips trace packets for other calls until the one carrying Call-ID trace1. Its fields
		// are the direction "R", a non-empty field, the sender's address and the message text.
		while (!(p = c.expect(9503)).returnString().contains("Call-ID: trace1"))
			;		// (the ringing call's INVITE is resent meanwhile)
		assertEquals("R", p.getString());
		assertTrue(p.getString().length() > 0);
		assertEquals("127.0.0.1:25164", p.getString());
		assertTrue(p.getString().startsWith("PING sip:127.0.0.1:" + SIP));
		while (!(p = c.expect(9503)).returnString().contains("Call-ID: trace1"))
			;
		// The proxy's own 200 to the PING is traced with direction "S".
		assertEquals("S", p.getString());
		// 9501 stops the trace; the 9003/9004 round trip that follows confirms the stop was
		// handled.
		c.send(9501);
		rows(c, 9003, 9004);
		ua.send(ua.request("PING", "sip:127.0.0.1:" + SIP, "2004", "trace2", 2, "trace2", "", null));
		ua.expect("SIP/2.0 200");
		c.send(9003);
		// Reads every packet up to the 9004 answer, and none may trace the trace2 PING sent after
		// the stop.
		for (PacketHandler q; (q = c.read()).getCommand() != 9004;)
			assertFalse(q.returnString().contains("Call-ID: trace2"));
		ua.close();
		c.close();
	}

	@Test
	public void alarmsArePushedToMonitorSessions() throws Exception
	{
		TestClient c = login();
		rows(c, 9003, 9004);		// the session has started listening
		// Raises a class-4 PROXY alarm; the logged-in session must receive it pushed as 9505.
		AlarmManager.putEvent(Alarm.getInstance(4, Alarm.PROXY, ErrorMsg.SERVER_PROCESS_ALARM, "ClientTransaction Timeout"));
		String alarm = c.expect(9505).returnString();
		assertTrue(alarm, alarm.contains(ErrorMsg.SERVER_PROCESS_ALARM));
		c.close();
	}

	@Test
	public void turnAllocationRelaysUntilThePoolIsEmpty() throws Exception
	{
		TestClient turn = new TestClient(NAT);
		// 5002 asks for a relay for the name u1 and the media type audio. 5003 echoes both, then
		// gives the relay address and port.
		turn.send(5002, "u1", "audio");
		PacketHandler p = turn.expect(5003);
		assertEquals("u1", p.getString());
		assertEquals("audio", p.getString());
		assertEquals("127.0.0.1", p.getString());
		int port = Integer.parseInt(p.getString());
		DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25176));
		peer.setSoTimeout(3000);
		DataOutputStream out = new DataOutputStream(turn.socket.getOutputStream());
		out.write(ByteBuffer.allocate(34).putInt(6).put(new byte[] { 127, 0, 0, 1 }).putShort((short) 25176).putInt(20).put(new byte[20]).array());
		DatagramPacket d = new DatagramPacket(new byte[100], 100);
		peer.receive(d);
		// The peer receives the 20-byte payload, sent from the allocated relay port.
		assertEquals(20, d.getLength());
		assertEquals(port, d.getPort());
		peer.send(new DatagramPacket(new byte[16], 16, new InetSocketAddress("127.0.0.1", port)));
		// A 16-byte datagram from the peer comes back over TCP as a 4-byte length of 16 followed
		// by the payload.
		assertEquals(16, ByteBuffer.wrap(turn.readBytes(4)).getInt());
		turn.readBytes(16);

		// more allocations until the pool is empty: 5004 with the error text
		List<TestClient> clients = new ArrayList<TestClient>();
		// Opens allocations named u2, u3 and onward until one is refused with 5004; every earlier
		// one must get 5003.
		for (int i = 0;; i++)
		{
			TestClient c = new TestClient(NAT);
			clients.add(c);
			c.send(5002, "u" + (i + 2), "video");
			p = c.read();
			if (p.getCommand() == 5004)
				break;
			assertEquals(5003, p.getCommand());
		}
		// The refused name is u(size+1): the client at index i is named u(i+2), and it is the
		// last, at i = size-1. For example, with 3 clients the third is u4.
		assertEquals("u" + (clients.size() + 1), p.getString());
		assertEquals(ErrorMsg.NO_RTP_MAPPING_ERROR, p.getString());
		assertEquals(-1, clients.get(clients.size() - 1).socket.getInputStream().read());		// refused: closed
		// Closing the first TURN connection must put its port back in the pool; polling allows up
		// to 50 × 20 ms.
		int free = NatManager.mediaPortsQueue.size();
		turn.close();
		for (int i = 0; i < 50 && NatManager.mediaPortsQueue.size() == free; i++)
			Thread.sleep(20);
		assertEquals(free + 1, NatManager.mediaPortsQueue.size());		// closed: its port is back
		for (TestClient c : clients)
			c.close();
		peer.close();
	}

	@Test
	public void turnConnectionResetByThePeerReleasesItsPort() throws Exception
	{
		TestClient turn = new TestClient(NAT);
		turn.send(5002, "r1", "audio");
		turn.expect(5003);
		Thread.sleep(200);		// the selector has taken the connection
		int free = NatManager.mediaPortsQueue.size();
		// Linger 0 makes close send a reset instead of a normal shutdown, so the port must be
		// freed on the reset path.
		turn.socket.setSoLinger(true, 0);
		turn.close();		// RST
		for (int i = 0; i < 50 && NatManager.mediaPortsQueue.size() == free; i++)
			Thread.sleep(20);
		assertEquals(free + 1, NatManager.mediaPortsQueue.size());
	}

	/** RTP reaches the relay port before the selector takes the TCP connection, whose peer is gone. */
	@Test
	public void turnPeerGoneBeforeRegistrationLeavesTheRelayRunning() throws Exception
	{
		ServerSocketChannel server = ServerSocketChannel.open();
		server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel peer = SocketChannel.open(server.socket().getLocalSocketAddress());
		// Builds the mapping directly from an accepted channel, bypassing the 5002 exchange; the
		// peer is then reset before register is called.
		TurnTCPMapping mapping = new TurnTCPMapping("g1", "audio", server.accept());
		peer.socket().setSoLinger(true, 0);
		peer.close();
		DatagramSocket rtp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25177));
		// RTP reaches the mapping's media port before register hands the connection to the
		// selector.
		rtp.send(new DatagramPacket(new byte[20], 20, new InetSocketAddress("127.0.0.1", mapping.rtpMapping.mediaPort)));
		Thread.sleep(200);
		mapping.register();
		Thread.sleep(200);
		// The selector thread must still be running after it meets the dead connection.
		assertTrue(NatManager.rtpSelector.isAlive());
		rtp.close();
		server.close();
	}

	/** nat.media_port 65530 with room for 10 more: the 3 even ports up to 65534 are taken and start-up goes on. */
	@Test(timeout = 10000)
	public void relayPortsEndAtTheTopOfThePortRange() throws Exception
	{
		NatManager nat = null;
		// Finds the running NatManager among all live threads so load can be called on it again.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NatManager) nat = (NatManager) t;
		// Saves the pool size and both settings so they can be restored at the end.
		int size = NatManager.mediaPortsQueue.size(), max = NatManager.max_mapping, first = NatManager.media_port;
		NatManager.media_port = 65530;
		NatManager.max_mapping = size + 10;
		nat.load();
		// Only 65530, 65532 and 65534 fit below 65535, so load adds 3 ports even though the limit
		// leaves room for 10.
		assertEquals(size + 3, NatManager.mediaPortsQueue.size());
		while (NatManager.mediaPortsQueue.size() > size)
			((DatagramChannel) NatManager.mediaPortsQueue.removeLast()).close();
		NatManager.media_port = first;
		NatManager.max_mapping = max;
	}

	/** The callee's answer adds video to the caller's audio-only offer: both get relay ports. */
	@Test
	public void videoAddedByTheAnswerGetsARelayPort() throws Exception
	{
		// This call needs two relay ports, audio and video, so the test waits up to about 1 s for
		// the pool to hold at least two.
		for (int i = 0; i < 50 && NatManager.mediaPortsQueue.size() < 2; i++)
			Thread.sleep(20);
		caller.send(caller.request("INVITE", "sip:2002@127.0.0.1", "2002", "vid1", 1, "vid1", "", sdp(25180)));
		String invite = callee.expect("INVITE");
		String audio = group(invite, "m=audio (\\d+) RTP/AVP");
		// The answer adds an m=video line at 25184 that the caller's offer did not have.
		callee.send(callee.answer(invite, "200 OK", sdp(25182) + "m=video 25184 RTP/AVP 96\r\n"));
		String ok = caller.expect("SIP/2.0 200");
		// The caller sees the same audio relay port as the callee, plus a separate video relay
		// port from the same range.
		assertEquals(audio, group(ok, "m=audio (\\d+) RTP/AVP"));
		int video = Integer.parseInt(group(ok, "m=video (\\d+) RTP/AVP"));
		assertTrue(ok, video >= 25200 && video < 25206 && video != Integer.parseInt(audio));

		String route = "Route: <sip:127.0.0.1:" + SIP + ";lr>\r\n", toTag = "To: <sip:2002@127.0.0.1>;tag=a2002";
		// ACK and BYE go through the proxy with its Route header and the callee's To tag, ending
		// the call.
		caller.send(caller.request("ACK", "sip:2002@127.0.0.1:25162", "2002", "vid1", 1, "vid1a", route, null)
			.replace("To: <sip:2002@127.0.0.1>", toTag));
		caller.send(caller.request("BYE", "sip:2002@127.0.0.1:25162", "2002", "vid1", 2, "vid1b", route, null)
			.replace("To: <sip:2002@127.0.0.1>", toTag));
		callee.send(callee.answer(callee.expect("BYE"), "200 OK", null));
		caller.expect("SIP/2.0 200");
	}
}
