/*
 * Runs one thread that multiplexes every pooled media channel and the TURN TCP sockets. On start
 * it opens the shared static selector and registers each pooled DatagramChannel for reads;
 * mappings later attach themselves to those keys. Each round first drains eventsQueue, registering
 * queued TCP sockets from this thread, then passes each ready key to its attachment. The loop ends
 * only through an exception.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class RTPSelector extends Thread {

	public static Selector selector;
	/**
	 * Holds TurnTCPMapping objects whose sockets still need registering; removal locks the list.
	 */
	public static LinkedList eventsQueue = new LinkedList();
	
	public void run() {
		
		Thread.currentThread().setName("RTPSelector-" + Thread.currentThread().getId());
		LogManager.println(LogManager.logDebug, "NatManager RTP Selector start...");
		
		try {

			selector = Selector.open();

			for (int i=0;i<NatManager.mediaPortsQueue.size();i++) {
				DatagramChannel activeChannel = (DatagramChannel)NatManager.mediaPortsQueue.get(i);
				activeChannel.register(selector, SelectionKey.OP_READ);
			}

			// A single buffer serves every mapping, which works because only this thread reads
			// into it.
			ByteBuffer mediaBuffer = ByteBuffer.allocate(4096);
			
			while (selector.select() >= 0) {
				
				while (eventsQueue.size() > 0) {
					
					Object event = null;
					
					synchronized (eventsQueue) {
						event = eventsQueue.removeFirst();
					}
					
					if (event instanceof TurnTCPMapping) {
						TurnTCPMapping turnMapping = (TurnTCPMapping)event;
						try {
							turnMapping.turnChannel.configureBlocking(false);
							turnMapping.turnChannel.register(selector, SelectionKey.OP_READ, turnMapping);
						} catch (IOException e) {
							// closed before it got here (its peer went away): only this mapping ends
							turnMapping.close();
						}
					}
				}

				Set set = selector.selectedKeys();
				Iterator itor = set.iterator();

				while (itor.hasNext()) {

					SelectionKey key = (SelectionKey) itor.next();

					// Removing the key from the selected set keeps it from being handled again in
					// the next round unless it is ready again.
					itor.remove();

					// Keys cancelled since selection are skipped.
					if (!key.isValid())
						continue;

					Object attach = key.attachment();

					if (attach instanceof RTPMapping) {
						RTPMapping rtpMapping = (RTPMapping)attach;
						rtpMapping.read(mediaBuffer);
					} else
					if (attach instanceof TurnRTPMapping) {
						TurnRTPMapping turnRTPMapping = (TurnRTPMapping)attach;
						turnRTPMapping.read(mediaBuffer);
					} else
					if (attach instanceof TurnTCPMapping) {
						TurnTCPMapping turnTCPMapping = (TurnTCPMapping)attach;
						if (key.isReadable())
							turnTCPMapping.read();
						else 
						if (key.isWritable())
							turnTCPMapping.send();
					} else
					if (attach == null) {
						// A channel with no mapping attached is still read into the buffer and the
						// data discarded, so the pending datagram is cleared.
						DatagramChannel channel = (DatagramChannel) key.channel();
						mediaBuffer.clear();
						channel.receive(mediaBuffer);
					}
				}
			}

		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
		
		LogManager.println(LogManager.logDebug, "NatManager RTP Selector close...");
	}
}
