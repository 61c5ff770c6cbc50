/*
 * Starts one real gatekeeper for the whole class from an ini written under target/, with a private
 * in-memory H2 database named after its port, runs its accept loop on a daemon thread, and talks
 * to it over TCP through TestClient. Each test sends command packets and expects answer packets,
 * reading the string fields in the order they were put. login() performs the nonce challenge and
 * hashed reply that most tests need first. All tests share one server and one database, so several
 * of them put back or delete what they change.
 */
package com.veldanor.messenger.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The real gatekeeper (init + accept loop) on 127.0.0.1:24001 with a private in-memory H2 database. */
public class GatekeeperTest
{
	static final int PORT = 24001;
	/**
	 * A format string: the %s is messenger.port. start fills it with 8002, and
	 * propertiesReadAndWrite switches it to 8012 and back.
	 */
	static final String INI = "log.message=false\nlog.debug=false\ngatekeeper.port=" + PORT
		+ "\nmessenger.ip=127.0.0.1\nmessenger.port=%s\ndb.driver=org.h2.Driver\n"
		+ "db.url=jdbc:h2:mem:gk" + PORT + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\n"
		+ "db.ping=60000\ndb.ping.sql=SELECT COUNT(*) FROM SP_MANAGER\nsecurity.mode=0\n";

	@BeforeClass
	public static void start() throws Exception
	{
		File ini = new File("target/gatekeeper-test.ini");
		// Written before init, so the gatekeeper reads this ini through propertiesPath.
		Files.write(ini.toPath(), String.format(INI, "8002").getBytes());
		gatekeeper.propertiesPath = ini.getPath();
		final gatekeeper server = new gatekeeper();
		server.init();
		// nothing creates the first manager account: it is inserted into SP_MANAGER by hand
		gatekeeper.db_manager.executeUpdate("INSERT INTO SP_MANAGER VALUES ('admin', 'secret', 'Admin', 'MANAGER', '', '', 'NO ALARM')");
		// A daemon thread, so the JVM can exit after the tests without stopping the accept loop.
		Thread accept = new Thread(server::run, "gatekeeper-test");
		accept.setDaemon(true);
		accept.start();
		// Polls up to 100 times, 50 ms apart (about 5 s), until a connection succeeds; that probe
		// connection is closed at once.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				new TestClient(PORT).close();
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		fail("gatekeeper not listening");
	}

	/**
	 * Sends 9000 with no fields, takes the nonce from the 998 answer and replies 999 with the user
	 * and the MD5 of "user:password:nonce", for example "admin:secret:N" for nonce N. The verdict
	 * is left unread so callers can expect 9001 or 9002.
	 */
	static TestClient login(String user, String password) throws Exception
	{
		TestClient c = new TestClient(PORT);
		c.send(9000);
		String nonce = c.expect(998).getString();
		assertTrue(nonce.length() > 0);
		c.send(999, user, MD5Hash.hash(user + ":" + password + ":" + nonce));
		return c;
	}

	/**
	 * The admin session, checked as accepted: the 9001 answer carries the user id and then the
	 * level.
	 */
	static TestClient login() throws Exception
	{
		TestClient c = login("admin", "secret");
		PacketHandler p = c.expect(9001);
		assertEquals("admin", p.getString());
		assertEquals("MANAGER", p.getString());
		return c;
	}

	/**
	 * Reads the strings in order; a null entry checks that the packet has no more strings, since
	 * getString returns null at the end.
	 */
	static void assertFields(PacketHandler p, String... fields)
	{
		for (String f : fields) assertEquals(f, p.getString());
	}

	/**
	 * Sends the command with its string fields and blocks until the given answer code arrives.
	 */
	static PacketHandler ask(TestClient c, int command, int answer, String... fields) throws Exception
	{
		c.send(command, fields);
		return c.expect(answer);
	}

	/**
	 * Goes straight through the gatekeeper's own DBManager, to seed rows that the commands then
	 * read.
	 */
	static void sql(String sql) throws Exception
	{
		gatekeeper.db_manager.executeUpdate(sql);
	}

	@Test
	public void messengerAllocationAnswersAndCloses() throws Exception
	{
		TestClient c = new TestClient(PORT);
		// Command 0 with a user id answers 1 with that id and the messenger ip and port from the
		// ini; the server then closes the socket, so the next read hits end of stream.
		PacketHandler p = ask(c, 0, 1, "user1");
		assertFields(p, "user1", "127.0.0.1", "8002");
		try
		{
			c.read();
			fail("socket left open");
		}
		catch (EOFException expected)
		{
		}
		c.close();
	}

