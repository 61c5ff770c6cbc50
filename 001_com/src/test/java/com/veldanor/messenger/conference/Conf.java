package com.veldanor.messenger.conference;

import static org.junit.Assert.assertEquals;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: a ConferenceServer started in this JVM from a temp copy of conference.ini (own
 * port, private in-memory H2), a ProxyServer started as a process in its own working folder, and
 * packet shortcuts.
 */
class Conf
{
	static String dbUrl(int port)
	{
		return "jdbc:h2:mem:conf" + port + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	}

	static String ini(int port, String extra) throws IOException
	{
		String text = new String(Files.readAllBytes(new File("ini/conference.ini").toPath()), StandardCharsets.UTF_8);
		return text.replace("conference.port=8003", "conference.port=" + port).replaceAll("(?m)^db\\.(url|ping)=.*$", "")
				+ "\ndb.url=" + dbUrl(port) + "\nlog.message=false\nlog.debug=false\n" + extra + "\n";
	}

	/** Starts the server as main() does, with the settings file in target/. */
	static void start(int port, String extra) throws Exception
	{
		File f = new File("target/conference-" + port + ".ini");
		Files.write(f.toPath(), ini(port, extra).getBytes(StandardCharsets.UTF_8));
		ConferenceServer.propertiesPath = f.getPath();
		ConferenceServer server = new ConferenceServer();
		server.init();
		Thread thread = new Thread(server::run, "ConferenceServer-" + port);
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 100 && RTPServer.rtpSocket == null; i++) Thread.sleep(20);
	}

	/** A ProxyServer process in target/proxy-PORT (its own ini/ and document/). */
	static Process startProxy(int port) throws Exception
	{
		File dir = new File("target/proxy-" + port);
		new File(dir, "ini").mkdirs();
		Files.write(new File(dir, "ini/conference.ini").toPath(), ini(port, "").getBytes(StandardCharsets.UTF_8));
		Files.copy(new File("ini/error.def").toPath(), new File(dir, "ini/error.def").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ProxyServer.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "proxy.log")).start();
		for (int i = 0; i < 150; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return p;
			}
			catch (IOException ex)
			{
				Thread.sleep(50);
			}
		}
		p.destroy();
		throw new IOException("proxy did not start");
	}

	static String media = "<media><audio codec=\"g.723\" kbps=\"5.3\"/><video codec=\"h.263\"><manager transport=\"udp\" size=\"176x144\" frame_rate=\"15\" kbps=\"100\"/>"
			+ "<member transport=\"udp\" size=\"176x144\" frame_rate=\"15\" kbps=\"100\"/></video></media>";

	/** A definition created by "c"; members as "key:mode"; extra goes before the members. */
	static String xml(String type, boolean open, String extra, String... members)
	{
		StringBuilder b = new StringBuilder("<conference type=\"" + type + "\" open=\"" + open + "\"><name>Test</name><creator key=\"c\" name=\"C\" sip_uri=\"\"/>" + extra);
		if (members != null)
		{
			b.append("<members>");
			for (String m : members)
			{
				String[] km = m.split(":");
				b.append("<member key=\"" + km[0] + "\" name=\"" + km[0].toUpperCase() + "\" mode=\"" + km[1] + "\"/>");
			}
			b.append("</members>");
		}
		return b.append(extra.contains("<media") ? "" : media).append("</conference>").toString();
	}

	static List<String> fields(PacketHandler p)
	{
		List<String> list = new ArrayList<String>();
		for (String s; (s = p.getString()) != null;) list.add(s);
		return list;
	}

	/** Reads until a packet with the command whose fields start with prefix. */
	static List<String> until(TestClient c, int command, String... prefix) throws IOException
	{
		while (true)
		{
			List<String> f = fields(c.expect(command));
			if (f.size() >= prefix.length && f.subList(0, prefix.length).equals(Arrays.asList(prefix))) return f;
		}
	}

	static TestClient link(int port, int command) throws IOException
	{
		TestClient c = new TestClient(port);
		c.send(command, "127.0.0.1", "8000");
		c.expect(command + 1);
		return c;
	}

	/** Creates a conference over a messenger or HTTP-servant link; returns its key. */
	static String create(TestClient link, String xml) throws Exception
	{
		link.send(2000, "c", "Test", xml);
		String key = until(link, 2001, "c").get(2);
		// the reply goes out before the server stores the conference
		for (int i = 0; i < 2000 && !ConferenceServer.getConferenceTable().containsKey(key); i++) Thread.sleep(1);
		return key;
	}

	static List<String> lastJoin, lastMembers;

	/** Joins with audio and video; the 3001 and 3003 fields are kept in lastJoin, lastMembers. */
	static TestClient join(int port, String user, String key) throws IOException
	{
		TestClient c = new TestClient(port);
		c.send(3000, user, user.toUpperCase(), "sip:" + user, key, "TRUE", "TRUE");
		PacketHandler p = c.read();
		lastJoin = fields(p);
		assertEquals(lastJoin.toString(), 3001, p.getCommand());
		lastMembers = fields(c.expect(3003));
		return c;
	}

	static TestClient channel(int port, String user, String key, int flag) throws IOException
	{
		TestClient c = new TestClient(port);
		c.send(3005, user, key, String.valueOf(flag));
		return c;
	}

	/** An RTP packet: 12-byte header with the SSRC at 8, then the payload. */
	static DatagramPacket rtp(int port, long ssrc, String payload)
	{
		byte[] body = payload.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(12 + body.length).put((byte) 0x80);
		b.position(8);
		b.putInt((int) ssrc).put(body);
		return new DatagramPacket(b.array(), b.capacity(), new InetSocketAddress("127.0.0.1", port));
	}

	static String payload(DatagramSocket s) throws IOException
	{
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		s.receive(p);
		return new String(p.getData(), 12, p.getLength() - 12, StandardCharsets.UTF_8);
	}

	static DatagramSocket udp() throws IOException
	{
		DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		s.setSoTimeout(3000);
		return s;
	}

	/** The count a query gives, waited for a little: the server answers before it writes. */
	static void expectCount(long expected, int port, String sql) throws Exception
	{
		long count = -1;
		for (int i = 0; i < 100 && count != expected; i++)
		{
			if (i > 0) Thread.sleep(30);
			try (Connection c = DriverManager.getConnection(dbUrl(port)); ResultSet r = c.createStatement().executeQuery(sql))
			{
				r.next();
				count = r.getLong(1);
			}
		}
		assertEquals(expected, count);
	}
}
