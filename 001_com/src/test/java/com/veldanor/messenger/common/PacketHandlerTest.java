/*
 * Builds packets with PacketHandler, turns them into bytes with makePacket and reads them back
 * with parsePacket, with and without a cipher from SecretManager. roundTrip places the body at an
 * offset inside a larger array, so every test also shows that parsePacket keeps to the offset and
 * length given. The checks cover empty and null strings, byte fields, non-ASCII text, reads past
 * the last field, sending a partly read packet again, and bodies that cannot be parsed.
 */
package com.veldanor.messenger.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Cipher;

import org.junit.Test;

public class PacketHandlerTest
{
	private static PacketHandler roundTrip(PacketHandler packet, Cipher write, Cipher read)
	{
		byte[] body = packet.makePacket(write);
		// Three bytes before the body and four after it, so reading outside the given offset and
		// length would pick up zeros.
		byte[] frame = new byte[body.length + 7];
		System.arraycopy(body, 0, frame, 3, body.length);
		PacketHandler received = new PacketHandler();
		received.parsePacket(frame, 3, body.length, read);
		return received;
	}

	@Test
	public void fieldsTravelWithAndWithoutCipher() throws Exception
	{
		PacketHandler packet = new PacketHandler();
		packet.setCommand(1000);
		packet.putString("user01");
		packet.putString("");
		// A null string comes back as an empty one, and reads past the last field give null.
		packet.putString(null);
		packet.putBytes(new byte[] { 0, 1, (byte) 255 });
		packet.putString("\uc548\ub155");

		// The first pair uses no cipher; the second encrypts and decrypts with the same key.
		Cipher[][] ciphers = { { null, null },
			{ SecretManager.getCipher(Cipher.ENCRYPT_MODE, "conf1"), SecretManager.getCipher(Cipher.DECRYPT_MODE, "conf1") } };
		for (Cipher[] pair : ciphers)
		{
			PacketHandler received = roundTrip(packet, pair[0], pair[1]);
			assertEquals(1000, received.getCommand());
			assertEquals("user01", received.getString());
			assertEquals("", received.getString());
			assertEquals("", received.getString());
			assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, received.getBytes());
			assertEquals("\uc548\ub155", received.getString());
			assertNull(received.getString());
			assertNull(received.getString());
		}
	}

	@Test
	public void readPacketIsSentAgainWholeAndSetCommandEmptiesIt()
	{
		PacketHandler packet = new PacketHandler();
		packet.setCommand(1013);
		packet.putString("a");
		packet.putString("b");
		PacketHandler received = roundTrip(packet, null, null);
		assertEquals("a", received.getString());

		// Although only a was read, makePacket on the received packet sends both fields again.
		PacketHandler forwarded = roundTrip(received, null, null);
		assertEquals("a", forwarded.getString());
		assertEquals("b", forwarded.getString());

		// setCommand drops the old fields, so the reply carries only c.
		forwarded.setCommand(1014);
		forwarded.putString("c");
		PacketHandler reply = roundTrip(forwarded, null, null);
		assertEquals(1014, reply.getCommand());
		assertEquals("c", reply.getString());
		assertNull(reply.getString());
	}

	@Test
	public void unreadableBodyGivesNoCommand() throws Exception
	{
		PacketHandler packet = new PacketHandler();
		packet.setCommand(1000);
		packet.putString("x");
		byte[] body = packet.makePacket();
		PacketHandler received = new PacketHandler();
		// One byte short of the body: parsing fails, giving command -1 and no fields.
		received.parsePacket(body, 0, body.length - 1);
		assertEquals(-1, received.getCommand());
		assertNull(received.getString());

		// Decrypting a body that was never encrypted also gives command -1.
		received.parsePacket(body, 0, body.length, SecretManager.getCipher(Cipher.DECRYPT_MODE, "k"));
		assertEquals(-1, received.getCommand());
	}
}