	@Test
	public void loginRefusesUnknownManagerAndWrongPassword() throws Exception
	{
		TestClient c = login("nobody", "secret");
		assertFields(c.expect(9002), ErrorMsg.USER_FIND_ERROR);
		c.close();
		c = login("admin", "wrong");
		assertFields(c.expect(9002), ErrorMsg.PASSWD_ERROR);
		c.close();
		c = new TestClient(PORT);
		c.send(9000);
		c.expect(998);
		c.send(999, "admin", "secret");		// the password itself is not the answer to the nonce
		assertFields(c.expect(9002), ErrorMsg.PASSWD_ERROR);
		c.close();
	}

	@Test
	public void propertiesReadAndWrite() throws Exception
	{
		TestClient c = login();
		// 9003 returns the ini text exactly as it was written to the file.
		assertEquals(String.format(INI, "8002"), ask(c, 9003, 9004).getString());
		// 9006 gets no answer; the 9003 that follows, and a fresh command 0, both already see port
		// 8012.
		c.send(9006, String.format(INI, "8012"));
		assertEquals(String.format(INI, "8012"), ask(c, 9003, 9004).getString());
		TestClient a = new TestClient(PORT);
		assertFields(ask(a, 0, 1, "u"), "u", "127.0.0.1", "8012");
		a.close();
		c.send(9006, String.format(INI, "8002"));
		// Waiting for this answer ensures the restoring 9006 has been handled before the socket
		// closes.
		ask(c, 9003, 9004);
		c.close();
	}

	@Test
	public void managerAccountsInsertListUpdateDelete() throws Exception
	{
		TestClient c = login();
		String[] op = { "op1", "pw", "Ops", "MONITOR", "0101", "op@x", "SMS" };
		// The insert echoes all seven fields; repeating it answers 9605 with the id and an error
		// text that names SP_MANAGER.
		assertFields(ask(c, 9603, 9604, op), op);
		PacketHandler dup = ask(c, 9603, 9605, op);
		assertEquals("op1", dup.getString());
		assertTrue(dup.getString().contains("SP_MANAGER"));

		PacketHandler list = ask(c, 9600, 9601);
		String row = "";
		// Joins every field up to the terminating null with '|', so an empty password shows up as
		// "||" after the id.
		for (String f; (f = list.getString()) != null;) row += f + "|";
		// no password in the list (nor the admin's)
		assertTrue(row, row.contains("op1||Ops|MONITOR|0101|op@x|SMS|") && !row.contains("secret"));

		String[] upd = { "op1", "pw2", "Ops2", "MANAGER", "", "", "NO ALARM" };
		// The update changes the password to pw2, and the later login with pw2 proves that the
		// second update, with an empty password, kept it.
		assertFields(ask(c, 9609, 9610, upd), upd);
		// the edit dialog sends the listed (empty) password back: the stored one stays
		String[] keep = { "op1", "", "Ops3", "MANAGER", "", "", "NO ALARM" };
		assertFields(ask(c, 9609, 9610, keep), keep);
		TestClient o = login("op1", "pw2");
		assertFields(o.expect(9001), "op1", "MANAGER");
		o.close();

		// The delete echoes the id; after it a login as op1 fails as an unknown user, not with a
		// wrong password.
		assertFields(ask(c, 9606, 9607, "op1"), "op1");
		o = login("op1", "pw2");
		assertFields(o.expect(9002), ErrorMsg.USER_FIND_ERROR);
		o.close();
		c.close();
	}

	@Test
	public void loggedInManagers() throws Exception
	{
		TestClient c = login();
		PacketHandler p = ask(c, 9612, 9613);
		assertEquals("admin", p.getString());
		assertEquals("MANAGER", p.getString());
		// The third field is only checked to be non-empty; the fourth is the client's address.
		assertTrue(p.getString().length() > 0);
		assertEquals("127.0.0.1", p.getString());
		c.close();
	}

