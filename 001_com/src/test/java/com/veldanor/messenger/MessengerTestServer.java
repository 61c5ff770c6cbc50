/*
 * Builds a working MessengerServer for tests without running init(). It fills the server's static
 * settings with loopback addresses and binds the listening channel on the given port. It then
 * starts the selector threads, opens the database and loads the organisation, mail and alarm state
 * from it. Last, it runs the server's accept loop on a daemon thread. The settings are static
 * fields, so a later call overwrites values an earlier server reads. Each port still gets its own
 * in-memory H2 database and upload folder.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBOrganization;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

/**
 * Starts a MessengerServer in this JVM behind its licence check: it sets what init() sets up
 * after the key (statics, selectors, database, organisation) and runs the server's own accept
 * loop on 127.0.0.1. Each call makes a fresh server with its own in-memory database.
 */
public class MessengerTestServer
{
	public static MessengerServer start(int port, int conferencePort) throws Exception
	{
		ErrorMsg.LoadErrorMsg();
		MessengerServer server = new MessengerServer();
		MessengerServer.SERVER_IP = "127.0.0.1";
		MessengerServer.SERVER_PORT = port;
		MessengerServer.SERVER_KEY = "test";
		MessengerServer.selector_count = 1;
		MessengerServer.CONFERENCE_IP = "127.0.0.1";
		MessengerServer.CONFERENCE_PORT = conferencePort;
		MessengerServer.VNC_IP = "127.0.0.1";
		MessengerServer.VNC_PORT = 5900;
		MessengerServer.TURN_IP = "127.0.0.1";
		MessengerServer.TURN_PORT = 8004;
		MessengerServer.PROXY_URI = "sip:127.0.0.1";
		MessengerServer.DB_DRIVER = "org.h2.Driver";
		// Putting the port in the database name gives each server its own in-memory database.
		// DB_CLOSE_DELAY=-1 keeps that database alive after its last connection closes, and INIT
		// runs the schema script when a connection is opened.
		MessengerServer.DB_URL = "jdbc:h2:mem:messenger" + port + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		MessengerServer.DB_FILE_ROOT = new File("target/File Upload " + port).getAbsolutePath();
		MessengerServer.DB_FILE_LIMIT = 20;
		MessengerServer.DB_FILE_KEEP = 7;

		server.server_channel = ServerSocketChannel.open();
		// The socket is bound before the accept thread starts, so a client may connect as soon as
		// start returns; the connection waits in the backlog until run() accepts it.
		server.server_channel.socket().bind(new InetSocketAddress("127.0.0.1", port));
		MessengerServer.selectors = new SelectorThread[MessengerServer.selector_count];
		for (int i = 0; i < MessengerServer.selectors.length; i++)
		{
			MessengerServer.selectors[i] = new SelectorThread(MessengerServer.DB_DRIVER, MessengerServer.DB_URL, null, null, Selector.open());
			MessengerServer.selectors[i].setDaemon(true);
			MessengerServer.selectors[i].start();
		}
		// DBOrganization, MailManager and AlarmManager are all given this manager, so it is
		// created and opened before any of them.
		MessengerServer.db_manager = new DBManager(MessengerServer.DB_DRIVER, MessengerServer.DB_URL);
		MessengerServer.db_manager.open(null, null);
		DBOrganization.loadXML(MessengerServer.db_manager);
		MailManager.Init(MessengerServer.db_manager);
		AlarmManager.Init(MessengerServer.db_manager);

		// Daemon threads let the test JVM exit without the server being stopped.
		Thread accept = new Thread(server::run, "MessengerTestServer-" + port);
		accept.setDaemon(true);
		accept.start();
		return server;
	}
}
