/*
 * BaseSocketHandler exchanges length-prefixed frames over a SocketChannel: a 4-byte big-endian
 * length, then that many bytes handled by a PacketHandler. readPacket loops on the channel until a
 * whole frame has arrived, and sendPacket writes the prefix and body in one buffer. As an
 * AlarmListener and TraceListener, it also turns each alarm or trace line into an indication
 * packet for the peer. Conference create, delete and update packets are copied to TraceManager as
 * well. Any read or send failure closes the channel and nulls it, so callers see null or -1.
 */
package com.veldanor.messenger.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

public class BaseSocketHandler implements AlarmListener, TraceListener
{
	public SocketChannel	channel;
	/**
	 * readPacket parses into this one instance and returns it each time.
	 */
	public PacketHandler	packet_handler;

	/**
	 * Caps the first buffer so that a large declared length is not allocated before its bytes
	 * arrive.
	 */
	private static final int	READ_CHUNK	= 65536;

	public BaseSocketHandler(SocketChannel socketChannel)
	{
		if (socketChannel != null)
		{
			this.setChannel(socketChannel);
		}
	}

	public void setChannel(SocketChannel socketChannel)
	{
		this.channel = socketChannel;
		this.packet_handler = new PacketHandler();
		try
		{
			// Keep-Alive
			this.channel.socket().setKeepAlive(true);
		}
		catch (IOException e)
		{
			LogManager.printStackTrace(e);
		}
	}

	public void close()
	{
		if (channel == null) return;
		LogManager.println(LogManager.logDebug, "socket close : " + channel.socket().getRemoteSocketAddress());
		try
		{
			channel.close();
		}
		catch (Exception ex)
		{
		}
		channel = null;
	}

	/**
	 * ByteBuffer reads big-endian, so bytes 00 00 01 00 give 256. End of stream before 4 bytes
	 * raises ClosedChannelException.
	 */
	private int getLength() throws IOException
	{
		ByteBuffer buffer = ByteBuffer.allocate(4);
		do
		{
			int read_bytes = channel.read(buffer);
			if (read_bytes == -1) throw new ClosedChannelException();
		}
		while (buffer.remaining() != 0);
		return buffer.getInt(0);
	}

	private void get(byte[] data) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		do
		{
			int read_bytes = channel.read(buffer);
			if (read_bytes == -1) throw new ClosedChannelException();
		}
		while (buffer.remaining() != 0);
	}

	/**
	 * The buffer starts at min(length, 65536) and doubles up to length. For 200000 it goes 65536,
	 * 131072, 200000, so the result is exactly length bytes; the long arithmetic keeps the
	 * doubling from overflowing.
	 */
	private byte[] readData(int length) throws IOException
	{
		byte[] data = new byte[Math.min(length, READ_CHUNK)];
		int filled = 0;
		while (filled < length)
		{
			if (filled == data.length)
			{
				data = Arrays.copyOf(data, (int) Math.min((long) data.length * 2, (long) length));
			}
			ByteBuffer buffer = ByteBuffer.wrap(data, filled, data.length - filled);
			int read_bytes = channel.read(buffer);
			if (read_bytes == -1) throw new ClosedChannelException();
			filled += read_bytes;
		}
		return data;
	}

	public PacketHandler readPacket()
	{
		try
		{
			int length = getLength();
			if (length < 0) throw new IOException("invalid packet length : " + length);
			byte[] packet = readData(length);
			packet_handler.parsePacket(packet, 0, length);
			String log = LogManager.logPacket("read", packet_handler);
			// commands whose packets are also traced
			switch (packet_handler.getCommand())
			{
			case NFProtocol.ConferenceCreateRequest:
			case NFProtocol.ConferenceDeleteRequest:
			case NFProtocol.ConferenceUpdateRequest:
				TraceManager.putEvent(log);
			}
			return packet_handler;
		}
		catch (IOException ex)
		{
		}
		catch (Exception ex)
		{
			LogManager.printStackTrace(ex);
		}
		close();
		return null;
	}

	/**
	 * Synchronized so that alarm and trace sends from other threads cannot interleave frames with
	 * ordinary sends.
	 */
	public synchronized int sendPacket(PacketHandler packet_handler)
	{
		String log = LogManager.logPacket("send", packet_handler);
		// commands whose packets are also traced
		switch (packet_handler.getCommand())
		{
		case NFProtocol.ConferenceCreateResponse:
		case NFProtocol.ConferenceCreateError:
		case NFProtocol.ConferenceDeleteResponse:
		case NFProtocol.ConferenceDeleteError:
		case NFProtocol.ConferenceUpdateResponse:
		case NFProtocol.ConferenceUpdateError:
			TraceManager.putEvent(log);
		}

		byte[] packet = packet_handler.makePacket();
		int length = packet.length;

		try
		{
			ByteBuffer byteBuffer = ByteBuffer.allocate(4 + length);

			byteBuffer.putInt(length);
			byteBuffer.put(packet);

			byteBuffer.flip();

			channel.write(byteBuffer);

			// The total includes the prefix, so a 100-byte packet returns 104.
			return length + 4;
		}
		catch (Exception ex)
		{
			LogManager.printStackTrace(ex);
		}
		close();
		return -1;
	}

	/**
	 * Fields go in a fixed order, with the level as a decimal string. The send result is ignored,
	 * and a failed send closes this channel.
	 */
	public void actionPerformed(Alarm alarm)
	{
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.AlarmIndication);

		p_handler.putString(alarm.time);
		p_handler.putString(String.valueOf(alarm.level));
		p_handler.putString(alarm.source);
		p_handler.putString(alarm.source_ip);
		p_handler.putString(alarm.msg);
		p_handler.putString(alarm.description);

		sendPacket(p_handler);
	}

	/**
	 * The current millisecond timestamp is put in front of the trace text.
	 */
	public void actionPerformed(String traceMsg)
	{
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.TraceMessageIndication);
		p_handler.putString(LogManager.getMsDateString() + " " + traceMsg);

		sendPacket(p_handler);
	}
}
