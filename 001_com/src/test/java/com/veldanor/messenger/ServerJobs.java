package com.veldanor.messenger;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBUser;

/** Helpers for the server-job tests. */
class ServerJobs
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
}
