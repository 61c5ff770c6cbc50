/*
 * Starts a server on port 23011 with polling.time=1 and polling.max=1 and links to it as the
 * messenger. Members join on their own connections with 3000. The join reply, kept in lastJoin,
 * has user, key, manager, an SSRC at field 4, media at field 6, and address and port at fields 7
 * and 8; the member list is kept in lastMembers. Control packets travel over the join connections,
 * media over UDP or a flag-1 channel, and files over a flag-4 channel.
 */
package com.veldanor.messenger.conference;

import static com.veldanor.messenger.conference.Conf.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.common.TestClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A conference in session: join, leave, chat and the other control packets, media, files, polling. */
public class ConferenceSessionTest
{
	static final int PORT = 23011;
	static TestClient msgr;

	@BeforeClass
	public static void start() throws Exception
	{
		Conf.start(PORT, "polling.time=1\npolling.max=1");
		msgr = link(PORT, 8000);
	}

	/**
	 * Joins as the user and expects the very first reply to be the 3002 refusal, returning its
	 * fields.
	 */
	static List<String> refused(String user, String key) throws Exception
	{
		TestClient c = new TestClient(PORT);
		c.send(3000, user, user, "sip:" + user, key, "TRUE", "TRUE");
		PacketHandler p = c.read();
		c.close();
		assertEquals(3002, p.getCommand());
		return fields(p);
	}

	@Test
	public void joinTellsTheMembersAndRefusesOthers() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member"));
		// The conference is closed, so a user who is not listed gets ROOM_MEMBER_ERROR, with user
		// and key echoed.
		assertEquals(Arrays.asList("x", key, ErrorMsg.ROOM_MEMBER_ERROR), refused("x", key));
		assertEquals(ErrorMsg.ROOM_FIND_ERROR, refused("x", "nokey").get(2));
		long later = System.currentTimeMillis() + 3600000;
		String future = create(msgr, xml("conference", true, "<start_time>" + later + "</start_time>", "a:manager"));
		// A listed member is refused too while the start time still lies ahead.
		assertEquals(ErrorMsg.ROOM_SERVICE_TIME_ERROR, refused("a", future).get(2));

		TestClient a = join(PORT, "a", key);
		assertEquals(Arrays.asList("a", key, "a", "a"), lastJoin.subList(0, 4));
		// Without a vnc.port setting, the join reply gives port 5900.
		assertEquals(Arrays.asList("127.0.0.1", "5900"), lastJoin.subList(7, 9));
		assertTrue(lastJoin.get(6).contains("<video codec=\"h.263\">"));
		// The member list names b before b has joined.
		assertTrue(lastMembers.get(2).contains("key=\"b\""));
		TestClient b = join(PORT, "b", key);
		List<String> joined = until(a, 3003, "a", key);
		// b's joining is pushed to a with b's entry, which now carries its SSRC.
		assertTrue(joined.get(2).contains("key=\"b\"") && joined.get(2).contains("<ssrc"));

