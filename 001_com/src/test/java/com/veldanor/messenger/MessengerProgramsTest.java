/*
 * Starts the real programs in child JVMs and checks their effects. An H2 TCP server in this JVM
 * exposes in-memory databases that the test fills and that the children reach by URL. Child starts
 * a java process with the test's classpath and working folder, gathers its merged output on a
 * reader thread and can wait for a text, answer a prompt or wait for the exit. The messenger's own
 * start and a login on a child server both stop at the licence check. The import, organisation and
 * replication tools run against CSV files and ini files written into a temporary folder.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.common.XMLBuilder;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** The programs run for real in their own JVM: the messenger's start and login end, and the tools. */
public class MessengerProgramsTest
{
	static final int PORT = 21490, DB_PORT = 21491;
	/**
	 * A name appended to this URL opens the in-memory database of that name inside this JVM,
	 * through the TCP server.
	 */
	static final String DB = "jdbc:h2:tcp://127.0.0.1:" + DB_PORT + "/mem:";
	static Server db;
	/**
	 * Every started process is put here so endChildren can destroy it after each test, even one
	 * that failed.
	 */
	static final List<Process> children = new ArrayList<>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A child JVM running a test server behind the licence check on the port in args[0]. */
	public static void main(String[] args) throws Exception
	{
		// The second port is 0; the sleep keeps the child alive for 30 seconds unless the licence
		// check or the test ends it sooner.
		MessengerTestServer.start(Integer.parseInt(args[0]), 0);
		Thread.sleep(30000);
	}

	@BeforeClass
	public static void startDatabase() throws Exception
	{
		db = Server.createTcpServer("-tcpPort", String.valueOf(DB_PORT)).start();
	}

	@AfterClass
	public static void stopDatabase()
	{
		db.stop();
	}

	@After
	public void endChildren()
	{
		for (Process child : children) child.destroy();
	}