	@Test
	public void callAndConferenceLogs() throws Exception
	{
		sql("INSERT INTO SP_USER_LOG VALUES ('u1', 'C', 'V', 'S', '100', '200', '20240101100000', '20240101100300', '180',"
			+ " 'OK', 'D', 'R-1', 'HOST', 'Peer', '127.0.0.1', 'Y', 'N')");
		sql("INSERT INTO SP_CONFERENCE_LOG VALUES ('R-1', 'AUDIO', '127.0.0.1', '8003', 'Weekly', 'u1', 'User One',"
			+ " '20240101095900', '20240101100000', '20240101100300', '180', 'FREE')");
		TestClient c = login();
		// the statements the search dialogs build (duration through TO_NUMBER, LIKE with %)
		PacketHandler p = ask(c, 9115, 9116, "SELECT * FROM SP_USER_LOG WHERE TO_NUMBER(DURATION) >= TO_NUMBER('120')");
		assertFields(p, "u1", "C", "V", "S", "100", "200", "20240101100000", "20240101100300", "180", "OK", "D", "R-1",
			"HOST", "Peer", "127.0.0.1", null);
		p = ask(c, 9111, 9112, "SELECT * FROM SP_CONFERENCE_LOG WHERE CONFERENCE_NAME LIKE '%eek%'");
		// The conference answer joins the user name and the user id as "User One/u1" and leaves
		// out the IP and port columns.
		assertFields(p, "R-1", "AUDIO", "Weekly", "User One/u1", "20240101095900", "20240101100000", "20240101100300",
			"180", "FREE", null);
		// 9113 takes a conference key and returns its participant rows from SP_USER_LOG, eight
		// fields per row.
		p = ask(c, 9113, 9114, "R-1");
		assertFields(p, "u1", "HOST", "20240101100000", "20240101100300", "180", "OK", "D", "127.0.0.1", null);
		c.close();
	}

	@Test
	public void liveAlarmThenAlarmLogReadAndDelete() throws Exception
	{
		TestClient c = login();
		ask(c, 9612, 9613); // an answer means the session is listening for alarms (9001 comes before that)
		Alarm alarm = Alarm.getInstance(Alarm.Info, Alarm.GATEKEEPER, "test alarm", "it's a test");
		AlarmManager.putEvent(alarm);
		// The alarm is pushed to the logged-in session as 9505, with Info sent as "4" and
		// GATEKEEPER as "Gatekeeper".
		PacketHandler p = c.expect(9505);
		assertFields(p, alarm.time, "4", "Gatekeeper", alarm.source_ip, "test alarm", "it's a test");

		String[] row = { alarm.time, "4", "Gatekeeper", alarm.source_ip, "test alarm", "it's a test" };
		p = ask(c, 9506, 9507, "SELECT * FROM SP_ALARM WHERE SOURCE = 'Gatekeeper' AND CLASS = '4'");
		assertFields(p, row);
		assertNull(p.getString());
		// 9509 deletes by the alarm's time and gets no answer; the 9506 that follows both waits
		// for it and finds SP_ALARM empty.
		c.send(9509, alarm.time);
		assertNull(ask(c, 9506, 9507, "SELECT * FROM SP_ALARM").getString());
		c.close();
	}

	@Test
	public void buttonsReplaceAndList() throws Exception
	{
		sql("INSERT INTO SP_BUTTON VALUES ('old', 'URL', 'TOP', 'http://127.0.0.1/', '', '0', '0', '1', NULL)");
		TestClient c = login();
		// One 9139 packet carries every button as six strings and a byte array; the list below
		// holds only b1 and b2, so the seeded "old" button is replaced, not kept.
		PacketHandler p = new PacketHandler();
		p.setCommand(9139);
		for (String name : new String[] { "b1", "b2" })
		{
			p.putString(name);
			p.putString("URL");
			p.putString("TOP");
			p.putString("http://127.0.0.1/" + name);
			p.putString("SELECT COUNT(*) FROM SP_USER");
			p.putString("60");
			p.putBytes(name.getBytes());
		}
		c.send(p);
		c.expect(9140);
		p = ask(c, 1015, 1016);
		for (String name : new String[] { "b1", "b2" })
		{
			assertFields(p, name, "URL", "TOP", "http://127.0.0.1/" + name, "SELECT COUNT(*) FROM SP_USER", "60");
			assertTrue(Arrays.equals(name.getBytes(), p.getBytes()));
		}
		assertNull(p.getString());
		c.close();
	}

	@Test
	public void systemEventsInsertUpdateListDelete() throws Exception
	{
		TestClient c = login();
		PacketHandler p = ask(c, 9124, 9125, "Title", "Sender", "Message");
		// The insert answers with the generated key first, then the fields as they were sent.
		String key = p.getString();
		assertFields(p, "Title", "Sender", "Message");
		// the GUI's update order: key, sender, title, message
		assertFields(ask(c, 9127, 9128, key, "Sender2", "Title2", "Message2"), key, "Title2", "Sender2", "Message2");
		// The list holds the single edited event and then ends, so each insert adds exactly one
		// row.
		assertFields(ask(c, 9121, 9122), key, "Title2", "Sender2", "Message2", null);
		assertFields(ask(c, 9130, 9131, key), key);
		assertNull(ask(c, 9121, 9122).getString());
		c.close();
	}
}
