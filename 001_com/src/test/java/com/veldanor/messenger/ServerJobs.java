package com.veldanor.messenger;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.database.DBUser;

import java.nio.channels.SelectionKey;

/** Helpers for the server-job tests (issue 4). */
public class ServerJobs
{
	/** Adds an SP_USER row. */
	static void addUser(String user) throws Exception
	{
		DBUser u = new DBUser();
		u.user = user;
		u.password = "pw";
		u.name = user;
		MessengerServer.db_manager.insertDBUser(u);
	}

	/** The field at index i (from 0) of a packet just read. */
	static String field(PacketHandler packet, int i)
	{
		for (; i > 0; i--) packet.getString();
		return packet.getString();
	}

	/**
	 * Opens a client session (998 → 999) and does what a login does after its licence calls
	 * (which end the JVM without a key): the session gets its key and user and enters userTable.
	 */
	public static TestClient login(int port, String user) throws Exception
	{
		TestClient client = new TestClient(port);
		client.send(998);
		client.expect(999);
		for (int i = 0; i < 200; i++)
		{
			try
			{
				for (SelectionKey key : MessengerServer.selectors[0].selector.keys().toArray(new SelectionKey[0]))
				{
					SessionManager session = (SessionManager) key.attachment();
					if (session.channel.socket().getPort() != client.socket.getLocalPort()) continue;
					session.db_user = session.db_manager.getActiveDBUser(user);
					session.key = user;
					MessengerServer.userTable.put(user, session);
					return client;
				}
			}
			catch (RuntimeException e)
			{
			}
			Thread.sleep(10);
		}
		throw new IllegalStateException("no session for " + user);
	}
}
