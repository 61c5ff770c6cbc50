package com.veldanor.messenger.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.crypto.Cipher;

/**
 * Blocking packet channel: each frame is an int length and a packet body. A key request (command
 * 2: cipher name, key material, description) may open the conversation without an answer; in a
 * security mode other than 0 both ends then encrypt the packets that follow with that key.
 * readPacket reads exactly one frame, so the socket can be handed on afterwards.
 */
public class SecureSocketChannel
{
	public static final int SecureKeyRequest = NFProtocol.SecureKeyRequest;

	public SocketChannel channel;
	public Cipher readCipher;
	public Cipher writeCipher;

	public SecureSocketChannel(SocketChannel channel) throws IOException
	{
		this.channel = channel;
		channel.configureBlocking(true);
	}

	/** The next packet, the key request handled on the way; null at the end of the stream. */
	public PacketHandler readPacket() throws IOException
	{
		while (true)
		{
			ByteBuffer length = ByteBuffer.allocate(4);
			if (!fill(length)) return null;
			int size = length.getInt(0);
			if (size < 0) throw new IOException("invalid packet length : " + size);
			ByteBuffer body = ByteBuffer.allocate(size);
			if (!fill(body)) return null;

			PacketHandler packet_handler = new PacketHandler();
			packet_handler.parsePacket(body.array(), 0, size, readCipher);
			if (packet_handler.getCommand() != SecureKeyRequest) return packet_handler;
			LogManager.logPacket("read", packet_handler);
			setKey(packet_handler);
		}
	}

	private boolean fill(ByteBuffer buffer) throws IOException
	{
		if (channel == null) return false;
		while (buffer.hasRemaining())
		{
			if (channel.read(buffer) == -1) return false;
		}
		return true;
	}

	private void setKey(PacketHandler key_request) throws IOException
	{
		key_request.getString();
		String key_material = key_request.getString();
		if (SecretManager.mode == 0 || key_material == null) return;
		try
		{
			readCipher = SecretManager.getCipher(Cipher.DECRYPT_MODE, key_material);
			writeCipher = SecretManager.getCipher(Cipher.ENCRYPT_MODE, key_material);
		}
		catch (Exception ex)
		{
			throw new IOException("cipher : " + ex);
		}
	}

	public synchronized int sendPacket(PacketHandler packet_handler) throws IOException
	{
		LogManager.logPacket("send", packet_handler);
		byte[] packet = packet_handler.makePacket(writeCipher);
		ByteBuffer buffer = ByteBuffer.allocate(4 + packet.length);
		buffer.putInt(packet.length);
		buffer.put(packet);
		buffer.flip();
		write(buffer);
		if (packet_handler.getCommand() == SecureKeyRequest)
		{
			setKey(packet_handler);
		}
		return packet.length;
	}

	/** Raw bytes: -1 at the end of the stream. */
	public int read(byte[] data, int off, int len) throws IOException
	{
		if (channel == null) return -1;
		return channel.read(ByteBuffer.wrap(data, off, len));
	}

	public void write(byte[] data, int off, int len) throws IOException
	{
		write(ByteBuffer.wrap(data, off, len));
	}

	private void write(ByteBuffer buffer) throws IOException
	{
		if (channel == null) throw new IOException("channel closed");
		while (buffer.hasRemaining())
		{
			channel.write(buffer);
		}
	}

	public void close()
	{
		if (channel == null) return;
		try
		{
			channel.close();
		}
		catch (IOException ex)
		{
		}
		channel = null;
	}
}
