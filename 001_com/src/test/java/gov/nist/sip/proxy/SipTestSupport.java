package gov.nist.sip.proxy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.veldanor.messenger.nat.NatManager;
import com.veldanor.messenger.nat.RTPSelector;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The real Proxy and NatManager started in this JVM as Proxy.main does, from a private ini in
 * target/ (127.0.0.1, private in-memory H2 db); UAs send raw SIP text over UDP.
 */
public class SipTestSupport
{
	public static Proxy start(int sip, int nat, int media, String extra) throws Exception
	{
		String ini = "log.message=false\nlog.debug=false\nstack.name=test" + sip + "\nstack.IPAddress=127.0.0.1\n"
			+ "stack.extensionMethods=PING\nstack.listeningPoints=" + sip + "/udp, " + sip + "/tcp\n"
			+ "db.driver=org.h2.Driver\ndb.url=jdbc:h2:mem:sip" + sip + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\n"
			+ "proxy.statefullForwarding=true\nnat.port=" + nat + "\nnat.media_port=" + media + "\nnat.max_mapping=2\n" + extra;
		File file = new File("target/proxy-test-" + sip + ".ini");
		Files.write(file.toPath(), ini.getBytes());
		Proxy.propertiesPath = NatManager.propertiesPath = file.getPath();
		Proxy proxy = new Proxy();
		proxy.start();
		NatManager natManager = new NatManager(proxy);
		natManager.setDaemon(true);
		natManager.start();
		for (int i = 0; i < 100 && RTPSelector.selector == null; i++) Thread.sleep(20);
		return proxy;
	}

	/** A user as the manager screen stores it (DEL_DATE ''). */
	public static void addUser(String user, String password) throws Exception
	{
		Proxy.db_manager.executeUpdate("INSERT INTO SP_USER VALUES ('" + user + "', '" + password + "', 'U', '', '" + user
			+ "', '', '', '', '', '20240101000000', '')");
	}

	public static String sdp(int rtpPort)
	{
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtpPort + " RTP/AVP 0\r\n";
	}

	public static String group(String text, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find()) fail("no " + regex + " in\n" + text);
		return m.group(1);
	}

	public static String digest(String method, String uri, String user, String password, String nonce)
	{
		String ha1 = ProxyUtilities.md5(user + ":127.0.0.1:" + password);
		String ha2 = ProxyUtilities.md5(method + ":" + uri);
		return "Digest username=\"" + user + "\",realm=\"127.0.0.1\",nonce=\"" + nonce + "\",uri=\"" + uri
			+ "\",response=\"" + ProxyUtilities.md5(ha1 + ":" + nonce + ":00000001:c0:auth:" + ha2)
			+ "\",algorithm=MD5,qop=auth,nc=00000001,cnonce=\"c0\"";
	}

	/** A SIP user agent on a UDP port of 127.0.0.1 whose Via names a host other than the softswitch's. */
	public static class UA
	{
		public final DatagramSocket socket;
		public final int port;
		final int proxyPort;
		public String user;
		/** port in the Contact (another one than the socket's: a UA behind a NAT) */
		public int contactPort;

		public UA(String user, int port, int proxyPort) throws Exception
		{
			this.user = user;
			this.port = port;
			this.proxyPort = proxyPort;
			contactPort = port;
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
			socket.setSoTimeout(3000);
		}

		/** method, Request-URI, To user, Call-ID, CSeq, branch, extra header lines, SDP or null */
		public String request(String method, String uri, String to, String callId, int cseq, String branch, String headers, String body)
		{
			return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP ua.invalid:" + port + ";rport;branch=z9hG4bK" + branch
				+ "\r\nMax-Forwards: 70\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=t" + user + "\r\nTo: <sip:" + to + "@127.0.0.1>\r\n"
				+ "Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:" + user + "@127.0.0.1:" + contactPort + ">\r\n"
				+ headers + message(body);
		}

		/** A REGISTER with no credentials, answered 200 (authentication off). */
		public void register() throws Exception
		{
			send(request("REGISTER", "sip:127.0.0.1:" + proxyPort, user, "r" + user, 1, "r" + user, "", null));
			expect("SIP/2.0 200");
		}

		public static String message(String body)
		{
			return body == null ? "Content-Length: 0\r\n\r\n"
				: "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		}

		public void send(String text) throws Exception
		{
			send(text, proxyPort);
		}

		public void send(String text, int to) throws Exception
		{
			byte[] b = text.getBytes("UTF-8");
			socket.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", to)));
		}

		public String receive() throws Exception
		{
			byte[] b = new byte[8192];
			DatagramPacket p = new DatagramPacket(b, b.length);
			socket.receive(p);
			return new String(b, 0, p.getLength(), "UTF-8");
		}

		/** The next message whose first line starts with start (others are skipped). */
		public String expect(String start) throws Exception
		{
			while (true)
			{
				String m = receive();
				if (m.startsWith(start)) return m;
			}
		}

		/** Nothing starting with start comes within ms. */
		public void expectNone(String start, int ms) throws Exception
		{
			socket.setSoTimeout(ms);
			try
			{
				fail("unexpected " + expect(start));
			}
			catch (SocketTimeoutException expected)
			{
			}
			finally
			{
				socket.setSoTimeout(3000);
			}
		}

		/** The response to the request's transaction, echoing Via/From/To/Call-ID/CSeq, with To tag. */
		public String answer(String request, String status, String body)
		{
			StringBuilder b = new StringBuilder("SIP/2.0 " + status + "\r\n");
			for (String line : request.split("\r\n"))
			{
				if (line.isEmpty()) break;
				String name = line.substring(0, Math.max(0, line.indexOf(':'))).toLowerCase();
				if (name.equals("via") || name.equals("v") || name.equals("from") || name.equals("f") || name.equals("call-id")
					|| name.equals("i") || name.equals("cseq") || name.equals("record-route"))
					b.append(line).append("\r\n");
				else if (name.equals("to") || name.equals("t"))
					b.append(line).append(line.contains("tag=") ? "" : ";tag=a" + user).append("\r\n");
			}
			b.append("Contact: <sip:" + user + "@127.0.0.1:" + port + ">\r\n");
			return b + message(body);
		}

		public void close()
		{
			socket.close();
		}
	}

	public static void assertHeader(String message, String regex)
	{
		assertNotNull(group(message, "(" + regex + ")"));
	}
}
