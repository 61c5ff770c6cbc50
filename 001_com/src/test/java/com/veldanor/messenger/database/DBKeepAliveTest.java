/*
 * Tests DBManager against H2 in-memory databases built from schema.sql: a connection closed
 * underneath it is replaced, an update issued while the TCP-served database is down raises an
 * alarm and is still stored once the database is back, alarms are written to SP_ALARM and handed
 * to listeners, and a user with null fields is read back. One listener, registered once for the
 * class, appends every alarm AlarmManager pushes to a shared list. Each alarm test clears that
 * list right after AlarmManager.Init, so only the alarms it raises itself are counted.
 */
package com.veldanor.messenger.database;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmListener;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.h2.tools.Server;
import org.junit.BeforeClass;
import org.junit.Test;

/** The database kept alive (ping, reopening, queueing while down) and alarms stored and pushed. */
public class DBKeepAliveTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps a named in-memory database alive after its last connection closes,
	 * and INIT runs schema.sql when a connection opens.
	 */
	static final String SCHEMA = ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	/**
	 * Vector's methods are synchronized, because the listener adds to this list from whatever
	 * thread pushes the alarm.
	 */
	static final List<Alarm> alarms = new Vector<>();

	@BeforeClass
	public static void listen()
	{
		ErrorMsg.LoadErrorMsg();
		// The listener lives for the whole class, so it also receives alarms from tests that do
		// not look at the list.
		AlarmListener listener = alarms::add;
		AlarmManager.addListener(listener);
	}

	/**
	 * Joins the first column of every row with ';', for example rows "a" and "b" give "a;b"; no
	 * rows give "".
	 */
	static String rows(Connection conn, String sql) throws Exception
	{
		StringBuilder rows = new StringBuilder();
		try (Statement stmt = conn.createStatement(); ResultSet rset = stmt.executeQuery(sql))
		{
			while (rset.next()) rows.append(rows.length() > 0 ? ";" : "").append(rset.getString(1));
		}
		return rows.toString();
	}

	@Test
	public void pingReopensAClosedConnection() throws Exception
	{
		// The open below takes a ping value and a ping query, like db.ping and db.ping.sql in the
		// gatekeeper ini.
		DBManager db = new DBManager("org.h2.Driver", "jdbc:h2:mem:ping" + SCHEMA);
		db.open("50", "SELECT COUNT(*) FROM SP_MANAGER");
		Statement first = db.stmt.getStatement();
		// Closes the connection underneath DBManager, then polls up to 100 times, 20 ms apart
		// (about 2 s), until db.stmt holds a different Statement.
		first.getConnection().close();
		for (int i = 0; i < 100 && db.stmt.getStatement() == first; i++) Thread.sleep(20);
		assertNotSame(first, db.stmt.getStatement());
		assertFalse(db.stmt.getConnection().isClosed());
		db.close();
	}

	@Test
	public void updatesQueuedWhileTheDatabaseIsDownAndAlarmsRaised() throws Exception
	{
		// This embedded connection keeps mem:ha reachable while the TCP server is stopped, and the
		// test reads rows through it.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:ha" + SCHEMA);
		Server server = Server.createTcpServer("-tcpPort", "21400").start();
		// DBManager reaches the same database only through the TCP server, so stopping the server
		// cuts off only DBManager.
		DBManager db = new DBManager("org.h2.Driver", "jdbc:h2:tcp://127.0.0.1:21400/mem:ha");
		db.open(null, null);
		AlarmManager.Init(db);
		alarms.clear();
		server.stop();
		try
		{
			// Expected to throw while the server is down; the row must still turn up later, as the
			// check on "while down;back up" shows.
			db.executeUpdate("INSERT INTO SP_GROUP VALUES ('w', 'while down')");
			fail("database down");
		}
		catch (Exception ex)
		{
		}
		assertEquals(ErrorMsg.DBMS_ALARM, alarms.get(0).msg);
		// The server restarts on the same port, so DBManager's next update can reach the database
		// again.
		server = Server.createTcpServer("-tcpPort", "21400").start();
		db.executeUpdate("INSERT INTO SP_GROUP VALUES ('w', 'back up')");
		// Exactly two alarms: DBMS_ALARM when the database went down and DBMS_OK when it came
		// back.
		assertEquals(2, alarms.size());
		assertEquals(ErrorMsg.DBMS_OK, alarms.get(1).msg);
		assertEquals("while down;back up", rows(conn, "SELECT PRESENCE_GROUP FROM SP_GROUP WHERE WATCHER = 'w'"));
		// Both DBMS alarms are also stored in SP_ALARM, and ordering by CLASS puts DBMS_ALARM
		// first.
		assertEquals(ErrorMsg.DBMS_ALARM + ";" + ErrorMsg.DBMS_OK, rows(conn, "SELECT MSG FROM SP_ALARM WHERE SOURCE = 'DBMS' ORDER BY CLASS"));
		db.close();
		server.stop();
		conn.close();
	}

	@Test
	public void alarmStoredAndPushed() throws Exception
	{
		DBManager db = new DBManager("org.h2.Driver", "jdbc:h2:mem:alarm" + SCHEMA);
		db.open(null, null);
		AlarmManager.Init(db);
		alarms.clear();
		// The quotes in the message and the description check that they survive the insert; Minor
		// is read back as CLASS "2" and MESSENGER as SOURCE "Messenger".
		Alarm alarm = Alarm.getInstance(Alarm.Minor, Alarm.MESSENGER, "Relay 'east' down", "it's gone");
		AlarmManager.putEvent(alarm);
		// assertSame: the listener receives the very Alarm object that was put, not a copy.
		assertSame(alarm, alarms.get(0));
		ResultSet rset = db.executeQuery("SELECT CLASS, SOURCE, MSG, DESCRIPTION FROM SP_ALARM");
		assertTrue(rset.next());
		assertEquals("2|Messenger|Relay 'east' down|it's gone", rset.getString(1) + "|" + rset.getString(2) + "|" + rset.getString(3) + "|" + rset.getString(4));
		db.close();
	}

	@Test
	public void userWithNullFieldsIsActiveAndKeptInTheOrganisation() throws Exception
	{
		DBManager db = new DBManager("org.h2.Driver", "jdbc:h2:mem:users" + SCHEMA);
		db.open(null, null);
		DBUser user = new DBUser();
		user.user = "u2";
		user.mail = null;
		user.del_date = null;
		db.insertDBUser(user);
		// A null mail is read back as "", and a null del_date still counts as an active user.
		assertEquals("", db.getActiveDBUser("u2").mail);

		// u1 is no user: its removal must not skip the adjacent u2
		File org = new File("ini/organization.xml");
		// The real ini/organization.xml is saved here and written back in finally, so the file is
		// restored even if loadXML throws.
		byte[] saved = Files.readAllBytes(org.toPath());
		try
		{
			Files.write(org.toPath(), "<?xml version=\"1.0\"?>\n<organization name=\"top\"><resource key=\"u1\"/><resource key=\"u2\"/></organization>".getBytes());
			DBOrganization.loadXML(db);
		}
		finally
		{
			Files.write(org.toPath(), saved);
		}
		// loadXML drops u1, which has no user row, and gives u2 a sip_uri attribute equal to its
		// user id.
		assertNull(DBOrganization.getElement("u1"));
		assertEquals("u2", DBOrganization.getElement("u2").getAttribute("sip_uri"));
		db.close();
	}
}
