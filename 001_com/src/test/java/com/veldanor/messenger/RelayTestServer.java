package com.veldanor.messenger;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.database.DBUser;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.function.BooleanSupplier;

/**
 * Starts a ProxyServer (the relay) in this JVM behind its licence check: it sets what init() sets
 * up after the key and runs the relay's own accept loop on 127.0.0.1. The master is a
 * MessengerTestServer. Logins meet the master's licence check, so sessions are set up on both ends
 * as a login leaves them.
 */
public class RelayTestServer
{
	public static ProxyServer start(int port, int masterPort, boolean waitUplink) throws Exception
	{
		ErrorMsg.LoadErrorMsg();
		ProxyServer server = new ProxyServer();
		ProxyServer.SERVER_IP = "127.0.0.1";
		ProxyServer.SERVER_PORT = port;
		ProxyServer.SERVER_KEY = "relay";
		ProxyServer.selector_count = 1;
		ProxyServer.MASTER_IP = "127.0.0.1";
		ProxyServer.MASTER_PORT = masterPort;
		ProxyServer.VNC_IP = "127.0.0.1";
		ProxyServer.VNC_PORT = 5901;
		ProxyServer.TURN_IP = "127.0.0.1";
		ProxyServer.TURN_PORT = 8005;
		ProxyServer.PROXY_URI = "sip:127.0.0.1:5070";

		server.server_channel = ServerSocketChannel.open();
		server.server_channel.socket().bind(new InetSocketAddress("127.0.0.1", port));
		ProxyServer.selectors = new SelectorThread[ProxyServer.selector_count];
		for (int i = 0; i < ProxyServer.selectors.length; i++)
		{
			ProxyServer.selectors[i] = new SelectorThread(Selector.open());
			ProxyServer.selectors[i].setDaemon(true);
			ProxyServer.selectors[i].start();
		}
		ProxyServer.openProxyConnector();
		AlarmManager.Init(null);

		Thread accept = new Thread(server::run, "RelayTestServer-" + port);
		accept.setDaemon(true);
		accept.start();
		if (waitUplink) waitFor(() -> ProxyServer.proxyChannel != null && acceptor() != null);
		return server;
	}

	/** The master's end of the relay's uplink. */
	public static ProxyAcceptor acceptor()
	{
		return (ProxyAcceptor) MessengerServer.proxyTable.get("proxy:127.0.0.1:" + ProxyServer.SERVER_PORT);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** A relayed session left as a login leaves it: the master's relayed session and its 1001 over the uplink. */
	public static TestClient login(String user) throws Exception
	{
		TestClient client = new TestClient(ProxyServer.SERVER_PORT);
		Thread.sleep(2); // the nounce is the time in ms
		client.send(998);
		String nounce = client.expect(999).getString();
		waitFor(() -> ProxyServer.waitingUsers.containsKey(nounce));
		SessionManager manager = new SessionManager(user, acceptor());
		manager.db_user = dbUser(user);
		MessengerServer.userTable.put(user, manager);

		PacketHandler p = new PacketHandler();
		p.setCommand(1001);
		for (String field : new String[] {nounce, user, manager.db_user.name, "1.0", MessengerServer.SERVER_KEY, MessengerServer.PROXY_URI,
			manager.db_user.sip_tel, "127.0.0.1", "1", "h", "o", "p", "m", "20", "7"}) p.putString(field);
		acceptor().sendPacket(p);
		client.expect(1001);
		waitFor(() -> ProxyServer.userTable.containsKey(user));
		return client;
	}

	/** A client of the master left as a login leaves it (its session found on the selector by nounce). */
	public static TestClient direct(String user) throws Exception
	{
		TestClient client = new TestClient(MessengerServer.SERVER_PORT);
		Thread.sleep(2);
		client.send(998);
		String nounce = client.expect(999).getString();
		SessionManager[] found = new SessionManager[1];
		waitFor(() -> {
			for (SelectionKey key : MessengerServer.selectors[0].selector.keys().toArray(new SelectionKey[0]))
			{
				if (key.attachment() instanceof SessionManager && nounce.equals(((SessionManager) key.attachment()).nounce))
					found[0] = (SessionManager) key.attachment();
			}
			return found[0] != null;
		});
		found[0].key = user;
		found[0].db_user = dbUser(user);
		MessengerServer.userTable.put(user, found[0]);
		return client;
	}

	/** A second relay played by the test: the uplink handshake on a plain client connection. */
	public static TestClient rawRelay(int port) throws Exception
	{
		TestClient relay = new TestClient(MessengerServer.SERVER_PORT);
		relay.send(2, "AES128", "proxy:127.0.0.1:" + port, "proxy:127.0.0.1:" + MessengerServer.SERVER_PORT);
		relay.send(2999, "127.0.0.1", String.valueOf(port));
		relay.expect(2998);
		relay.send(9204);
		relay.expect(9205);
		relay.send(8200);
		relay.expect(8201);
		waitFor(() -> MessengerServer.proxyTable.containsKey("proxy:127.0.0.1:" + port));
		return relay;
	}

	/** A user of the test's relay, left at the master as a relayed login leaves it. */
	public static void rawLogin(int port, String user)
	{
		SessionManager manager = new SessionManager(user, (ProxyAcceptor) MessengerServer.proxyTable.get("proxy:127.0.0.1:" + port));
		manager.db_user = dbUser(user);
		MessengerServer.userTable.put(user, manager);
	}

	public static void addUser(String user, String password) throws Exception
	{
		DBUser db_user = new DBUser();
		db_user.user = user;
		db_user.password = password;
		db_user.name = user.toUpperCase();
		db_user.sip_tel = user;
		MessengerServer.db_manager.insertDBUser(db_user);
	}

	private static DBUser dbUser(String user)
	{
		DBUser db_user = MessengerServer.db_manager.getActiveDBUser(user);
		if (db_user != null) return db_user;
		db_user = new DBUser();
		db_user.user = db_user.name = db_user.sip_tel = user;
		return db_user;
	}
}
