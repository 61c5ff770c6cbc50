/*
 * Tests the manager monitor session against one test server on port 21510 that has four users and
 * one SP_MANAGER row. Before each test a new manager connection sends 9000, takes the nounce from
 * 998 and answers 999 with the MD5 of "admin:secret:nounce". It then expects 9001 to echo the
 * nounce, and the connection is closed after the test. The tests then drive online lists,
 * broadcasts, the organisation file, user rows, settings files, trace lines and alarms through
 * that connection.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.database.DBOrganization;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The manager monitor session (9000 → 998 → 999 → 9001, MessengerManager). */
public class MessengerManagerTest
{
	static final int PORT = 21510;
	TestClient manager;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(PORT, 21511);
		ServerJobs.addUser("alice");
		ServerJobs.addUser("bob");
		ServerJobs.addUser("carol");
		ServerJobs.addUser("dave");
		// Its first two values, admin and secret, are what open() hashes with the nounce.
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_MANAGER VALUES ('admin', 'secret', 'Admin', 'MANAGER', '', '', 'NO ALARM')");
	}

	@Before
	public void open() throws Exception
	{
		manager = new TestClient(PORT);
		manager.send(9000);
		String nounce = manager.expect(998).getString();
		// The hash covers user, password and nounce joined by colons, so a reply cannot be reused
		// for another nounce.
		manager.send(999, "admin", MD5Hash.hash("admin:secret:" + nounce));
		assertEquals(nounce, manager.expect(9001).getString());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		TestClient other = new TestClient(PORT);
		other.send(9000);
		String nounce = other.expect(998).getString();
		other.send(999, "admin", MD5Hash.hash("admin:wrong:" + nounce));
		assertEquals("[" + ErrorMsg.PASSWD_ERROR + "]", other.expect(9002).returnString());
		// After the refusal the server closes the connection, so the next read is end of stream.
		assertEquals(-1, other.socket.getInputStream().read());
		other.close();
	}

	@After
	public void close()
	{
		manager.close();
	}

	/**
	 * Reads every string left in the packet and stops at the first null.
	 */
	static List<String> strings(PacketHandler p)
	{
		List<String> list = new ArrayList<String>();
		for (String s; (s = p.getString()) != null; ) list.add(s);
		return list;
	}

	@Test
	public void onlineUsersAndSystemEventReachTheSessions() throws Exception
	{
		TestClient alice = TestLogin.login(PORT, "alice");
		manager.send(9200);
		List<String> online = strings(manager.expect(9201));
		// The list is flat with six fields per user, so alice's address is four places after her
		// key.
		int i = online.indexOf("alice");	// user, name, tel, login time, ip, status
		assertEquals("127.0.0.1", online.get(i + 4));

		manager.send(1018, "admin", "title", "hello all");
		// A 1018 from the manager reaches a logged-in user with the same three strings.
		assertEquals(java.util.Arrays.asList("admin", "title", "hello all"), strings(alice.expect(1018)));
		alice.close();
	}

	@Test
	public void organisationUsersTreeAndSave() throws Exception
	{
		manager.send(9202);
		List<String> users = strings(manager.expect(9203));
		assertTrue(users.containsAll(java.util.Arrays.asList("alice", "bob")));

		File org = new File("ini/organization.xml");
		// 9206 overwrites the shared ini/organization.xml, so its bytes are kept and put back in
		// finally.
		byte[] saved = Files.readAllBytes(org.toPath());
		try
		{
			String tree = "<?xml version=\"1.0\"?>\n<organization name=\"top\"><group name=\"dev\"><resource key=\"alice\" org_name=\"Alice\"/></group></organization>";
			manager.send(9206, tree);
			manager.send(9204);
			assertEquals(tree, manager.expect(9205).getString());
			// Saving reloads the organisation, so alice is found in it at once.
			assertNotNull(DBOrganization.getElement("alice"));
		}
		finally
		{
			Files.write(org.toPath(), saved);
		}
	}

	@Test
	public void databaseUsersQueryUpdateDelete() throws Exception
	{
		// 9100 runs the SQL it is given and returns the columns of the row in order.
		manager.send(9100, "SELECT * FROM SP_USER WHERE USER_ID = 'bob'");
		List<String> row = strings(manager.expect(9101));
		assertEquals("bob", row.get(0));
		assertEquals("pw", row.get(1));

		manager.send(9105, "bob", "pw2", "Bobby", "200", "h", "o", "hp", "b@x");
		assertEquals("bob", manager.expect(9106).getString());
		// The change is read back through the database manager, not through the reply.
		assertEquals("Bobby", MessengerServer.db_manager.getActiveDBUser("bob").name);

		manager.send(9108, "carol");
		assertEquals("carol", manager.expect(9109).getString());
		// After 9108 the user is no longer active.
		assertNull(MessengerServer.db_manager.getActiveDBUser("carol"));
	}

	@Test
	public void settingsFilesReadAndWritten() throws Exception
	{
		File ini = new File("target/messenger-" + PORT + ".ini"), fileIni = new File("target/file-" + PORT + ".ini");
		Files.write(ini.toPath(), "messenger.ip=127.0.0.1\n".getBytes());
		// Points both settings paths into target, so the real ini files are not read or written.
		MessengerServer.propertiesPath = ini.getPath();
		MessengerServer.filepropertiesPath = fileIni.getPath();

		manager.send(9003);
		assertEquals("messenger.ip=127.0.0.1\n", manager.expect(9004).getString());

		// The reload of a complete file meets the licence host key, which ends the JVM without a
		// key; this one stops at its port, after the file was written.
		manager.send(9006, "messenger.ip=127.0.0.1\nmessenger.port=none\n");
		manager.send(9003);
		assertEquals("messenger.ip=127.0.0.1\nmessenger.port=none\n", manager.expect(9004).getString());

		File root = new File("target");
		// 9144 sets three values, and 9142 gives them back with the path made absolute; the third
		// is stored as db.file.keep in the XML properties file.
		manager.send(9144, root.getPath(), "5", "3");
		manager.send(9142);
		assertEquals(java.util.Arrays.asList(root.getAbsolutePath(), "5", "3"), strings(manager.expect(9143)));
		java.util.Properties p = new java.util.Properties();
		p.loadFromXML(new java.io.FileInputStream(fileIni));
		assertEquals("3", p.getProperty("db.file.keep"));
	}

	@Test
	public void traceLinesAndAlarmsReachTheManager() throws Exception
	{
		TestClient dave = TestLogin.login(PORT, "dave");
		manager.send(9500);
		// Packets are handled in order, so the 9004 shows that 9500 took effect before dave logs
		// out.
		manager.send(9003);	// answered after 9500 is handled
		manager.expect(9004);
		dave.close();
		assertTrue(manager.expect(9502).getString().contains("SessionManager[dave] Logout"));

		manager.send(9501);
		manager.send(9003);
		manager.expect(9004);
		TestLogin.login(PORT, "dave").close();
		// Put straight into AlarmManager, the alarm comes to the manager as 9505; after its first
		// field come the level and then the type.
		AlarmManager.putEvent(Alarm.getInstance(Alarm.Major, Alarm.DBMS, "db down", "detail"));
		PacketHandler alarm = manager.read();
		assertEquals(9505, alarm.getCommand());
		alarm.getString();
		assertEquals(String.valueOf(Alarm.Major), alarm.getString());
		assertEquals(Alarm.DBMS, alarm.getString());
	}
}
