/*
 * Frames packets over a SocketChannel as a 4-byte big-endian length followed by the payload.
 * sendPacket appends a frame to send_buffer, growing it if needed, and send writes as much as the
 * channel accepts, keeping the rest for later. read pulls bytes into read_buffer and findPacket
 * locates each complete frame. Each frame is parsed into the single reused packet_handler and
 * passed to HandlePacket, then compact drops the consumed bytes. packet_start_point and
 * packet_end_point carry the scan position between read and findPacket.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.PacketHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

public class ManagerChannelHandler {
	public SocketChannel socket_channel;
	public ByteBuffer    read_buffer;
	public ByteBuffer    send_buffer;
	public PacketHandler packet_handler;

	private int packet_start_point;
	private int packet_end_point;

	public ManagerChannelHandler(SocketChannel socketChannel) {
		this.socket_channel = socketChannel;
		this.packet_handler = new PacketHandler();
		this.read_buffer = ByteBuffer.allocate(65536);
		this.send_buffer = ByteBuffer.allocate(65536);
	}

	/**
	 * The null check makes repeated calls harmless; once the channel is null, sendPacket returns
	 * -1.
	 */
	public synchronized void close() {
		if (socket_channel == null) return;

		LogManager.println(LogManager.logDebug, "socket close : " + socket_channel.socket().getRemoteSocketAddress());
		try {
			socket_channel.socket().shutdownInput();
			socket_channel.socket().shutdownOutput();
			socket_channel.close();
			socket_channel = null;
		} catch (Exception ex) {
		}
	}

	public int send() throws IOException {
		if (send_buffer.position() == 0) return 0;

		send_buffer.flip();
		int bytes_sent = socket_channel.write(send_buffer);
		if (bytes_sent > 0) {
			send_buffer.compact();
		} else {
			// Nothing was written, so this undoes the flip: position returns to the end of the
			// pending data and limit to capacity, ready for further puts.
			send_buffer.position(send_buffer.limit());
			send_buffer.limit(send_buffer.capacity());
		}
		return bytes_sent;
	}

	public synchronized int sendPacket(PacketHandler p_handler) {
		if (socket_channel == null) return -1;

		LogManager.logPacket("send", p_handler);
		byte[] packet = p_handler.makePacket();
		int length = packet.length;

		try {
			// Capacity grows in steps of the old capacity until the pending bytes plus the new
			// frame fit. For example, with capacity 65536, 65000 bytes pending and a 1000-byte
			// packet, 66004 bytes are needed, so one step gives 131072.
			if (send_buffer.remaining() < length + 4) {
				send_buffer.flip();

				int capacity = send_buffer.capacity();
				do {
					capacity += send_buffer.capacity();
				} while (capacity < (send_buffer.limit() + packet.length + 4));

				ByteBuffer extended_buffer = ByteBuffer.allocate(capacity);
				extended_buffer.put(send_buffer);
				send_buffer = extended_buffer;
				LogManager.println(LogManager.logMessage, "Send Buffer Extend : " + send_buffer);
			}

			send_buffer.putInt(length);
			send_buffer.put(packet, 0, packet.length);
			// Returns the bytes written by this call, which may be fewer than the frame. Any
			// failure closes the channel and returns -1.
			return send();
		} catch (Exception ex) {
			close();
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Drops the first pos bytes and returns how many remain. With 100 bytes held and pos 60, the
	 * last 40 move to the front and 40 is returned; pos 0 leaves the buffer untouched.
	 */
	public int compact(int pos) {
		if (pos != 0) {
			read_buffer.limit(read_buffer.position());
			read_buffer.position(pos);
			read_buffer.compact();
		}
		return read_buffer.position();
	}

	public int read() {
		try {
			int bytes_read;
			bytes_read = socket_channel.read(read_buffer);
			if (bytes_read == -1) {
				close();
			} else if (bytes_read > 0) {
				int packet_length;
				byte[] packet;

				// The scan always starts at offset 0 because compact keeps unconsumed bytes at the
				// front.
				packet_start_point = 0;
				for (;;) {
					packet_end_point = findPacket();
					if (packet_end_point == -1)  break;

					packet = read_buffer.array();
					packet_length = packet_end_point - packet_start_point - 4;
					packet_handler.parsePacket(packet, packet_start_point+4, packet_length);
					// packet_handler is overwritten by the next frame, so HandlePacket must finish
					// with it before returning.
					HandlePacket(packet_handler);
					packet_start_point = packet_end_point;
				}

				compact(packet_start_point);
			}
			return bytes_read;
		} catch (ClosedChannelException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
			close();
		}
		return -1;
	}

	/**
	 * Returns the end offset of a complete frame, or -1 while the header or body is incomplete.
	 * Negative or overflowing lengths throw, and read turns that into a close.
	 */
	public int findPacket() {
		if ((packet_start_point+4) > read_buffer.position()) return -1;

		int packet_length = read_buffer.getInt(packet_start_point);
		if (packet_length < 0 || packet_length > Integer.MAX_VALUE - 4 - packet_start_point) {
			throw new IllegalStateException("Invalid packet length : " + packet_length);
		}
		packet_end_point = packet_start_point + 4 + packet_length;
		if (packet_end_point > read_buffer.position()) {
			// Only a frame at offset 0 triggers growth; a frame further in is first moved there by
			// compact. Capacity at most doubles per call: a 200000-byte body grows a 65536 buffer
			// to 131072, then to 200004 on a later read.
			if ((packet_end_point > read_buffer.capacity()) && (packet_start_point == 0)) {
				// grow step by step as data arrives rather than trusting the announced length up front
				int capacity = (int) Math.min((long) read_buffer.capacity() * 2, (long) packet_end_point);
				ByteBuffer buffer = ByteBuffer.allocate(capacity);
				buffer.put(read_buffer.array(), 0, read_buffer.position());
				read_buffer = buffer;
				LogManager.println(LogManager.logMessage, "Read Buffer Extend : " + read_buffer);
			}
			return -1;
		}
		return packet_end_point;
	}

	public void HandlePacket (PacketHandler p_handler) {
		// Here a frame is only logged.
		LogManager.logPacket("read", p_handler);
	}
}
