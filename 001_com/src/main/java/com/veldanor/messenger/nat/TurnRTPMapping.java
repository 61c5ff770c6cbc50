/*
 * Bridges a UDP media port and a TURN TCP connection. It takes a pooled DatagramChannel and
 * attaches itself to that channel's selector key. read frames each received datagram with a 4-byte
 * length into the TCP mapping's send buffer. send writes data from TCP back to the last UDP
 * sender. close returns the channel to the pool.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public class TurnRTPMapping {

	public String user_key;
	public String mediaType;
	public int mediaPort;
	
	public TurnTCPMapping tcpMapping;
	public DatagramChannel mediaChannel;
	
	/**
	 * The sender of the latest datagram. It is null until the first datagram arrives and after a
	 * failed send; while it is null, send writes nothing.
	 */
	public InetSocketAddress peerAddress = null;

	/**
	 * Datagrams of this length or shorter carry no RTP payload and are dropped.
	 */
	public static int RTP_HEADER = 12;
	
	public TurnRTPMapping(String user_key, String mediaType, TurnTCPMapping tcpMapping) {

		this.user_key = user_key;
		this.mediaType = mediaType;
		this.tcpMapping = tcpMapping;
		this.mediaChannel = NatManager.getMediaChannel();
		this.mediaPort = mediaChannel.socket().getLocalPort();

		LogManager.println(LogManager.logDebug, this.toString() + " open");

		SelectionKey key = mediaChannel.keyFor(RTPSelector.selector);
		key.attach(this);
	}

	public String toString() {
		String str = "Turn RTP Mapping : " + this.user_key + "(" + mediaType + ":" + mediaPort + ")";
		if (this.peerAddress != null) str += " " + this.peerAddress;	
		return str;
	}

	/**
	 * A null user_key marks the mapping as closed, so a second call returns at once.
	 */
	public synchronized void  close() {

		if (this.user_key == null) return;
		
		LogManager.println(LogManager.logDebug, this.toString() + " close");
		
		this.user_key = null;
		
		try {
			
			NatManager.putMediaChannel(this.mediaChannel);
			SelectionKey key = mediaChannel.keyFor(RTPSelector.selector);
			key.attach(null);
			
		} catch (Exception e) {
			
			LogManager.printStackTrace(e);
		}
	}

	public void read(ByteBuffer mediaBuffer) {

		try {

			mediaBuffer.clear();
			
			InetSocketAddress socketAddress = (InetSocketAddress) mediaChannel.receive(mediaBuffer);
			
			if (socketAddress == null) return;
			
			if (!socketAddress.equals(this.peerAddress)) {
				this.peerAddress = socketAddress;
				LogManager.println(LogManager.logDebug, this.tcpMapping.toString() + ", " + this.toString());
			}
			
			mediaBuffer.flip();
			
			if (mediaBuffer.limit() <= RTP_HEADER) return;
			
			// Only one framed packet is queued at a time. If the previous one has not fully
			// drained, the new datagram is dropped. A 172-byte datagram becomes 4 length bytes
			// plus 172 data bytes, 176 in all.
			if (this.tcpMapping.sendBuffer.position() != 0) {
				LogManager.println(LogManager.logDebug, "rtp-tcp drop : " + this.tcpMapping.toString() + " : " + mediaBuffer.limit());
				return;
			}
			
			this.tcpMapping.sendBuffer.putInt(mediaBuffer.limit());
			this.tcpMapping.sendBuffer.put(mediaBuffer);
			this.tcpMapping.send();
		
		} catch (Exception e) {
			LogManager.printStackTrace(e);
			this.close();
		}
	}
	
	/**
	 * Returns the bytes sent, or 0 when there is no peer or the send throws. A failed send also
	 * forgets the peer until the next datagram arrives.
	 */
	public int send(ByteBuffer mediaBuffer) {
		
		if (peerAddress == null)
			return 0;
	
		try {
			return mediaChannel.send(mediaBuffer, peerAddress);
		} catch (IOException e) {
			LogManager.println(LogManager.logDebug,e.toString());
			peerAddress = null;
		}
		
		return 0;
	}
}
