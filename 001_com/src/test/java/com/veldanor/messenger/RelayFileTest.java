/*
 * Runs a master and a relay, then checks two paths. A file sent to the relay must land in the
 * master's database and come back when fetched through the relay. The master's refusals must reach
 * the client as 4102 or 4002, after which the relay closes the connection.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import org.junit.BeforeClass;
import org.junit.Test;

/** Relayed file upload and download: each through a new connection from the relay to the master. */
public class RelayFileTest
{
	static final int MASTER = 22100, RELAY = 22101;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22103);
		RelayTestServer.start(RELAY, MASTER, true);
	}

	@Test
	public void uploadThenDownloadThroughTheRelay() throws Exception
	{
		byte[] body = "hello file".getBytes("UTF-8");
		TestClient upload = new TestClient(RELAY);
		// The upload header holds user, file name and length. The third field of the 4001 reply is
		// the key the file is stored under, and the download uses that key.
		upload.send(4000, "u1", "a.txt", String.valueOf(body.length));
		PacketHandler granted = upload.expect(4001);
		assertEquals("u1", granted.getString());
		assertEquals("a.txt", granted.getString());
		String fileKey = granted.getString();
		assertEquals("", granted.getString());
		upload.socket.getOutputStream().write(body);
		// The body is written raw after the grant. The test polls the master's database until the
		// file record appears, so the download cannot start too early.
		RelayTestServer.waitFor(() -> MessengerServer.db_manager.getDBFile(fileKey) != null);
		upload.close();

		TestClient download = new TestClient(RELAY);
		download.send(4100, "u1", fileKey, "a.txt");
		assertEquals("[u1][" + fileKey + "][a.txt][" + body.length + "][]", download.expect(4101).returnString());
		assertArrayEquals(body, download.readBytes(body.length));
		download.close();
	}

	@Test
	public void refusalsFromTheMasterReachTheClient() throws Exception
	{
		TestClient download = new TestClient(RELAY);
		download.send(4100, "u1", "u1-2000.01.01 00.00.00.000", "b.txt");
		assertEquals("[u1][u1-2000.01.01 00.00.00.000][b.txt][File not found]", download.expect(4102).returnString());
		RelayUplinkTest.assertClosed(download);

		TestClient upload = new TestClient(RELAY);
		// The length is far above DB_FILE_LIMIT, which the master sets to 20, so the upload is
		// refused before any body is sent.
		upload.send(4000, "u1", "big", "999999999");
		assertEquals("[u1][big][999999999][20File size limit exceeded]", upload.expect(4002).returnString());
		RelayUplinkTest.assertClosed(upload);
	}
}
