/*
 * Talks to a server over one blocking TCP socket, framing each packet as a 4-byte big-endian
 * length followed by the body PacketHandler builds, and reading frames back the same way. Reads
 * give up with a SocketTimeoutException after 5 seconds of silence, so a test waiting for a packet
 * that never comes fails instead of hanging. expect skips packets of other commands, so tests can
 * ignore pushes they do not check.
 */
package com.veldanor.messenger.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A blocking client for tests: frames packets as the servers do and reads with a timeout. */
public class TestClient
{
	/**
	 * Public so tests can write raw bytes past the framing or watch for the end of the stream.
	 */
	public final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	public TestClient(int port) throws IOException
	{
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	public void send(int command, String... fields) throws IOException
	{
		PacketHandler packet = new PacketHandler();
		packet.setCommand(command);
		for (String field : fields) packet.putString(field);
		send(packet);
	}

	/**
	 * Synchronized so that the length and body of sends from two threads cannot interleave.
	 */
	public synchronized void send(PacketHandler packet) throws IOException
	{
		byte[] body = packet.makePacket();
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	public PacketHandler read() throws IOException
	{
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		PacketHandler packet = new PacketHandler();
		packet.parsePacket(body, 0, body.length);
		return packet;
	}

	/** Reads until a packet with the command comes, skipping others (pushes, pings). */
	public PacketHandler expect(int command) throws IOException
	{
		while (true)
		{
			PacketHandler packet = read();
			if (packet.getCommand() == command) return packet;
		}
	}

	/** expect(command), checking the packet's first fields. */
	public PacketHandler expect(int command, String... fields) throws IOException
	{
		PacketHandler packet = expect(command);
		// Fields are consumed in order, so this checks only the first ones and leaves the rest for
		// the caller.
		for (String field : fields) org.junit.Assert.assertEquals(field, packet.getString());
		return packet;
	}

	public byte[] readBytes(int length) throws IOException
	{
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException ex)
		{
		}
	}
}
