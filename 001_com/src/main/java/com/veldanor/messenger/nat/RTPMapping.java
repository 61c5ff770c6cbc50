/*
 * Relays UDP media between two peers through one pooled local port. The constructor takes a
 * DatagramChannel from NatManager and attaches itself to that channel's key on RTPSelector's
 * shared selector. The selector thread then calls read for each datagram. read learns up to two
 * peer addresses from the senders and forwards each packet from one peer to the other. close
 * returns the channel to the pool and detaches this object.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public class RTPMapping {

	public DialogMapping dialogMapping;
	public String mediaType;
	public int mediaPort;
	public DatagramChannel mediaChannel;
	/**
	 * Slot 0 and slot 1 hold the two peers. Entries flagged externalMapping survive the reset in
	 * read.
	 */
	public RTPSocketAddress mediaAddress[] = new RTPSocketAddress[2];

	/**
	 * keyFor returns null for a channel that is not registered, so the pooled channel must already
	 * be registered with RTPSelector.selector.
	 */
	public RTPMapping(DialogMapping dialogMapping, String mediaType)
			throws Exception {

		this.dialogMapping = dialogMapping;
		this.mediaType = mediaType;
		this.mediaChannel = NatManager.getMediaChannel();
		this.mediaPort = mediaChannel.socket().getLocalPort();

		LogManager.println(LogManager.logDebug, this.toString() + " open");

		SelectionKey key = mediaChannel.keyFor(RTPSelector.selector);
		key.attach(this);
	}

	public String toString() {
		String str = "Nat RTP Mapping : (" + mediaType + ":" + mediaPort + ")";
		if (this.mediaAddress[0] != null)
			str = str + " " + this.mediaAddress[0].socketAddress;
		if (this.mediaAddress[1] != null)
			str = str + " " + this.mediaAddress[1].socketAddress;
		return str;
	}

	public void close() {

		LogManager.println(LogManager.logDebug, this.toString() + " close");

		try {
			NatManager.putMediaChannel(this.mediaChannel);
			SelectionKey key = mediaChannel.keyFor(RTPSelector.selector);
			key.attach(null);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	/**
	 * Trace: the first sender A fills slot 0 and its packet is dropped. A different sender B fills
	 * slot 1, and its packet goes to A. After that, A's packets go to B and B's go to A. A third
	 * sender's packet is dropped, and every slot not marked external is cleared so the peers are
	 * learned again.
	 */
	public void read(ByteBuffer mediaBuffer) {

		try {

			mediaBuffer.clear();
			InetSocketAddress socketAddress = (InetSocketAddress) mediaChannel
					.receive(mediaBuffer);
			if (socketAddress == null)
				return;
			mediaBuffer.flip();
			// Every received datagram refreshes the dialog's activity time, including datagrams
			// that are dropped.
			dialogMapping.time = System.currentTimeMillis();

			if (mediaAddress[0] != null
					&& socketAddress.equals(mediaAddress[0].socketAddress)) {
				if (mediaAddress[1] != null)
					mediaChannel.send(mediaBuffer, mediaAddress[1].socketAddress);
				return;
			}

			if (mediaAddress[1] != null
					&& socketAddress.equals(mediaAddress[1].socketAddress)) {
				if (mediaAddress[0] != null)
					mediaChannel.send(mediaBuffer, mediaAddress[0].socketAddress);
				return;
			}

			if (mediaAddress[0] == null) {
				mediaAddress[0] = new RTPSocketAddress(false, socketAddress);
				LogManager.println(LogManager.logDebug, this.toString());
				return;
			}

			if (mediaAddress[1] == null) {
				mediaAddress[1] = new RTPSocketAddress(false, socketAddress);
				mediaChannel.send(mediaBuffer, mediaAddress[0].socketAddress);
				LogManager.println(LogManager.logDebug, this.toString());
				return;
			}

			if (!mediaAddress[0].externalMapping)
				mediaAddress[0] = null;

			if (!mediaAddress[1].externalMapping)
				mediaAddress[1] = null;

		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	/**
	 * Clears slot 0 so the next sender is learned as the first peer. Slot 1 is pinned to the given
	 * address and marked external, so read's reset keeps it.
	 */
	public synchronized void setExternalMapping(String address, int port) {
		this.mediaAddress[0] = null;
		this.mediaAddress[1] = new RTPSocketAddress(true, new InetSocketAddress(
				address, port));
		LogManager.println(LogManager.logDebug, "Set External Mapping : "
				+ this.toString());
	}
}
