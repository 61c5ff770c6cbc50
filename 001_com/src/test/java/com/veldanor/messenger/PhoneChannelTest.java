/*
 * Exercises one MessengerServer through raw TestClient sockets. It checks that two media channels
 * under the same call name are paired and copy bytes both ways. It checks document-share control
 * channels with a separate file channel for upload, listing, download and delete. It also checks
 * what closing one side does to the shared folder and to the channel table. Every test uses the
 * server started once in the class setup, so each test takes its own call or document name to keep
 * clear of another test's entries.
 */
package com.veldanor.messenger;

import static com.veldanor.messenger.ServerJobs.field;
import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 1:1 media relay (3005 flag 5) and the doc-share control and file channels (flags 3 and 4). */
public class PhoneChannelTest
{
	static final int PORT = 21530;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(PORT, 21531);
	}

	/**
	 * Writes bytes outside the packet framing, for data sent after a channel is relaying or for a
	 * file body after its header.
	 */
	static void write(TestClient client, String text) throws Exception
	{
		OutputStream out = client.socket.getOutputStream();
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	@Test
	public void mediaRelayPairsTwoChannelsAndCopiesBytesBothWays() throws Exception
	{
		TestClient a = new TestClient(PORT), b = new TestClient(PORT);
		// Each side waits for 7000 and answers it before any raw bytes are written, so both
		// channels are in place when data starts to flow.
		a.send(3005, "alice", "call1", "5");
		a.expect(7000);
		a.send(7000);
		b.send(3005, "bob", "call1", "5");
		b.expect(7000);
		b.send(7000);
		write(a, "ping");
		// readBytes(4) takes exactly the four bytes written, so the relay must pass the data on
		// without framing.
		assertEquals("ping", new String(b.readBytes(4), "UTF-8"));
		write(b, "pong!");
		assertEquals("pong!", new String(a.readBytes(5), "UTF-8"));
		a.close();
		b.close();
	}

	@Test
	public void docShareControlAndFileChannels() throws Exception
	{
		TestClient a = new TestClient(PORT), b = new TestClient(PORT);
		a.send(3005, "alice", "doc1", "3", "f");
		b.send(3005, "bob", "doc1", "3", "f");
		for (TestClient control : new TestClient[] { a, b })
		{
			control.send(4300, "u", "doc1");	// answered once the channel is registered
			control.expect(4301);
		}

		byte[] body = "page one".getBytes("UTF-8");
		TestClient file = new TestClient(PORT);
		file.send(3005, "alice", "doc1", "4");
		// The upload header gives the file name and the body length. The test waits for 4001,
		// whose third field echoes the name, and only then writes the body raw on the same socket.
		file.send(4000, "alice", "doc1", "a.doc", String.valueOf(body.length));
		assertEquals("a.doc", field(file.expect(4001), 2));
		file.socket.getOutputStream().write(body);

		// Announcing the file on a control channel sends 4003 to the other side, and a later 4300
		// from that side lists the file.
		a.send(4003, "alice", "doc1", "a.doc", "2");
		assertEquals("a.doc", field(b.expect(4003), 2));	// list add reaches the pair
		b.send(4300, "bob", "doc1");
		assertEquals("a.doc", field(b.expect(4301), 2));
		a.send(3007, "alice", "doc1", "x");
		assertEquals("x", field(b.expect(3007), 2));	// other commands go to the pair

		file.send(4100, "bob", "doc1", "a.doc");
		PacketHandler down = file.expect(4101);
		// The download reply's fourth field is 2, the same value announced with 4003. Its last
		// field is the body length, and the raw body follows the reply.
		assertEquals("2", field(down, 3));
		assertEquals(String.valueOf(body.length), down.getString());
		assertArrayEquals(body, file.readBytes(body.length));

		// After 4400 the pair is told, the 4301 listing has no name left, and the file no longer
		// exists under document/doc1.
		a.send(4400, "alice", "doc1", "a.doc");
		b.expect(4400);
		b.send(4300, "bob", "doc1");
		assertNull(field(b.expect(4301), 2));
		assertFalse(new File("document/doc1/a.doc").exists());
		file.close();
		a.close();
		b.close();
	}

	@Test
	public void closingOneDocSideKeepsTheFolderForThePair() throws Exception
	{
		TestClient a = new TestClient(PORT), b = new TestClient(PORT);
		a.send(3005, "alice", "doc2", "3", "f");
		b.send(3005, "bob", "doc2", "3", "f");
		for (TestClient control : new TestClient[] { a, b })
		{
			control.send(4300, "u", "doc2");
			control.expect(4301);
		}
		byte[] body = "page".getBytes("UTF-8");
		TestClient file = new TestClient(PORT);
		file.send(3005, "alice", "doc2", "4");
		file.send(4000, "alice", "doc2", "a.doc", String.valueOf(body.length));
		file.expect(4001);
		file.socket.getOutputStream().write(body);
		a.send(4003, "alice", "doc2", "a.doc", "1");
		b.expect(4003);

		// 3004 ends side a, so the server closes its socket and read returns -1. The sleep gives
		// the server time to finish its cleanup before b is used.
		a.send(3004);
		assertEquals(-1, a.socket.getInputStream().read());
		Thread.sleep(200);
		file.send(4100, "bob", "doc2", "a.doc");	// the pair still serves the shared folder
		file.expect(4101);
		assertArrayEquals(body, file.readBytes(body.length));
		b.send(3004);
		assertEquals(-1, b.socket.getInputStream().read());
		RelayTestServer.waitFor(() -> !new File("document/doc2").exists());	// the last side removes it
		file.close();
	}

	@Test
	public void oldPairClosingKeepsANewerChannelsEntry() throws Exception
	{
		TestClient a = new TestClient(PORT), b = new TestClient(PORT);
		// These control channels leave out the fifth field that the other tests send with 3005.
		a.send(3005, "alice", "doc3", "3");
		a.send(4300, "u", "doc3");
		a.expect(4301);
		b.send(3005, "bob", "doc3", "3");
		b.send(4300, "u", "doc3");
		b.expect(4301);
		a.send(3004);
		assertEquals(-1, a.socket.getInputStream().read());
		Thread.sleep(200);
		TestClient c = new TestClient(PORT);	// registers under the freed key
		c.send(3005, "carol", "doc3", "3");
		c.send(4300, "u", "doc3");
		c.expect(4301);
		// Closing b, the older pair, must not remove carol's entry under doc3; dave's 3007
		// exchange with carol below depends on that entry.
		b.send(3004);
		assertEquals(-1, b.socket.getInputStream().read());
		Thread.sleep(200);
		TestClient d = new TestClient(PORT);
		d.send(3005, "dave", "doc3", "3");
		d.send(4300, "u", "doc3");
		d.expect(4301);
		c.send(3007, "carol", "doc3", "x");
		assertEquals("x", field(d.expect(3007), 2));	// the newcomer still pairs
		c.close();
		d.close();
	}
}
