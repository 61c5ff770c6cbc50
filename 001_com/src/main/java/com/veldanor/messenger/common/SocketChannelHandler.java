package com.veldanor.messenger.common;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;

import javax.crypto.Cipher;

/**
 * Non-blocking packet session driven by a selector thread. Frames are an int length and a packet
 * body, encrypted with the session's ciphers when it has them. A session made with a parent has
 * no channel of its own: its packets go out through the parent.
 */
public class SocketChannelHandler implements SelectorManager
{
	public SocketChannel channel;
	public String key;
	public PacketHandler packet_handler;
	public Cipher readCipher;
	public Cipher writeCipher;

	protected SocketChannelHandler parent;

	private SelectionKey selectionKey;
	private ByteBuffer read_buffer = ByteBuffer.allocate(65536);
	private ByteBuffer send_buffer = ByteBuffer.allocate(65536);

	/** The selector thread registers the session later, through register(). */
	public SocketChannelHandler(Selector selector, SocketChannel channel)
	{
		this(channel, null);
	}

	public SocketChannelHandler(SocketChannel channel, String key)
	{
		this.channel = channel;
		this.key = key;
		this.packet_handler = new PacketHandler();
	}

	public SocketChannelHandler(String key, SocketChannelHandler parent)
	{
		this.key = key;
		this.parent = parent;
		this.packet_handler = new PacketHandler();
	}

	public void register(Selector selector)
	{
		try
		{
			channel.configureBlocking(false);
			selectionKey = channel.register(selector, SelectionKey.OP_READ, this);
		}
		catch (Exception ex)
		{
			LogManager.printStackTrace(ex);
			close();
		}
	}

	public int read()
	{
		try
		{
			int bytes_read = channel.read(read_buffer);
			if (bytes_read == -1)
			{
				close();
				return -1;
			}
			int start = 0;
			while (start + 4 <= read_buffer.position())
			{
				int length = read_buffer.getInt(start);
				if (length < 0) throw new IllegalStateException("Invalid packet length : " + length);
				if (start + 4 + length > read_buffer.position())
				{
					if (start == 0 && 4 + length > read_buffer.capacity())
					{
						ByteBuffer buffer = ByteBuffer.allocate(4 + length);
						read_buffer.flip();
						buffer.put(read_buffer);
						read_buffer = buffer;
					}
					break;
				}
				packet_handler.parsePacket(read_buffer.array(), start + 4, length, readCipher);
				start += 4 + length;
				HandlePacket(packet_handler);
				if (channel == null) return -1;
			}
			if (start != 0)
			{
				read_buffer.limit(read_buffer.position());
				read_buffer.position(start);
				read_buffer.compact();
			}
			return bytes_read;
		}
		catch (Exception ex)
		{
			LogManager.printStackTrace(ex);
			close();
		}
		return -1;
	}

	public synchronized int send()
	{
		if (channel == null) return -1;
		try
		{
			send_buffer.flip();
			int bytes_sent = channel.write(send_buffer);
			send_buffer.compact();
			if (selectionKey != null && selectionKey.isValid())
			{
				selectionKey.interestOps(send_buffer.position() == 0 ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				if (send_buffer.position() != 0) selectionKey.selector().wakeup();
			}
			return bytes_sent;
		}
		catch (Exception ex)
		{
			close();
		}
		return -1;
	}

	/** The packet is encoded at once, so the caller may reuse it right after. */
	public synchronized int sendPacket(PacketHandler packet_handler)
	{
		if (channel == null)
		{
			return parent == null ? -1 : parent.sendPacket(packet_handler);
		}
		LogManager.logPacket("send", packet_handler);
		byte[] packet = packet_handler.makePacket(writeCipher);
		put(4 + packet.length).putInt(packet.length).put(packet);
		return send();
	}

	/** The packet, then the raw bytes that it announces. */
	public synchronized int sendPacketWithBytes(PacketHandler packet_handler, byte[] data)
	{
		if (channel == null)
		{
			return parent == null ? -1 : parent.sendPacketWithBytes(packet_handler, data);
		}
		LogManager.logPacket("send", packet_handler);
		byte[] packet = packet_handler.makePacket(writeCipher);
		put(4 + packet.length + data.length).putInt(packet.length).put(packet).put(data);
		return send();
	}

	private ByteBuffer put(int length)
	{
		if (send_buffer.remaining() < length)
		{
			ByteBuffer buffer = ByteBuffer.allocate(send_buffer.position() + length + send_buffer.capacity());
			send_buffer.flip();
			buffer.put(send_buffer);
			send_buffer = buffer;
		}
		return send_buffer;
	}

	public void HandlePacket(PacketHandler packet_handler)
	{
		LogManager.logPacket("read", packet_handler);
	}

	public void close()
	{
		if (channel == null) return;
		if (selectionKey != null) selectionKey.cancel();
		try
		{
			channel.close();
		}
		catch (Exception ex)
		{
		}
		channel = null;
	}

	/** Sends a keep-alive to the peer at each run; a failed send closes the session. */
	public class PingTimerTask extends TimerTask
	{
		public void run()
		{
			PacketHandler ping = new PacketHandler();
			ping.setCommand(NFProtocol.PingTimer);
			if (sendPacket(ping) < 0) close();
		}
	}
}
