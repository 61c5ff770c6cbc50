/*
 * Tests file transfer on connections of its own, separate from login sessions, and the file
 * retention task, all against one test server on port 21500. The upload and download tests share
 * the files root and the SP_FILE table. A download of an upload reuses the key that the upload
 * grant hands back. The last test checks that FileServant's shared date format gives exact strings
 * when several threads use it at once.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** File upload and download on their own connections, and the hourly retention. */
public class FileServantTest
{
	static final int PORT = 21500;
	static MessengerServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// The server is kept because DBFileTask is an inner class and needs an instance to be run.
		server = MessengerTestServer.start(PORT, 21501);
	}

	@Test
	public void uploadStoresFileAndRowThenDownloadReturnsIt() throws Exception
	{
		byte[] body = "hello file body".getBytes("UTF-8");
		TestClient up = new TestClient(PORT);
		// The declared size is sent in the packet; the raw bytes follow on the same socket only
		// after the grant.
		up.send(4000, "alice", "a.txt", String.valueOf(body.length));
		// The grant echoes user and name, then gives the stored key and an empty field.
		PacketHandler granted = up.expect(4001);
		assertEquals("alice", granted.getString());
		assertEquals("a.txt", granted.getString());
		String fileKey = granted.getString();
		assertEquals("", granted.getString());
		up.socket.getOutputStream().write(body);
		up.socket.getOutputStream().flush();

		String path = null;
		// The row is written after the bytes are read, so the test polls up to 200 times, 10 ms
		// apart.
		for (int i = 0; i < 200 && path == null; i++, Thread.sleep(10))
			path = MessengerServer.db_manager.getDBFile(fileKey);
		up.close();
		// Uploads are stored in a folder per user under DB_FILE_ROOT.
		assertTrue(path.startsWith(MessengerServer.DB_FILE_ROOT + File.separator + "alice" + File.separator));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

		TestClient down = new TestClient(PORT);
		down.send(4100, "bob", fileKey, "a.txt");
		PacketHandler reply = down.expect(4101);
		assertEquals("bob", reply.getString());
		assertEquals(fileKey, reply.getString());
		assertEquals("a.txt", reply.getString());
		assertEquals(String.valueOf(body.length), reply.getString());
		// After the 4101 header the file comes as raw bytes, exactly as many as the size field
		// gives.
		assertArrayEquals(body, down.readBytes(body.length));
		down.close();
	}

	@Test
	public void uploadPastTheLimitIsRefused() throws Exception
	{
		TestClient up = new TestClient(PORT);
		// One byte past the limit, counted in units of 1,000,000 bytes: a limit of 20 makes
		// 20,000,001.
		up.send(4000, "alice", "big.bin", String.valueOf(MessengerServer.DB_FILE_LIMIT * 1000000 + 1));
		PacketHandler reply = up.expect(4002);
		assertEquals("alice", reply.getString());
		assertEquals("big.bin", reply.getString());
		reply.getString();
		// The refusal text begins with the limit number joined straight onto the message.
		assertTrue(reply.getString().startsWith(MessengerServer.DB_FILE_LIMIT + "File size limit"));
		up.close();
	}

	@Test
	public void downloadOfAnUnknownKeyIsRefused() throws Exception
	{
		TestClient down = new TestClient(PORT);
		down.send(4100, "bob", "nobody-2000.01.01 00.00.00.000", "x.txt");
		PacketHandler reply = down.expect(4102);
		assertEquals("bob", reply.getString());
		assertEquals("nobody-2000.01.01 00.00.00.000", reply.getString());
		down.close();
	}

	@Test
	public void retentionDropsOldRowsAndFiles() throws Exception
	{
		File dir = new File(MessengerServer.DB_FILE_ROOT, "carol");
		dir.mkdirs();
		File old = new File(dir, "2000.01.01 00.00.00.000"), fresh = new File(dir, "fresh");
		Files.write(old.toPath(), new byte[1]);
		Files.write(fresh.toPath(), new byte[1]);
		// Dated eight days back. The fresh file keeps its new time, so only the old file falls to
		// the retention.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		MessengerServer.db_manager.executeUpdate("INSERT INTO SP_FILE VALUES ('carol', '2000.01.01 00.00.00.000', 'o', '1', '" + old + "')");

		// Run on the test thread, so its effects can be checked right after it returns.
		server.new DBFileTask().run();

		assertFalse(old.exists());
		assertTrue(fresh.exists());
		ResultSet rows = MessengerServer.db_manager.executeQuery("SELECT COUNT(*) FROM SP_FILE WHERE FILE_USER = 'carol'");
		rows.next();
		assertEquals(0, rows.getInt(1));
	}

	@Test
	public void uploadNamesFormattedOnManyThreadsStayExact() throws Exception
	{
		java.text.SimpleDateFormat own = new java.text.SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS");
		java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
		Thread[] servants = new Thread[4];
		for (int t = 0; t < servants.length; t++)
		{
			// 400 days apart per thread with 997 ms steps. The 20000 times of one thread span
			// about 5.5 hours, so no two threads format the same instant.
			long base = t * 400L * 24 * 3600 * 1000;	// each thread its own year
			servants[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++)
				{
					java.util.Date time = new java.util.Date(base + i * 997L);
					String expected;
					// The reference format is private to the test and locked, so only
					// FileServant.dateFormat is used from many threads at once.
					synchronized (own) { expected = own.format(time); }
					if (!expected.equals(FileServant.dateFormat.format(time))) wrong.incrementAndGet();
				}
			});
			servants[t].start();
		}
		for (Thread servant : servants) servant.join();
		assertEquals(0, wrong.get());
	}
}
