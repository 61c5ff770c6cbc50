/*
 * Bridges a TCP connection to a paired TurnRTPMapping through the shared RTPSelector. read()
 * parses 4-byte length-prefixed frames: a 6-byte frame sets the RTP mapping's peer address, and
 * longer frames are forwarded through rtpMapping.send. send() flushes sendBuffer and switches
 * write interest depending on whether bytes remain. close() clears user_key so it does its work at
 * most once, closing the channel and then the RTP mapping.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class TurnTCPMapping {
	public TurnRTPMapping rtpMapping;
	public String mediaType;
	public String user_key;
	public SocketChannel turnChannel;

	/**
	 * Both buffers stay in fill mode between calls, and any incomplete frame is kept at the start
	 * of readBuffer.
	 */
	ByteBuffer readBuffer = ByteBuffer.allocate(8 * 1024);
	ByteBuffer sendBuffer = ByteBuffer.allocate(8 * 1024);

	public static void main(String[] args) {
	}

	public TurnTCPMapping(String user_key, String mediaType, SocketChannel turnChannel) throws SocketException {
		this.user_key = user_key;
		this.mediaType = mediaType;
		this.turnChannel = turnChannel;
		// Disables Nagle's algorithm so small media frames go out without delay.
		turnChannel.socket().setTcpNoDelay(true);
		this.rtpMapping = new TurnRTPMapping(user_key, mediaType, this);
		LogManager.println(LogManager.logDebug, this + " open");
	}

	public String toString() {
		return "Turn TCP Mapping : " + user_key + "(" + mediaType + ") " + turnChannel.socket().getRemoteSocketAddress();
	}

	/**
	 * Queues this mapping for the selector thread and wakes the selector so a blocked select()
	 * returns.
	 */
	public void register() {
		synchronized (RTPSelector.eventsQueue) {
			RTPSelector.eventsQueue.addLast(this);
		}
		RTPSelector.selector.wakeup();
	}

	public synchronized void close() {
		if (user_key == null) {
			return;
		}

		LogManager.println(LogManager.logDebug, this + " close");

		// A null user_key marks the mapping as closed, so later calls return early.
		user_key = null;

		try {
			turnChannel.close();
			rtpMapping.close();
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	public void read() {
		try {
			int bytes_read = turnChannel.read(readBuffer);

			if (bytes_read == -1) {
				close();
				return;
			}

			readBuffer.flip();
			int limit = readBuffer.limit();

			// Each frame: 4-byte length, then either a 6-byte peer address or an RTP packet
			while (readBuffer.remaining() >= 4) {
				int length = readBuffer.getInt();

				// A frame must fit in the buffer with its header, so a length above 8188 could
				// never complete and the connection is dropped.
				if (length < 0 || length > readBuffer.capacity() - 4) {
					LogManager.println(LogManager.logDebug, this + " invalid frame length " + length);
					close();
					return;
				}

				if (readBuffer.remaining() < length) {
					// Steps back over the length so the whole partial frame, header included, is
					// kept for the next read.
					readBuffer.position(readBuffer.position() - 4);
					break;
				}

				if (length == 6) {
					byte[] addr = new byte[4];

					addr[0] = readBuffer.get();
					addr[1] = readBuffer.get();
					addr[2] = readBuffer.get();
					addr[3] = readBuffer.get();

					InetAddress inetAddr = InetAddress.getByAddress(addr);
					String host = inetAddr.getHostAddress();

					// get() returns signed bytes, and adding 256 fixes negative values. For
					// example, bytes 0x1F and 0x90 give (31<<8)+144 = 8080.
					int port0 = readBuffer.get();
					int port1 = readBuffer.get();

					if (port0 < 0) {
						port0 += 256;
					}

					if (port1 < 0) {
						port1 += 256;
					}

					int port = (port0 << 8) + (port1 << 0);

					rtpMapping.peerAddress = new InetSocketAddress(host, port);
					LogManager.println(LogManager.logDebug, toString() + ", "
							+ rtpMapping.toString());
					continue;
				}

				// Frames no longer than the RTP header carry no payload and are skipped.
				if (length <= TurnRTPMapping.RTP_HEADER) {
					readBuffer.position(readBuffer.position() + length);
				} else {
					// Narrowing the limit exposes exactly one frame to send, and the position and
					// limit are restored afterwards.
					readBuffer.limit(readBuffer.position() + length);
					rtpMapping.send(readBuffer);
					readBuffer.position(readBuffer.limit());
					readBuffer.limit(limit);
				}
			}

			// Compacting moves unread bytes to the front. If nothing was consumed, the buffer just
			// returns to fill mode in place.
			if (readBuffer.position() != 0) {
				readBuffer.compact();
			} else {
				readBuffer.position(readBuffer.limit());
				readBuffer.limit(readBuffer.capacity());
			}
		} catch (java.net.SocketException ex) {
			LogManager.println(LogManager.logDebug, ex.toString());
			close();
		} catch (java.io.IOException ex) {
			LogManager.println(LogManager.logDebug, ex.toString());
			close();
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);
			close();
		}
	}

	public void send() {
		try {
			if (sendBuffer.position() != 0) {
				sendBuffer.flip();
				turnChannel.write(sendBuffer);

				if (sendBuffer.position() != 0) {
					sendBuffer.compact();
				} else {
					sendBuffer.position(sendBuffer.limit());
					sendBuffer.limit(sendBuffer.capacity());
				}

				SelectionKey key = turnChannel.keyFor(RTPSelector.selector);

				// A null key means the channel is not registered yet, so interest ops are left
				// unchanged.
				if (key == null) {
					return;
				}

				// Write interest is requested only while unsent bytes remain, so the selector does
				// not keep firing on a writable socket.
				if (sendBuffer.position() != 0) {
					if (key.interestOps() != (SelectionKey.OP_READ + SelectionKey.OP_WRITE)) {
						key.interestOps(SelectionKey.OP_READ + SelectionKey.OP_WRITE);
					}
				} else {
					if (key.interestOps() != SelectionKey.OP_READ) {
						key.interestOps(SelectionKey.OP_READ);
					}
				}
			}
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);
			close();
		}
	}
}
