/*
 * Checks the relay's monitor login on 9000. The relay answers with a nounce, and the client
 * replies with an MD5 of name, password and nounce. The setup rewrites the relay's ini so that
 * db.url points at the master's in-memory database, then inserts an admin row there. A wrong hash
 * gets 9002 and a closed socket. A right hash gets 9001, then the relay's settings through 9003,
 * trace lines and alarms.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The relay monitor (9000): trace lines and alarms. */
public class RelayMonitorTest
{
	static final int MASTER = 22140, RELAY = 22141;
	/**
	 * Set by monitor() so that a test can compare the 9001 reply with the nounce it was given.
	 */
	static String nounce;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22143);
		RelayTestServer.start(RELAY, MASTER, true);
		// the relay's ini names the database of the manager accounts: here the master's
		File ini = new File("target/relay-" + RELAY + ".ini");
		// Copies ini/messenger.ini with only the db.url line replaced; (?m) makes ^ and $ match at
		// the start and end of each line.
		Files.write(ini.toPath(), new String(Files.readAllBytes(new File("ini/messenger.ini").toPath()))
			.replaceAll("(?m)^db\\.url=.*$", "db.url=" + MessengerServer.DB_URL).getBytes());
		ProxyServer.propertiesPath = ini.getPath();
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_MANAGER VALUES ('admin', 'secret', 'Admin', 'MANAGER', '', '', 'NO ALARM')");
	}

	static TestClient monitor(String password) throws Exception
	{
		TestClient monitor = new TestClient(RELAY);
		monitor.send(9000);
		nounce = monitor.expect(998).getString();
		monitor.send(999, "admin", MD5Hash.hash("admin:" + password + ":" + nounce));
		return monitor;
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		TestClient monitor = monitor("wrong");
		assertEquals("[" + ErrorMsg.PASSWD_ERROR + "]", monitor.expect(9002).returnString());
		assertEquals(-1, monitor.socket.getInputStream().read());
		monitor.close();
	}

	@Test
	public void monitorGetsTraceAndAlarms() throws Exception
	{
		TestClient monitor = monitor("secret");
		assertEquals("[" + nounce + "]", monitor.expect(9001).returnString());
		// 9500 is sent before u1 logs in, and afterwards the test expects a 9502 trace line for
		// that login.
		monitor.send(9500);
		monitor.send(9003);
		assertTrue(monitor.expect(9004).getString().contains("master.port"));

		TestClient u1 = RelayTestServer.login("u1");
		assertTrue(monitor.expect(9502).getString().endsWith("ProxyManager[u1] Login Proxy Server"));
		AlarmManager.putEvent(Alarm.getInstance(Alarm.Major, Alarm.MESSENGER, "uplink", "down"));
		PacketHandler alarm = monitor.expect(9505);
		alarm.getString();
		// The first field of 9505 is skipped. The next two fields carry Major as 1 and MESSENGER
		// as Messenger, from the alarm raised just above.
		assertEquals("[1][Messenger]", "[" + alarm.getString() + "][" + alarm.getString() + "]");
		u1.close();
		monitor.close();
	}
}
