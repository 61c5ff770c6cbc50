package com.veldanor.messenger.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * One packet: a command and a list of fields (strings or bytes). On the wire the body is the int
 * command followed by each field as an int length and its bytes; with a cipher the whole body is
 * encrypted. The frame around it (an int length, then the body) is written by the channel classes.
 * Reading fields does not consume them: the same object can be sent again whole.
 */
public class PacketHandler
{
	public boolean logPacket = true;
	public int docCommand;

	private int command;
	private ArrayList fields = new ArrayList();
	private int readIndex;
	private byte[] stored;

	public int getCommand()
	{
		return command;
	}

	/** Starts a fresh body: every field and the cached bytes are dropped. */
	public void setCommand(int command)
	{
		this.command = command;
		fields.clear();
		readIndex = 0;
		stored = null;
	}

	/** A null string travels as an empty one. */
	public void putString(String value)
	{
		putBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public void putBytes(byte[] value)
	{
		fields.add(value == null ? new byte[0] : value);
		stored = null;
	}

	/** The next field as a string, or null after the last one. */
	public String getString()
	{
		byte[] value = getBytes();
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	public byte[] getBytes()
	{
		if (readIndex >= fields.size()) return null;
		return (byte[]) fields.get(readIndex++);
	}

	public String returnString()
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fields.size(); i++)
		{
			builder.append('[').append(new String((byte[]) fields.get(i), StandardCharsets.UTF_8)).append(']');
		}
		return builder.toString();
	}

	public byte[] fetchPacket()
	{
		return stored;
	}

	public void storePacket(byte[] packet)
	{
		stored = packet;
	}

	public byte[] makePacket()
	{
		return makePacket(null);
	}

	public byte[] makePacket(Cipher cipher)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(command);
			for (int i = 0; i < fields.size(); i++)
			{
				byte[] value = (byte[]) fields.get(i);
				out.writeInt(value.length);
				out.write(value);
			}
			byte[] body = bytes.toByteArray();
			if (cipher == null) return body;
			synchronized (cipher)
			{
				return cipher.doFinal(body);
			}
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("packet encryption failed", ex);
		}
	}

	public void parsePacket(byte[] buf, int off, int len)
	{
		parsePacket(buf, off, len, null);
	}

	/** A body that cannot be read leaves command -1 and no fields. */
	public void parsePacket(byte[] buf, int off, int len, Cipher cipher)
	{
		setCommand(-1);
		try
		{
			ByteBuffer body;
			if (cipher == null)
			{
				body = ByteBuffer.wrap(buf, off, len);
			}
			else
			{
				synchronized (cipher)
				{
					body = ByteBuffer.wrap(cipher.doFinal(buf, off, len));
				}
			}
			int cmd = body.getInt();
			while (body.hasRemaining())
			{
				byte[] value = new byte[body.getInt()];
				body.get(value);
				fields.add(value);
			}
			command = cmd;
		}
		catch (Exception ex)
		{
			fields.clear();
		}
	}
}
