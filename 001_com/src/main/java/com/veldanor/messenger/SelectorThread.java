/*
 * Runs one NIO selector loop per thread. Other threads queue channel managers with putEvent, which
 * wakes the selector, and the loop registers them on its own thread. It then calls read or send on
 * each manager whose key is ready.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.SelectorManager;
import com.veldanor.messenger.database.DBManager;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class SelectorThread extends Thread
{	
	Selector selector;
	public LinkedList eventsQueue = new LinkedList();
	DBManager db_manager;

	public SelectorThread(Selector selector) 
	{
		this.selector = selector;
		setName("SelectorThread-" + getId());
		setPriority(Thread.MAX_PRIORITY);
	}

	public SelectorThread(String DB_DRIVER, String DB_URL, String DB_PING, String DB_PING_SQL, Selector selector) 
	{
		this(selector);
		db_manager = new DBManager(DB_DRIVER, DB_URL);
		db_manager.open(DB_PING, DB_PING_SQL);
	}
	
	@Override
	public void run() 
	{
		try {
			while(true) 
			{
				// Blocks until a key is ready or putEvent calls wakeup.
				if (selector.select() < 0) break;
				
				// Registration is done here because registering a channel with a selector blocks
				// while another thread is inside select on it.
				while(eventsQueue.size() > 0) {
					SelectorEvent event = null;
					synchronized (eventsQueue) {
						event = (SelectorEvent) eventsQueue.removeFirst();
					}
					SelectorManager manager = (SelectorManager) event.source;
					manager.register( selector );
				}
				
				Set selectedKeys = selector.selectedKeys();
				Iterator itor = selectedKeys.iterator();
				
				while( itor.hasNext() ) 
				{
					SelectionKey key = (SelectionKey)itor.next();
					// Removing the key lets the next select report it again. Readable is checked
					// first, so send waits for a pass with no pending read.
					itor.remove();

					if (!key.isValid()) continue;
					
					SelectorManager manager = (SelectorManager)(key.attachment());
					if (key.isReadable()) {
						manager.read();
					} else if (key.isWritable()) {
						manager.send();
					}
				}
			}
		} catch(Exception e) {
			// Any exception ends the loop and this thread with it.
			LogManager.printStackTrace(e);
			return;
		}
	}
	
	/**
	 * Queues under the lock and then wakes the selector. If no select is in progress, the next
	 * select returns at once, so the event is not left waiting.
	 */
	public void putEvent(SelectorEvent event)
	{
		synchronized (eventsQueue) {
			eventsQueue.addLast( event );
		}
		selector.wakeup();
	}
}
