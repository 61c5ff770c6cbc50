/*
 * Runs one NIO selector loop on its own thread that reads from handler channels. Other threads
 * pass handlers in through putHandler, which queues them in managerVector and wakes the selector.
 * The loop then registers each queued channel for reads, with the handler attached, and calls
 * read() on the handler of each readable key. The selector is opened only inside run(), so
 * putHandler needs the thread started and run() past Selector.open() first.
 */
package com.veldanor.messenger.manager;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SelectorThread extends Thread {
	Selector selector;
	public Vector managerVector = new Vector();
public SelectorThread() {
	super();
	setName("SelectorThread-" + getId());
}
public void run() {
	try {
		selector = Selector.open();
		ManagerChannelHandler handler;
		// select() never returns a negative count, so this loop ends only when an exception
		// reaches the outer catch.
		while (selector.select() >= 0) {
			// register pending handlers; iterate over a copy since handled entries are removed
			for (Enumeration e = new Vector(managerVector).elements(); e.hasMoreElements();) {
				handler = (ManagerChannelHandler) e.nextElement();
				// A channel must be non-blocking before register(), or register() throws
				// IllegalBlockingModeException. A handler closed before its turn is only dropped.
				try {
					handler.socket_channel.configureBlocking(false);
					handler.socket_channel.register(selector, SelectionKey.OP_READ, handler);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				managerVector.remove(handler);
			}
			
			Set selectedKeys = selector.selectedKeys();
			Iterator itor = selectedKeys.iterator();
			SelectionKey key;
			while (itor.hasNext()) {
				key = ((SelectionKey) itor.next());
				// Removing the key from the selected set is required, or it would stay selected
				// and be handled again on the next pass.
				itor.remove();
				if (!key.isValid())
					continue;
				try {
					handler = (ManagerChannelHandler) key.attachment();
					if (key.isReadable()) {
						handler.read();
					}
				} catch (CancelledKeyException cancelledKeyException) {
				}
			}
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}
public void putHandler(ManagerChannelHandler handler) {
	managerVector.addElement(handler);
	// Wakes a select() that is blocked so the new handler is registered on the next pass instead
	// of after unrelated traffic.
	selector.wakeup();
}
}
