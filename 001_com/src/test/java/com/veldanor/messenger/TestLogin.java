package com.veldanor.messenger;

import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.database.DBUser;

import java.nio.channels.SelectionKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Client sessions of a MessengerTestServer. A login (1000) ends at the licence check, so the jobs
 * after it begin from a session put in the state handle_MessengerLoginRequest leaves it.
 */
public class TestLogin
{
	/** Connects and opens a session (998 → 999). */
	public static TestClient open(int port) throws Exception
	{
		TestClient client = new TestClient(port);
		client.send(998);
		client.expect(999);
		return client;
	}

	/** A session of the user as a login leaves it: old session told 1003, db_user, key, userTable. */
	public static TestClient login(int port, String user) throws Exception
	{
		TestClient client = open(port);
		SessionManager session = find(client);
		DBUser db_user = session.db_manager.getActiveDBUser(user);
		SessionManager duplicate = (SessionManager) MessengerServer.userTable.get(user);
		if (duplicate != null) duplicate.send_MessengerLogoutIndication();
		session.db_user = db_user;
		session.key = user;
		MessengerServer.userTable.put(user, session);
		return client;
	}

	/** The server's SessionManager of this client, once its selector has registered it. */
	public static SessionManager find(TestClient client) throws Exception
	{
		for (int i = 0; i < 500; i++)
		{
			try
			{
				for (SelectorThread thread : MessengerServer.selectors)
					for (SelectionKey key : thread.selector.keys())
					{
						SessionManager session = key.attachment() instanceof SessionManager ? (SessionManager) key.attachment() : null;
						if (session != null && session.channel != null && session.channel.socket().getPort() == client.socket.getLocalPort()) return session;
					}
			}
			catch (RuntimeException ex)
			{
			}
			Thread.sleep(10);
		}
		throw new AssertionError("session not registered");
	}

	/** A session handles its packets in order: once 1007 answers, the packets before it are done. */
	public static void sync(TestClient client) throws Exception
	{
		client.send(1006);
		client.expect(1007);
	}

	/** The rows of a query on the server's database, columns joined by '|', rows by ';'. */
	public static String query(String sql) throws Exception
	{
		try (Connection conn = DriverManager.getConnection(MessengerServer.DB_URL); Statement stmt = conn.createStatement())
		{
			if (!sql.startsWith("SELECT")) return String.valueOf(stmt.executeUpdate(sql));
			ResultSet rset = stmt.executeQuery(sql);
			StringBuilder rows = new StringBuilder();
			while (rset.next())
			{
				if (rows.length() > 0) rows.append(';');
				for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++)
					rows.append(i > 1 ? "|" : "").append(rset.getString(i));
			}
			return rows.toString();
		}
	}

	/** Adds an active user to SP_USER. */
	public static void user(String id, String name, String tel, String mail) throws Exception
	{
		query("INSERT INTO SP_USER VALUES ('" + id + "','pw','" + name + "','','" + tel + "','','','','" + mail + "','',NULL)");
	}
}
