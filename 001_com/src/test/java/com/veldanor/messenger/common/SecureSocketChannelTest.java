/*
 * Opens a connected pair of SecureSocketChannel over a loopback ServerSocketChannel, a new pair
 * per test, and checks framing and the key exchange. tearDown puts the static SecretManager.mode
 * back to 0 after the key test sets it to 1, and closes the listening socket.
 */
package com.veldanor.messenger.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Test;

public class SecureSocketChannelTest
{
	private ServerSocketChannel server;

	private SecureSocketChannel[] pair() throws Exception
	{
		server = ServerSocketChannel.open();
		server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		// ends[0] is the connecting side and ends[1] the accepted side.
		SocketChannel client = SocketChannel.open(server.socket().getLocalSocketAddress());
		return new SecureSocketChannel[] { new SecureSocketChannel(client), new SecureSocketChannel(server.accept()) };
	}

	@After
	public void tearDown() throws Exception
	{
		SecretManager.mode = 0;
		server.close();
	}

	private static PacketHandler packet(int command, String... fields)
	{
		PacketHandler packet = new PacketHandler();
		packet.setCommand(command);
		for (String field : fields) packet.putString(field);
		return packet;
	}

	@Test
	public void readsOneFrameAndLeavesTheRestOnTheSocket() throws Exception
	{
		SecureSocketChannel[] ends = pair();
		ends[0].sendPacket(packet(998));
		// Bytes after a frame must stay readable, since readPacket takes only the 998 frame.
		ends[0].write(new byte[] { 7, 8, 9 }, 0, 3);

		assertEquals(998, ends[1].readPacket().getCommand());
		byte[] raw = new byte[3];
		int read = 0;
		while (read < 3) read += ends[1].read(raw, read, 3 - read);
		assertEquals(9, raw[2]);

		ends[0].close();
		// A second close is harmless and leaves channel null; the peer's readPacket then returns
		// null.
		ends[0].close();
		assertNull(ends[0].channel);
		assertNull(ends[1].readPacket());
	}

	@Test
	public void keyRequestNeedsNoAnswerAndEncryptsWhatFollows() throws Exception
	{
		// With mode 1, the command 2 packet sets up the ciphers and is not returned by readPacket,
		// so the peer first sees 2999, with its writeCipher already set.
		SecretManager.mode = 1;
		SecureSocketChannel[] ends = pair();
		ends[0].sendPacket(packet(2, "AES128", "conf-key", "proxy"));
		ends[0].sendPacket(packet(2999, "127.0.0.1", "8002"));

		PacketHandler request = ends[1].readPacket();
		assertEquals(2999, request.getCommand());
		assertEquals("127.0.0.1", request.getString());
		assertNotNull(ends[1].writeCipher);

		// ends[0] must read the reply back as 2998 after the exchange.
		ends[1].sendPacket(packet(2998));
		assertEquals(2998, ends[0].readPacket().getCommand());
	}
}