	/** An in-memory database of this JVM, reachable by the children at DB + name. */
	static Connection database(String name) throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
		// INIT runs the schema script on each connection.
		return DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
	}

	/**
	 * Joins columns with '|' and rows with ';', so two rows read "u1|pw1|User One;u2|pw2|User
	 * Two"; no rows give the empty string.
	 */
	static String rows(Connection conn, String sql) throws Exception
	{
		StringBuilder rows = new StringBuilder();
		try (Statement stmt = conn.createStatement(); ResultSet rset = stmt.executeQuery(sql))
		{
			while (rset.next())
			{
				if (rows.length() > 0) rows.append(';');
				for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++) rows.append(i > 1 ? "|" : "").append(rset.getString(i));
			}
		}
		return rows.toString();
	}

	static class Child
	{
		final Process process;
		final StringBuffer output = new StringBuffer();

		Child(File dir, String... args) throws Exception
		{
			// The same JDK and the same classpath as the test, so the child can load the program
			// and the test classes.
			List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
			command.addAll(Arrays.asList(args));
			process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
			children.add(process);
			Thread reader = new Thread(() -> {
				try (InputStream in = process.getInputStream())
				{
					// Bytes are cast straight to chars, which suits the ASCII text the assertions
					// look for; the StringBuffer is read by the test thread while this thread
					// appends.
					for (int c; (c = in.read()) != -1; ) output.append((char) c);
				}
				catch (Exception ex)
				{
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		void await(String text) throws Exception
		{
			// Waits up to 500 times 20 ms, about 10 seconds, and then fails with all output so far
			// as the message.
			for (int i = 0; i < 500 && output.indexOf(text) < 0; i++) Thread.sleep(20);
			assertTrue(output.toString(), output.indexOf(text) >= 0);
		}

		void answer(String line) throws Exception
		{
			OutputStream in = process.getOutputStream();
			in.write((line + "\n").getBytes());
			in.flush();
		}

		String end() throws Exception
		{
			// Up to 20 seconds for the exit. The process is destroyed either way, and the assert
			// then reports output from a child that hung.
			boolean ended = process.waitFor(20, TimeUnit.SECONDS);
			process.destroy();
			assertTrue(output.toString(), ended);
			return output.toString();
		}
	}

	@Test
	public void startLoadsSettingsAndStopsAtTheLicence() throws Exception
	{
		// Run in the project folder, so the real ini settings are loaded and printed before the
		// licence check ends the program.
		String output = new Child(new File("."), MessengerServer.class.getName()).end();
		assertTrue(output, output.contains("SERVER_PORT : 8002") && output.contains("DB FILE LIMIT : 20"));
		assertTrue(output, output.contains("Key Not Found Error"));
	}

	@Test
	public void loginAsksTheLicenceFirstAndStopsThere() throws Exception
	{
		Child server = new Child(new File("."), MessengerProgramsTest.class.getName(), String.valueOf(PORT));
		TestClient client = null;
		// The child JVM needs time to bind the port, so connects are retried every 20 ms and given
		// up after about 250 failures.
		for (int i = 0; client == null; i++)
		{
			try
			{
				client = new TestClient(PORT);
			}
			catch (Exception ex)
			{
				if (i > 250) throw ex;
				Thread.sleep(20);
			}
		}
		client.send(998);
		String nounce = client.expect(999).getString();
		client.send(1000, "alice", MD5Hash.hash("alice:pw:" + nounce), "1.0");
		try
		{
			// The login gets no reply: the child stops at the licence check and the socket closes.
			client.read();
			fail("no answer past the licence check");
		}
		catch (EOFException ex)
		{
		}
		assertTrue(server.end().contains("Key Not Found Error"));
	}

	@Test
	public void importManagerPutsCsvUsersIntoTheDatabaseAndOrganisation() throws Exception
	{
		File dir = folder.getRoot(), ini = folder.newFolder("ini");
		Files.write(new File(ini, "messenger.ini").toPath(), ("db.driver=org.h2.Driver\ndb.url=" + DB + "import\n").getBytes());
		File xml = new File(ini, "organization.xml");
		Files.write(xml.toPath(), "<?xml version=\"1.0\"?>\n<organization name=\"top group\"><group name=\"Old\"><group name=\"Sales\"/></group></organization>".getBytes());
		// One user sits in a subgroup and one straight in Sales, with blank lines between them.
		Files.write(new File(dir, "users.csv").toPath(), "u1,pw1,User One,Sales,Team A\n\nu2,pw2,User Two,Sales\n\n".getBytes());
		try (Connection conn = database("import"))
		{
			Child tool = new Child(dir, ImportManager.class.getName(), "users.csv");
			// The tool asks before each of its two writes; both prompts must be answered, or it
			// waits on stdin until end() times out.
			tool.await("insert users to DB ?");
			tool.answer("Y");
			tool.await("insert users to xml ?");
			tool.answer("Y");
			tool.end();
			assertEquals("u1|pw1|User One;u2|pw2|User Two", rows(conn, "SELECT USER_ID, PASSWD, USER_NAME FROM SP_USER WHERE DEL_DATE = '' ORDER BY 1"));
		}
		// blank lines are skipped; the top-level Sales is made, not the one under Old
		assertEquals("<?xml version=\"1.0\"?>\n<organization name=\"top group\"><group name=\"Old\"><group name=\"Sales\"></group></group>"
			+ "<group name=\"Sales\"><group name=\"Team A\">"
			+ "<resource key=\"u1\" org_name=\"User One\"/></group><resource key=\"u2\" org_name=\"User Two\"/></group></organization>",
			new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
	}

	@Test
	public void dbOrganizationMainMakesTheOrganisationFromCsv() throws Exception
	{
		// Fields per line: group, subgroup, two unused here, name, key and one more; an empty
		// subgroup puts the user straight in the group.
		Files.write(new File(folder.getRoot(), "orgdata.csv").toPath(), "Sales,Team A,,Ann,u1,x\nSales,,,Bob,u2,x\n".getBytes());
		new Child(folder.getRoot(), "com.veldanor.messenger.database.DBOrganization").end();
		assertEquals("<?xml version=\"1.0\"?>\n<group name=\"ExampleCo\">\r\n<group name=\"Sales\">\r\n<resource key=\"u2\" org_name=\"Bob\"/>\r\n"
			+ "<group name=\"Team A\">\r\n<resource key=\"u1\" org_name=\"Ann\"/>\r\n</group>\r\n</group>\r\n</group>\r\n",
			new String(Files.readAllBytes(new File(folder.getRoot(), "organization.xml").toPath()), "UTF-8"));
	}

	@Test
	public void dbOrganizationMainWritesWellFormedXmlForMarkupInNames() throws Exception
	{
		Files.write(new File(folder.getRoot(), "orgdata.csv").toPath(), "R&D,,,Ann \"<A>\",u1,x\n".getBytes());
		new Child(folder.getRoot(), "com.veldanor.messenger.database.DBOrganization").end();
		Element group = (Element) XMLBuilder.parseXML(new String(Files.readAllBytes(new File(folder.getRoot(), "organization.xml").toPath()), "UTF-8"))
			.getElementsByTagName("group").item(1);
		assertEquals("R&D", group.getAttribute("name"));
		assertEquals("Ann \"<A>\"", ((Element) group.getElementsByTagName("resource").item(0)).getAttribute("org_name"));
	}

	@Test
	public void haReplicationReplaysQueuedSqlAndKeepsRunning() throws Exception
	{
		File ini = folder.newFolder("ini");
		Files.write(new File(ini, "replication.ini").toPath(), ("local.db.driver=org.h2.Driver\nlocal.db.url=" + DB + "local\n"
			+ "remote.db.driver=org.h2.Driver\nremote.db.url=" + DB + "remote\n").getBytes());
		try (Connection local = database("local"); Connection remote = database("remote"); Statement stmt = local.createStatement())
		{
			// Doubled quotes inside the SQL literal store the replayed statement with ordinary
			// quotes.
			stmt.executeUpdate("INSERT INTO SQL_REQUEST VALUES ('1', 'INSERT INTO SP_GROUP VALUES (''w'', ''replayed'')')");
			// A statement that must fail, to show one bad row does not stop the replay.
			stmt.executeUpdate("INSERT INTO SQL_REQUEST VALUES ('2', 'INSERT INTO NO_SUCH_TABLE VALUES (1)')");
			Child tool = new Child(folder.getRoot(), "com.veldanor.messenger.database.HAReplication");
			// Waits up to 10 seconds for the queue to empty.
			for (int i = 0; i < 500 && rows(local, "SELECT * FROM SQL_REQUEST").length() > 0; i++) Thread.sleep(20);
			assertEquals("replayed", rows(remote, "SELECT PRESENCE_GROUP FROM SP_GROUP"));
			// The failed statement moves to SQL_ERROR with its time, and the queue ends empty.
			assertEquals("2|INSERT INTO NO_SUCH_TABLE VALUES (1)", rows(local, "SELECT TIME, SQL FROM SQL_ERROR"));
			assertEquals("", rows(local, "SELECT * FROM SQL_REQUEST"));
			assertTrue("the replication goes on", tool.process.isAlive());
		}
	}
}