		// no manager-mode member: the creator stands as manager; mcu members get the MCU address
		TestClient v = join(PORT, "v", create(msgr, xml("conference", true, "")));
		// An open conference with no manager-mode member names its creator c as manager, and v may
		// still join.
		assertEquals("c", lastJoin.get(2));
		String mcu = create(msgr, xml("mcu", false, "", "a:manager"));
		TestClient m = join(PORT, "a", mcu);
		// The join URL for an mcu conference uses the part of the key before '@' as the room and
		// the member's name A as the user, with the ampersand escaped in the XML.
		assertTrue(lastJoin.get(6), lastJoin.get(6).contains("url=\"http://127.0.0.1/mcu/join?room=" + mcu.substring(0, mcu.indexOf('@')) + "&amp;user=A\""));
		for (TestClient c : new TestClient[] { a, b, v, m }) c.close();
	}

	@Test
	public void leaveIsToldLoggedAndTheLastOneClosesTheConference() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "e:manager", "f:member"));
		TestClient a = join(PORT, "e", key), b = join(PORT, "f", key);
		b.send(3004, "f");
		assertEquals(Arrays.asList("f"), fields(a.expect(3004)));
		List<String> cdr = until(msgr, 1503, "f");
		// The leave record for f goes to the messenger link as 1503; field 11 holds the conference
		// name.
		assertEquals(Arrays.asList("f", "0", "M", "C", "sip:f", "sip:f"), cdr.subList(0, 6));
		assertEquals("Test", cdr.get(11));
		a.close();
		until(msgr, 8100, key, "closed");
		// Expects one user log row per member and one conference log row.
		expectCount(2, PORT, "SELECT COUNT(*) FROM SP_USER_LOG WHERE ROOM_NUMBER = '" + key + "'");
		expectCount(1, PORT, "SELECT COUNT(*) FROM SP_CONFERENCE_LOG WHERE CONFERENCE_KEY = '" + key + "'");
		b.close();
	}

	@Test
	public void chatFontWhiteboardPageAndDesktopShare() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member", "c:member"));
		TestClient a = join(PORT, "a", key), b = join(PORT, "b", key);
		a.send(3200, "a", "b", "to b");
		assertEquals(Arrays.asList("a", "b", "to b"), fields(b.expect(3200)));
		// An empty receiver field sends the chat to everyone.
		a.send(3200, "a", "", "to all");
		assertEquals("to all", fields(b.expect(3200)).get(2));
		b.send(3200, "b", "a", "back");
		assertEquals("back", fields(a.expect(3200)).get(2));
		a.send(3201, "A", "Dialog", "12");
		assertEquals(Arrays.asList("A", "Dialog", "12"), fields(b.expect(3201)));
		a.send(3300, "a", "line 1 1 9 9");
		assertEquals("line 1 1 9 9", fields(b.expect(3300)).get(1));
		// Flag 3 opens a page channel for a, and the pause lets the server register it; a still
		// reads b's 3400 on its join connection.
		TestClient page = channel(PORT, "a", key, 3);
		Thread.sleep(100);
		b.send(3400, "b", "page 2");
		assertEquals("page 2", fields(a.expect(3400)).get(1));
		a.send(3401, "b", "page 2 ok");
		assertEquals("page 2 ok", fields(b.expect(3401)).get(1));
		a.send(6000, "a");
		b.expect(6000);
		// a later joiner gets the desktop share state and the fonts already set
		TestClient c = join(PORT, "c", key);
		c.expect(6000);
		assertEquals(Arrays.asList("A", "Dialog", "12"), fields(c.expect(3201)));
		for (TestClient t : new TestClient[] { a, b, c, page }) t.close();
	}

	@Test
	public void conferenceControlInviteModeVideoMicAndConductor() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member"));
		TestClient a = join(PORT, "a", key), b = join(PORT, "b", key);
		a.send(3006, "a", "A", key, "Test", "d", "D", "member");
		// Inviting d adds d to the member list pushed to b and tells the messenger with 3006.
		assertTrue(until(b, 3003, "b", key).get(2).contains("key=\"d\""));
		until(msgr, 3006, "a", "A", key);
		b.send(3010, "b", "a", "want to speak");
		assertEquals("want to speak", fields(a.expect(3010)).get(2));
		a.send(3011, "b", "visitor");
		assertEquals(Arrays.asList("b", "visitor"), fields(b.expect(3011)));
		// The frame rate of 10 and the 200 kbps set here show in the media given to d, who joins
		// later.
		a.send(3013, "a", "10", "200");
		b.expect(3013);
		a.send(3014, "b");
		b.expect(3014);
		a.send(3007, "b");
		b.expect(3007);
		a.send(3021, "b");
		until(b, 3021, "b");
		a.send(3025, "a");
		assertEquals("a", fields(b.expect(3025)).get(0));
		TestClient d = join(PORT, "d", key);
		assertTrue(lastJoin.get(6).contains("frame_rate=\"10\" kbps=\"200\""));
		msgr.send(9410, "c", key);
		// Fields 6 to 13 cover b and d: b is now a visitor, and both are marked "TRUE" as joined.
		assertEquals(Arrays.asList("b", "B", "visitor", "TRUE", "d", "D", "member", "TRUE"), until(msgr, 9411, "c", key).subList(6, 14));
		for (TestClient t : new TestClient[] { a, b, d }) t.close();
	}

	/**
	 * SSRCs of a, b and c from the last mediaConference call, shared by the media tests.
	 */
	static long[] ssrc = new long[3];

	/** Members a, b, c, each known to the server by one UDP packet from its socket. */
	static TestClient[] mediaConference(DatagramSocket[] udp) throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member", "c:member"));
		TestClient[] m = new TestClient[3];
		for (int i = 0; i < 3; i++)
		{
			m[i] = join(PORT, "abc".substring(i, i + 1), key);
			ssrc[i] = Long.parseLong(lastJoin.get(4));
			udp[i] = udp();
			// An empty RTP packet from each socket makes its address known to the server, and the
			// pause lets all three register.
			udp[i].send(rtp(PORT, ssrc[i], ""));
		}
		Thread.sleep(200);
		return m;
	}

	@Test
	public void mediaGoesToTheOthersOverUdpAndTcp() throws Exception
	{
		DatagramSocket[] udp = new DatagramSocket[3];
		TestClient[] m = mediaConference(udp);
		// After mediaConference, lastJoin is c's join reply, whose field 1 is the key.
		String key = lastJoin.get(1);
		TestClient tcp = channel(PORT, "c", key, 1);
		Thread.sleep(200);
		udp[0].send(rtp(PORT, ssrc[0], "from a"));
		assertEquals("from a", payload(udp[1]));
		DataInputStream in = new DataInputStream(tcp.socket.getInputStream());
		// On a flag-1 channel, media arrives framed by a 4-byte length, with the 12-byte RTP
		// header kept.
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		assertEquals("from a", new String(frame, 12, frame.length - 12, StandardCharsets.UTF_8));
		byte[] fromC = rtp(PORT, ssrc[2], "from c").getData();
		// Only the low length byte is set, which is enough for this 18-byte packet of 12 header
		// bytes and 6 payload bytes.
		tcp.socket.getOutputStream().write(new byte[] { 0, 0, 0, (byte) fromC.length });
		tcp.socket.getOutputStream().write(fromC);
		assertEquals("from c", payload(udp[0]));
		// c's media sent over TCP goes out over UDP to both a and b.
		assertEquals("from c", payload(udp[1]));
		for (int i = 0; i < 3; i++) udp[i].close();
		for (TestClient t : m) t.close();
		tcp.close();
	}

	@Test
	public void sidebarKeepsMediaBetweenThePair() throws Exception
	{
		DatagramSocket[] udp = new DatagramSocket[3];
		TestClient[] m = mediaConference(udp);
		m[0].send(3500, "a", "b");
		m[1].expect(3500);
		m[1].send(3501, "a", "b");
		m[0].expect(3501);
		// The zz, yy pair is sent first; until skips any 3502 that does not name a and b.
		m[0].send(3502, "zz", "yy");
		m[0].send(3502, "a", "b");
		until(m[2], 3502, "a", "b");
		udp[0].send(rtp(PORT, ssrc[0], "private"));
		assertEquals("private", payload(udp[1]));
		// c must get nothing within 300 ms while the sidebar holds, so the timeout is the passing
		// case.
		udp[2].setSoTimeout(300);
		try
		{
			fail("c got " + payload(udp[2]));
		}
		catch (SocketTimeoutException ex)
		{
		}
		m[0].send(3503, "a", "b");
		until(m[2], 3503, "a", "b");
		// After 3503 ends the sidebar, c receives a's media again.
		udp[0].send(rtp(PORT, ssrc[0], "public"));
		assertEquals("public", payload(udp[2]));
		for (int i = 0; i < 3; i++) udp[i].close();
		for (TestClient t : m) t.close();
	}

	@Test
	public void aFrameLengthTheBufferCannotHoldDropsOnlyItsSender() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member", "c:member"));
		TestClient a = join(PORT, "a", key), b = join(PORT, "b", key), c = join(PORT, "c", key);
		// Writing 5000 as a frame length on c's join connection gets c dropped, and the others are
		// told with 3004.
		new DataOutputStream(c.socket.getOutputStream()).writeInt(5000);
		assertEquals(Arrays.asList("c"), fields(a.expect(3004)));
		TestClient audio = channel(PORT, "b", key, 1);
		Thread.sleep(100);
		// A negative length on b's audio channel drops b as a member, not only the channel.
		new DataOutputStream(audio.socket.getOutputStream()).writeInt(-4);
		assertEquals(Arrays.asList("b"), fields(a.expect(3004)));
		a.send(4300, "a", key);
		// a's connection still answers after both drops.
		a.expect(4301);
		for (TestClient t : new TestClient[] { a, b, c, audio }) t.close();
	}

	@Test
	public void filesUploadAnnounceDownloadListAndDelete() throws Exception
	{
		String key = create(msgr, xml("conference", false, "", "a:manager", "b:member"));
		TestClient a = join(PORT, "a", key), b = join(PORT, "b", key);
		TestClient f = channel(PORT, "a", key, 4);
		f.send(4000, "a", key, "doc.txt", "5");
		assertEquals(Arrays.asList("a", key, "doc.txt"), fields(f.expect(4001)));
		f.socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
		f.send(4000, "a", key, "doc.txt", "5");
		// A second request for a name already uploaded is refused, with the error at field 3.
		assertEquals(ErrorMsg.DUPLICATE_FILE_ERROR, fields(f.expect(4002)).get(3));
		f.send(4003, "a", key, "doc.txt", "1");
		f.expect(4003);
		f.send(4100, "a", key, "doc.txt");
		// Until the upload is announced on a join connection, the file cannot be downloaded.
		assertEquals(ErrorMsg.FILE_FIND_ERROR, fields(f.expect(4102)).get(3));
		a.send(4003, "a", key, "doc.txt", "1");
		b.expect(4003);
		f.send(4100, "a", key, "doc.txt");
		// The reply fields end with "1" and the size, and the raw body follows.
		assertEquals(Arrays.asList("a", key, "doc.txt", "1", "5"), fields(f.expect(4101)));
		assertEquals("hello", new String(f.readBytes(5), StandardCharsets.UTF_8));
		a.send(4300, "a", key);
		assertEquals(Arrays.asList("a", key, "doc.txt"), fields(a.expect(4301)));
		File outside = new File("document/x");
		outside.createNewFile();
		// The delete names "../x" and doc.txt; the file one folder up must survive while doc.txt
		// is gone.
		a.send(4400, "a", key, "../x", "doc.txt");
		b.expect(4400);
		assertTrue(outside.exists());
		assertFalse(new File("document/" + key + "/doc.txt").exists());
		outside.delete();
		for (TestClient t : new TestClient[] { a, b, f }) t.close();
	}

	@Test
	public void duplicateUploadWhoseReplyFailsKeepsTheFile() throws Exception
	{
		File kept = new File("target/dup/kept.txt");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel channel = SocketChannel.open(server.getLocalAddress()))
		{
			// With this side's output shut, any reply the handler writes on the channel fails; the
			// file that already exists must still be there after that failure.
			channel.shutdownOutput();
			PacketHandler p = new PacketHandler();
			p.setCommand(4000);
			for (String s : new String[] { "a", "key", "kept.txt", "4" }) p.putString(s);
			new FileServant(new FileFolder("target/dup/"), new SecureSocketChannel(channel)).handle_FileUploadRequest(p);
		}
		assertTrue(kept.exists());
	}

	@Test
	public void pollingConferenceRotatesTheVideoSeat() throws Exception
	{
		TestClient a = join(PORT, "a", "polling");
		// The key "polling" joins a conference held by admin, and the messenger is told of it with
		// a 2001 named "Polling Conference".
		assertEquals(Arrays.asList("a", "polling", "admin"), lastJoin.subList(0, 3));
		assertEquals(Arrays.asList("admin", "Polling Conference", "polling"), until(msgr, 2001, "admin").subList(0, 3));
		assertEquals(Arrays.asList("a", "polling", "0", "a"), fields(a.expect(3024)));
		TestClient b = join(PORT, "b", "polling");
		// The next 3024 gives the seat to b once b has joined.
		assertEquals(Arrays.asList("a", "polling", "0", "b"), fields(a.expect(3024)));
		a.close();
		b.close();
	}
}
