/*
 * Gatekeeper server entry point. It loads ini/gatekeeper.ini into static fields, opens the
 * DBManager and hands it to AlarmManager. It then accepts TCP connections on SERVER_PORT and gives
 * each one to its own SocketChannelServant thread. The static fields, such as messenger_ip,
 * messenger_port and db_manager, are read by the servants. init must come before run, which binds
 * SERVER_PORT. Because init only logs its exceptions, run goes ahead with whatever values were
 * set.
 */
package com.veldanor.messenger.gatekeeper;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.SecretManager;
import com.veldanor.messenger.database.DBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;
import java.util.Vector;

public class gatekeeper {

	public static int SERVER_PORT = 0;
	public static String messenger_ip = null;
	public static String messenger_port = null;
	
	public static String DB_DRIVER = null;
	public static String DB_URL = null;
	public static String DB_PING = null;
	public static String DB_PING_SQL = null;
	public static DBManager db_manager = null;
	
	ServerSocketChannel server_channel = null; 

	public static String propertiesPath = "ini"+File.separator+"gatekeeper.ini";
	public static Vector logonManagers = null;

	public gatekeeper() {
		// logonManagers is static, so each construction replaces the shared list.
		logonManagers = new Vector();
	}

	public static void main(String[] args) {
		gatekeeper server = new gatekeeper();
		server.init();
		server.run();
	}

	public void init() {
		try {
			ErrorMsg.LoadErrorMsg();
			loadParameter();
			db_manager = new DBManager(DB_DRIVER, DB_URL);
			db_manager.open(DB_PING, DB_PING_SQL);
			AlarmManager.Init(db_manager);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	public static void loadParameter() throws FileNotFoundException, IOException {
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();
		// Boolean.valueOf gives true only for "true" in any case; a missing key gives false.
		LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message"));
		LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug"));
		// Opened after both log flags are set.
		LogManager.Open();
		// Defaults to 8001; a value that is not a number throws NumberFormatException out of
		// loadParameter.
		SERVER_PORT			= Integer.parseInt(p.getProperty("gatekeeper.port", "8001"));
		// The local-host default is computed even when the key is present.
		messenger_ip		= p.getProperty("messenger.ip", InetAddress.getLocalHost().getHostAddress());
		messenger_port		= p.getProperty("messenger.port");
		DB_DRIVER			= p.getProperty("db.driver");
		DB_URL				= p.getProperty("db.url");
		DB_PING				= p.getProperty("db.ping");
		DB_PING_SQL			= p.getProperty("db.ping.sql");

		LogManager.println(LogManager.logDebug, "SERVER PORT : "+ SERVER_PORT);
		LogManager.println(LogManager.logDebug, "MESSENGER IP : "+ messenger_ip);		
		LogManager.println(LogManager.logDebug, "MESSENGER PORT : "+ messenger_port);
		LogManager.println(LogManager.logDebug, "DB DRIVER : "+ DB_DRIVER);
		LogManager.println(LogManager.logDebug, "DB URL : "+ DB_URL);
		LogManager.println(LogManager.logDebug, "DB PING : "+ DB_PING);
		LogManager.println(LogManager.logDebug, "DB PING SQL : "+ DB_PING_SQL);		
	
		// Mode defaults to 0 when the key is absent.
		SecretManager.mode = Integer.parseInt(p.getProperty("security.mode", String.valueOf(0)));
		LogManager.println(LogManager.logDebug, "Security Mode : "+ SecretManager.mode);
	}

	/**
	 * The whole file is read with a single read into a buffer sized by available(), and decoded
	 * with the platform charset.
	 */
	public static String readParameterFile() throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(propertiesPath);
		byte[] buf = new byte[fis.available()];
		fis.read(buf);
		fis.close();
		return new String(buf);
	}

	/**
	 * Replaces the file's whole contents; the new values take effect only on the next
	 * loadParameter.
	 */
	public static void writeParameterFile(String properties) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(propertiesPath);
		byte[] buf = properties.getBytes();
		fos.write(buf);
		fos.close();		
	}

	public void run() {
		try {
			server_channel = ServerSocketChannel.open();
			server_channel.socket().bind(new InetSocketAddress(SERVER_PORT));

			// Accepts clients forever. Any exception outside the per-client keep-alive catch ends
			// the JVM with status 0.
			while (true) {
				SocketChannel socket_channel = server_channel.accept();
				try {
					socket_channel.socket().setKeepAlive(true);
				} catch (IOException e) {
					// this client's connection is already gone: drop it, not the server
					socket_channel.close();
					continue;
				}
				LogManager.println(LogManager.logDebug, "gatekeeper accept : "+ socket_channel.socket().getRemoteSocketAddress());
				
				SocketChannelServant servant = new SocketChannelServant(socket_channel);
				servant.start();				
			}
		} catch (Exception e) {
			System.out.println("System exit : "+ e.toString());
			System.exit(0);
		}
	}

}
