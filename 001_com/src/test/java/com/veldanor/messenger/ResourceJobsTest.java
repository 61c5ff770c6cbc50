/*
 * Starts one messenger server for the class and logs clients in through TestLogin. The tests send
 * the packets for groups, buddies, own profile, phone book, call records and notes, then read
 * SP_GROUP, SP_PRESENCE, SP_USER, SP_USER_LOG and SP_NOTE straight from the database with
 * TestLogin.query. A session handles its packets in order, so sync, which waits for the 1007
 * answer to a 1006, comes before each query to make sure the writes sent earlier are done. The
 * users added in startServer are shared by all tests. The last test runs a small SMTP conversation
 * on a local socket to capture the mail a note produces.
 */
package com.veldanor.messenger;

import static com.veldanor.messenger.TestLogin.*;
import static org.junit.Assert.*;

import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Groups, buddies, profile, phone book, call records and notes of a client, checked in the database. */
public class ResourceJobsTest
{
	static final int PORT = 21100;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Users are inserted once for all tests; alice and carol have mail addresses, which the
		// mail test needs for carol as a reader.
		MessengerTestServer.start(PORT, 21101);
		user("hank", "Hank", "", "");
		user("ivan", "Ivan", "", "");
		user("alice", "Alice", "", "alice@example.com");
		user("bob", "Bob", "", "");
		user("carol", "Carol", "", "carol@example.com");
		user("pete", "Pete", "", "");
	}

	@Test
	public void groupsInsertRenameDelete() throws Exception
	{
		TestClient hank = login(PORT, "hank");
		hank.send(1100, "Work");
		hank.send(1100, "Friends");
		sync(hank);
		assertEquals("Work", query("SELECT PRESENCE_GROUP FROM SP_GROUP WHERE WATCHER = 'hank'"));
		// 1102 renames the old group to the new name; 1101 deletes a group by name.
		hank.send(1102, "Work", "Office");
		sync(hank);
		assertEquals("Office", query("SELECT PRESENCE_GROUP FROM SP_GROUP WHERE WATCHER = 'hank'"));
		hank.send(1101, "Office");
		sync(hank);
		assertEquals("", query("SELECT PRESENCE_GROUP FROM SP_GROUP WHERE WATCHER = 'hank'"));
		hank.close();
	}

	@Test
	public void buddiesInsertUpdateMoveDelete() throws Exception
	{
		TestClient ivan = login(PORT, "ivan");
		// 1200 adds a buddy into a group, and the watcher is told with a 1009 presence packet
		// whose XML names the new resource.
		ivan.send(1200, "ivan", "alice", "Team");
		String xml = ivan.expect(1009, "presence", "ivan", "alice").getString();
		assertTrue(xml, xml.contains("<resource key=\"alice\"/>"));
		ivan.send(1200, "ivan", "bob", "Team");
		// A buddy that is not a user leaves no row: the query after sync shows only alice and bob.
		ivan.send(1200, "ivan", "nobody", "Team");
		// 1202 updates a buddy from XML, here group Close and mapping office; bob, left alone,
		// keeps the mapping handphone.
		ivan.send(1202, "ivan", "alice", "<presence><resource group=\"Close\" mapping=\"office\"/></presence>");
		ivan.send(1203);
		ivan.send(1204);
		sync(ivan);
		// Columns are joined by '|' and rows by ';', ordered by the resource user.
		assertEquals("alice|Alice|Close|accepted|office;bob|Bob|Team|accepted|handphone",
			query("SELECT RESOURCE_USER, RESOURCE_NAME, PRESENCE_GROUP, STATE, MAPPING FROM SP_PRESENCE WHERE WATCHER = 'ivan' ORDER BY 1"));
		// 1207 moves every buddy listed after the group name into that group.
		ivan.send(1207, "ivan", "Moved", "alice", "bob");
		sync(ivan);
		assertEquals("alice|Moved;bob|Moved", query("SELECT RESOURCE_USER, PRESENCE_GROUP FROM SP_PRESENCE WHERE WATCHER = 'ivan' ORDER BY 1"));
		// 1208 with kind buddy and 1201 each remove one buddy, leaving ivan none.
		ivan.send(1208, "ivan", "buddy", "bob");
		ivan.send(1201, "ivan", "alice");
		sync(ivan);
		assertEquals("", query("SELECT RESOURCE_USER FROM SP_PRESENCE WHERE WATCHER = 'ivan'"));
		ivan.close();
	}

	@Test
	public void ownProfileStoredAndAnnounced() throws Exception
	{
		TestClient pete = login(PORT, "pete"), hank = login(PORT, "hank");
		// The fields follow user, name, password, home, office, handphone and mail, the order the
		// SP_USER query below checks them in.
		pete.send(1209, "pete", "Pete B", "pw2", "111", "222", "333", "pete@example.com");
		// hank, logged in, is told the new name and mail in a 1009 presence packet.
		String xml = hank.expect(1009, "presence", "hank", "pete").getString();
		assertTrue(xml, xml.contains("name=\"Pete B\"") && xml.contains("mail=\"pete@example.com\""));
		assertEquals("pw2|Pete B|111|222|333|pete@example.com", query("SELECT PASSWD, USER_NAME, HOME, OFFICE, HANDPHONE, MAIL FROM SP_USER WHERE USER_ID = 'pete'"));
		pete.close();
		hank.close();
	}

	@Test
	public void phoneBookInsertUpdateQueryDelete() throws Exception
	{
		TestClient hank = login(PORT, "hank");
		// The server gives the new entry a key, sent in the 1009 packet before the entry XML; the
		// update and delete below address the entry by that key.
		hank.send(1300, "hank", "<phonebook name=\"Pizza\" group=\"Food\" office=\"5550000\"/>");
		PacketHandler entry = hank.expect(1009, "presence", "hank");
		String key = entry.getString();
		assertTrue(entry.getString().contains("<phonebook key=\"" + key + "\" name=\"Pizza\" group=\"Food\""));
		hank.send(1302, "hank", key, "<phonebook name=\"Pizza Place\" group=\"Food\" office=\"5550001\" mapping=\"office\"/>");
		// Waiting for the 1306 answer orders the 1302 update before the query, as sync would.
		hank.send(1305, "hank", "private");
		hank.expect(1306, (String) null);
		// The updated entry keeps state phonebook and takes the new office number and mapping.
		assertEquals("Pizza Place|Food|phonebook|5550001|office",
			query("SELECT RESOURCE_NAME, PRESENCE_GROUP, STATE, OFFICE, MAPPING FROM SP_PRESENCE WHERE WATCHER = 'hank' AND RESOURCE_USER = '" + key + "'"));
		hank.send(1301, "hank", key);
		sync(hank);
		assertEquals("", query("SELECT * FROM SP_PRESENCE WHERE WATCHER = 'hank'"));
		hank.close();
	}

	@Test
	public void callRecordsAndHistory() throws Exception
	{
		TestClient hank = login(PORT, "hank");
		// 1400 starts a record and 1401 ends it; the 1503 that follows carries the stored start
		// and end times, kept here to address the record later.
		hank.send(1400, "hank", "0", "M", "0", "hank", "alice", "Alice");
		hank.send(1401, "hank", "1", "");
		PacketHandler record = hank.expect(1503, "hank", "0", "M", "0", "hank", "alice");
		String start = record.getString(), end = record.getString();
		Thread.sleep(110); // times are kept to a tenth of a second
		hank.send(1402, "hank", "1", "M", "0", "bob", "hank", "Bob", "3", "004");
		hank.expect(1503, "hank", "1", "M", "0", "bob", "hank");
		// 1500 lists records not deleted. 1502 marks the record with these times deleted, so the
		// second list holds only the 1402 record, while the table keeps both rows with DELETED Y
		// and N.
		hank.send(1500, "hank");
		hank.expect(1501, "hank", "0", "M", "0", "hank", "alice", start, end);
		hank.send(1502, "hank", start, end);
		hank.send(1500, "hank");
		hank.expect(1501, "hank", "1", "M", "0", "bob", "hank").getString();
		assertEquals("0|Y;1|N", query("SELECT CDR_TYPE, DELETED FROM SP_USER_LOG WHERE USER_ID = 'hank' ORDER BY 1"));
		hank.close();
	}

	@Test
	public void notesSentListedReadAndConfirmed() throws Exception
	{
		TestClient alice = login(PORT, "alice"), ivan = login(PORT, "ivan");
		// 1702 sends a note to a comma-separated reader list; ivan gets it live, and the unknown
		// reader nobody still gets a row in SP_NOTE.
		alice.send(1702, "alice", "100", "ivan,nobody", "Y", "Hi", "It's me", "");
		ivan.expect(1702, "alice", "100", "ivan,nobody", "Y", "Hi", "It's me", "");
		ivan.send(1700, "ivan");
		// 1701 lists ivan's unread notes, ending with a null field.
		ivan.expect(1701, "ivan", "alice", "100", "ivan,nobody", "Y", "Hi", "It's me", "", null);
		// 1704 marks the note read, and 1705 reports read time 200 to the sender, so ivan's next
		// list is empty.
		ivan.send(1704, "ivan", "alice", "100", "Y");
		ivan.send(1705, "alice", "ivan", "100", "200");
		alice.expect(1705, "alice", "ivan", "100", "200");
		ivan.send(1700, "ivan");
		ivan.expect(1701, "ivan", null);
		// alice's own 1700 returns the pending read report as 1705.
		alice.send(1700, "alice");
		alice.expect(1705, "alice", "ivan", "100", "200", null);
		assertEquals("ivan|200;nobody|null", query("SELECT READER, READ_TIME FROM SP_NOTE WHERE SEND_TIME = '100' ORDER BY 1"));
		// 1706 removes the reported reader's row, leaving only nobody.
		alice.send(1706, "alice", "ivan", "100");
		sync(alice);
		assertEquals("nobody", query("SELECT READER FROM SP_NOTE WHERE SEND_TIME = '100'"));
		alice.close();
		ivan.close();
	}

	@Test
	public void anotherUsersRecordsStayHis() throws Exception
	{
		TestClient carol = login(PORT, "carol"), ivan = login(PORT, "ivan");
		// carol's own buddy and call record, which ivan then tries to change or read under carol's
		// and bob's names.
		carol.send(1200, "carol", "bob", "Team");
		carol.send(1402, "carol", "1", "M", "0", "bob", "carol", "Bob", "3", "004");
		carol.expect(1503);
		ivan.send(1209, "bob", "Mallory", "x", "", "", "", "");
		ivan.send(1208, "carol", "buddy", "bob");
		ivan.send(1500, "carol");
		ivan.send(1700, "carol");
		ivan.send(1006);
		assertEquals(1007, ivan.read().getCommand());	// no 1501 or 1701 for carol's records
		TestClient anonymous = open(PORT);	// not logged in
		// Without a login the same profile change must also leave bob's row as it was, with
		// password pw and name Bob.
		anonymous.send(1209, "bob", "Mallory", "x", "", "", "", "");
		sync(anonymous);
		assertEquals("pw|Bob", query("SELECT PASSWD, USER_NAME FROM SP_USER WHERE USER_ID = 'bob'"));
		assertEquals("bob", query("SELECT RESOURCE_USER FROM SP_PRESENCE WHERE WATCHER = 'carol'"));
		carol.close();
		ivan.close();
		anonymous.close();
	}

	@Test
	public void noteMailedThroughSmtp() throws Exception
	{
		File smtp = new File("ini/smtp.conf"), note = new File("ini/note.txt");
		try (ServerSocket server = new ServerSocket(21102, 1, InetAddress.getByName("127.0.0.1")))
		{
			// Points the server's mail settings at the local socket on port 21102.
			Files.write(smtp.toPath(), ("mail.smtp.host=127.0.0.1\nmail.smtp.port=21102\nmail.content.encoding=UTF-8\n"
				+ "mail.content.type=text/plain; charset=UTF-8\nmail.subject.charset=UTF-8\nmail.personal.charset=UTF-8\n"
				+ "mail.content.transfer.encoding=8bit\nmail.smtp.auth.user=server@example.com\n").getBytes("UTF-8"));
			// The placeholders are filled from the note, which gives the checked line From Alice:
			// Lunch: At noon, $5, with its comma and dollar sign kept as text.
			Files.write(note.toPath(), "Note\n\nFrom <sender_name>: <title>: <msg>\n".getBytes("UTF-8"));
			// Accepting runs on another thread so the note can be sent from this one; get waits at
			// most 10 seconds.
			CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(server));
			TestClient alice = login(PORT, "alice");
			alice.send(1702, "alice", "300", "carol", "N", "Lunch", "At noon, $5", "");
			String text = mail.get(10, TimeUnit.SECONDS);
			assertTrue(text, text.contains("RCPT TO:<carol@example.com>") && text.contains("Subject: Note") && text.contains("From Alice: Lunch: At noon, $5"));
			alice.close();
			// a sender with no home number, and one who is not a user of the database
			query("UPDATE SP_USER SET HOME = NULL WHERE USER_ID = 'ivan'");
			for (String sender : new String[] {"ivan", "guest"})
			{
				mail = CompletableFuture.supplyAsync(() -> receiveMail(server));
				TestClient client = login(PORT, sender);
				client.send(1702, sender, "301", "carol", "N", "Hi", "From " + sender, "");
				text = mail.get(10, TimeUnit.SECONDS);
				assertTrue(text, text.contains("From " + (sender.equals("ivan") ? "Ivan" : sender) + ": Hi: From " + sender));
				client.close();
			}
		}
		finally
		{
			smtp.delete();
			note.delete();
		}
	}

	/** One SMTP conversation; returns the commands and the message. */
	static String receiveMail(ServerSocket server)
	{
		// Plays the server side of SMTP. It greets with 220, answers 250 to each command and 354
		// to DATA, gives no reply to message lines until the lone dot, then 250, and stops at QUIT
		// with 221. An error comes back as its text so the failing assertion shows it.
		try (Socket socket = server.accept())
		{
			// A stalled client ends the conversation with an exception after 5 seconds instead of
			// holding the future.
			socket.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			OutputStream out = socket.getOutputStream();
			out.write("220 test\r\n".getBytes());
			StringBuilder text = new StringBuilder();
			boolean data = false;
			for (String line; (line = in.readLine()) != null; )
			{
				text.append(line).append('\n');
				// Example: DATA gets 354 and turns data mode on; Subject: Note then gets no reply;
				// the lone dot gets 250 and turns data mode off.
				String reply = data ? (line.equals(".") ? "250 ok" : null) : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
				if (!data && line.startsWith("DATA")) data = true;
				else if (data && line.equals(".")) data = false;
				if (reply != null) out.write((reply + "\r\n").getBytes());
				if (line.startsWith("QUIT")) break;
			}
			return text.toString();
		}
		catch (Exception ex)
		{
			return ex.toString();
		}
	}
}
